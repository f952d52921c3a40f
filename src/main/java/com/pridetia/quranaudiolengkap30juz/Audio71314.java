/*
 * Shows a fixed list of audio tracks and lets the user play, pause, seek, shuffle and repeat them
 * through a bound AudioService, while a bound AudioCacheService keeps records of downloaded
 * copies. The playlist is either built at once from resource arrays or, when expandable, loaded
 * and expanded by Audio71314_PlaylistManager, which hands the result back through its static
 * shared playlist and a local broadcast that PlaylistManagerReceiver picks up. Playback state
 * comes back from the service as local broadcasts to AudioServiceReceiver, which updates the
 * title, seek bar and buttons only while the service is playing this screen's list. Binding and
 * receiver registration happen in onStart and are undone in onStop, so service-dependent work is
 * only live between the two. Context-menu actions set a track as ringtone, notification or alarm
 * sound after a chain of permission checks, share it, manage its cached copy, or open a track-info
 * dialog filled by background metadata tasks.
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
 * Acts as item-click and context-menu listener for its own PlaylistAdapter, so row taps and long
 * presses come back into onItemClick, onCreateItemContextMenu and onContextItemSelected on this
 * activity.
 */
public class Audio71314 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sharedFlag = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * under the "material" style.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
    /**
     * Background colour last reported by onToolbarSwatchReady and applied to the controls bar.
     */
    private int toolbarColor;
    /**
     * Copy of the text last put into the title view. Several places compare it with the no_track
     * string to tell whether a real title is showing, and it is saved and restored across
     * recreation so the title survives rotation.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy. Nearly every playback action
     * null-checks it, because binding is asynchronous and the first actions can arrive before the
     * connection completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between connection and disconnection of the cache service binding.
     */
    private boolean cacheBound;
    /**
     * When null, cache actions fall back to sending DOWNLOAD or DELETE intents to
     * AudioCacheService instead of calling it directly; cancelling a download has no fallback.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop; its background work reads this activity's fields through
     * its own activity reference.
     */
    private Audio71314.SyncTask syncTask;
    /**
     * Content view of the track-info dialog, inflated when that dialog is created and searched by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's content, captured on save and reapplied after the dialog
     * lays out its text.
     */
    int trackInfoScrollY;
    /**
     * The title, album, artist, year, stream-status and description strings shown in the
     * track-info dialog; a null or empty value hides that whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up. It is saved in the
     * instance state, and a non-null value after restore marks a lookup as still pending.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A uri that isNewHtml compares against; when a live stream's uri equals it, the stream lookup
     * is skipped and empty metadata is shown at once.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist must come through the playlist manager rather than straight from
     * resources; it decides loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification. The first place that sees both
     * the playlist and the connected service plays track 0, if allowed, and clears it.
     */
    private boolean autoPlayPending;
    private boolean retainedForConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view is expanded while an expansion runs; null before the
     * menu is built or when the menu has no refresh action.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress made before the menu item existed, so
     * onCreateOptionsMenu can show it as soon as the item is found.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps the refresh item at all; set when the playlist is expandable
     * and restored from the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible; cleared by its OK button or by
     * cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. After syncing it may be the very object the service holds;
     * isPlayingCurrentPlaylist compares the two with matches.
     */
    private Playlist playlist;
    private CacheSession cacheTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate looks up the app name resource used in the fallback share text.
     */
    int appNameResId = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index of a sound request waiting
     * for a permission answer; -1 in both means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Icon and text tints; applyTheme replaces these start values with colours from the toolbar
     * theme or from the toolbar swatch.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * serviceBound is true while connected; serviceBindRequested is true from a bindService call
     * until onStop, and keeps onStart and playTrack from binding twice before the connection
     * arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Per-action switches consulted both when the context and options menus are built and again
     * when a selection is handled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility the blinker applies on its next tick; it flips every tick, so the current-time
     * label alternates between shown and hidden.
     */
    private boolean labelVisible = false;
    /**
     * Created together with the activity, so runnables posted to it run on the main thread, where
     * dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra on a fresh launch, otherwise -1;
     * played once, when the service and the playlist are both ready.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService once bound and reconciles the two playlists: when the service
     * already holds this same playlist its object is adopted here; when it holds none it is given
     * this screen's list.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override  // android.content.ServiceConnection
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object; the result is null-checked
            // below before each use.
            Audio71314.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio71314.this.serviceBound = true;
            // Refresh the seek bar, times and title now that the service state can be read.
            Audio71314.this.updateSeekBarUi();
            // A paused track of this list starts the blinking time label, which also restores the
            // paused look after the activity was recreated.
            if (Audio71314.this.audioService != null && Audio71314.this.isPlayingCurrentPlaylist()
                    && Audio71314.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio71314.this.blinker != null) {
                    Audio71314.this.blinker.start();
                }
            }

            if (Audio71314.this.playlist != null && Audio71314.this.audioService != null) {
                Playlist serviceDetails = Audio71314.this.audioService.getPlaylist();
                if (serviceDetails != null && serviceDetails.size() != 0) {
                    // Adopting the service's object means later index and mode changes on
                    // this.playlist reach what the service plays; autostart is switched off so the
                    // service waits for an explicit play request.
                    if (Audio71314.this.playlist.matches(serviceDetails)) {
                        Audio71314.this.playlist = serviceDetails;
                        Audio71314.this.audioService.startIndex = 0;
                        Audio71314.this.audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio71314.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceDetails);
                        }
                    }
                } else {
                    Audio71314.this.audioService.setPlaylist(Audio71314.this.playlist);
                    Audio71314.this.audioService.startIndex = 0;
                    Audio71314.this.audioService.setAutoStart(false);
                }
                // One-shot autoplay. An explicit track from the launching intent wins over the
                // plain "start from track 0" request, and both flags are cleared here so
                // refreshPlaylistAdapter won't start playback a second time. As there, a track
                // plays only when the service is idle, or paused on another list.
                boolean playingCurrentPlaylist = Audio71314.this.playlist.matches(Audio71314.this.audioService.getPlaylist());
                boolean canAutoPlay = Audio71314.this.audioService.isStopped()
                        || Audio71314.this.audioService.isPaused() && !playingCurrentPlaylist;
                if (Audio71314.this.autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Audio71314.this.playTrack(Audio71314.this.autoPlayTrack);
                    }
                    Audio71314.this.autoPlayTrack = -1;
                    Audio71314.this.autoPlayPending = false;
                } else if (Audio71314.this.autoPlayPending) {
                    if (canAutoPlay) {
                        Audio71314.this.playTrack(0);
                    }
                    Audio71314.this.autoPlayPending = false;
                }
            }
            // Indicators show the stored modes, which take precedence over the service's own.
            Audio71314.this.updateShuffleIndicator(Audio71314.this.getShuffleMode());
            Audio71314.this.updateRepeatIndicator(Audio71314.this.getRepeatMode());
        }

        @Override  // android.content.ServiceConnection
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            Audio71314.this.serviceBound = false;
        }
    };
    /**
     * On connection the cache service loads its common cache index, then mergeAndDelete is called
     * with this screen's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override  // android.content.ServiceConnection
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio71314.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio71314.this.cacheBound = true;
            Audio71314.this.cacheService.load("audio_cache.dat");
            Audio71314.this.cacheService.mergeAndDelete("Audio71314_cache.dat");
        }

        @Override  // android.content.ServiceConnection
        public final void onServiceDisconnected(ComponentName name) {
            Audio71314.this.cacheBound = false;
            Audio71314.this.cacheTask = null;
        }
    };

    /**
     * Toggles the current-time label each tick. Started when a track of this list pauses and
     * stopped by hideTimeLabel, which also leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio71314.this.currentTimeView != null) {
                Audio71314.this.currentTimeView.setVisibility(Audio71314.this.labelVisible ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
                Audio71314.this.labelVisible = !Audio71314.this.labelVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label, then reposts itself one second
     * later while the service is playing, so the chain ends on its own once playback stops or
     * pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio71314.this.audioService != null) {
                if (Audio71314.this.seekBar != null) {
                    int currentPosition = Audio71314.this.audioService.getCurrentPosition();
                    // The service reports -1 when it has no position; the bar is given that value,
                    // which ProgressBar clamps to the bottom of its range, and the label shows
                    // 0:00.
                    if (currentPosition != -1) {
                        Audio71314.this.seekBar.setProgress(currentPosition);
                        Audio71314.this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        Audio71314.this.seekBar.setProgress(currentPosition);
                        Audio71314.this.setCurrentTimeText("0:00");
                    }
                    if (Audio71314.this.audioService.isPlaying()) {
                        Audio71314.this.seekBar.postDelayed(Audio71314.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for a track: the title, followed in parentheses by whichever of artist,
     * album and year are present, joined by ", ", plus the uri when the item is remote. For title
     * T, artist A and year Y with no album the label is "T (A, Y)"; an item without a title falls
     * back to its uri alone. The result is always wrapped in the listening_to string.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String label = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    label = audioItem.title + " (";
                    if (hasArtist) {
                        label = label + artist;
                        if (hasAlbum) {
                            label = label + ", " + album;
                        }
                        if (hasYear) {
                            label = label + ", " + year;
                        }
                    } else if (hasAlbum) {
                        label = label + album;
                        if (hasYear) {
                            label = label + ", " + year;
                        }
                    } else if (hasYear) {
                        label = label + year;
                    }
                    label = label + ")";
                } else {
                    label = label + audioItem.title;
                }
                // A remote track also gets its uri, separated by a space when text comes before
                // it; a local track never does.
                if (audioItem.isRemote()) {
                    if (label.length() > 0) {
                        label = label + " ";
                    }
                    label = label + audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                label = label + audioItem.uri;
            }
        }
        return this.getString(R.string.listening_to, label);
    }

    /**
     * Last step before setting a sound: makes sure storage write permission is held, then calls
     * setAsSound for type 1, 2 or 3. The type doubles as the permission request code, so
     * onRequestPermissionsResult knows which sound to set, and the pending type and index are
     * stored for that callback. When the platform asks for a rationale, a dialog explains first
     * and only its OK button starts the system request.
     */
    private void requestRingtonePermission(int type, int index) {
        permissionRequestCode = type;
        permissionTrackIndex = index;
        // Any value other than PERMISSION_GRANTED means storage access is still
        // missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int button) {
                        // Any choice except the positive one drops the pending request.
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio71314.this.permissionRequestCode = -1;
                                Audio71314.this.permissionTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                    Audio71314.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                    Audio71314.this.permissionRequestCode);
                                break;
                            default:
                                Audio71314.this.permissionRequestCode = -1;
                                Audio71314.this.permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio71314.this.permissionRequestCode = -1;
                        Audio71314.this.permissionTrackIndex = -1;
                    }
                });
                return;
            } else {
                // No rationale is due, so the system request starts at once; the answer comes back
                // in onRequestPermissionsResult with type as its code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
                return;
            }
        }
        // Permission is already held: act now and clear the pending request, since no callback
        // will follow. Types other than 1, 2 and 3 only clear it.
        switch (type) {
            case 1:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing how old in
     * milliseconds the saved copy may be. The result arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent serviceIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71314.PlaylistManager.action.LOAD",
            null, this, Audio71314_PlaylistManager.class);
        serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
            "Audio71314_playlist.json");
        serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(serviceIntent);
    }

    /**
     * Completion step of a metadata lookup. It clears the running-task and pending-item references
     * at once, then on the handler's thread removes the progress dialog, fills the track-info
     * fields and opens the info dialog. Null or the empty metadata marker gives a dialog with only
     * the title and description; real metadata adds the stream title under the item title and a
     * status block.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String trackInfoDescription;
                    Audio71314.this.removeDialog(3);
                    // Compared by identity with TrackMetadata.empty(), the value onPrepareDialog
                    // passes when it skips a stream lookup.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        Audio71314.this.trackInfoTitle = item.title;
                        trackInfoDescription = "";
                    } else {
                        // line is the platform line separator; a blank line separates the item
                        // title from the stream title, so "Track" and "Now" give "Track", an empty
                        // line, then "Now".
                        String line = System.getProperty("line.separator");
                        String title = "";
                        if (metadata.getStreamTitle().length() > 0) {
                            title = item.title + line + line + metadata.getStreamTitle();
                        } else {
                            title = item.title;
                        }
                        Audio71314.this.trackInfoTitle = title;

                        // Five lines, each from its own string resource: online or offline status,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        trackInfoDescription = getString(
                            metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + line + getString(
                            R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)
                            + line + getString(
                            R.string.metadata_peak_listeners,
                            metadata.peakListeners)
                            + line + getString(
                            R.string.metadata_max_listeners,
                            metadata.maxListeners)
                            + line + getString(
                            R.string.metadata_bitrate,
                            metadata.bitrate);
                    }
                    Audio71314.this.trackInfoShoutcast = trackInfoDescription;

                    // Artist, album and year are never filled on this path, so those dialog
                    // sections stay hidden.
                    Audio71314.this.trackInfoArtist = "";
                    Audio71314.this.trackInfoAlbum = "";
                    Audio71314.this.trackInfoYear = "";
                    Audio71314.this.trackInfoDescription = item.description;
                    // A freshly filled dialog starts scrolled to the top.
                    Audio71314.this.trackInfoScrollY = 0;
                    Audio71314.this.showingTrackInfo = true;
                    Audio71314.this.showDialog(2);
                    Audio71314.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Colours the shuffle button: active tint for SHUFFLE, inactive tint and the plain shuffle
     * icon otherwise; the default branch applies its tint itself and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int tint;
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveTint;
                    break;
                case SHUFFLE:
                    tint = activeTint;
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the activity's list and the service's list, refreshes the
     * indicator, stores the mode under PLAYLIST_MODE and shows message when it is non-empty.
     * Turning shuffle on reorders the lists; turning it off changes only their mode fields in this
     * method.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when its order differs from the activity's
                // list, so a list that already has the freshly shuffled order is not shuffled a
                // second time.
                boolean sameList = false;
                if (playlist != null) {
                    sameList = serviceList.hasSameOrder(playlist);
                }
                if (!sameList) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call right after this already
                // returns the new mode.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise; ONE_TRACK and
     * ALL_TRACKS end with the active tint, OFF with the inactive one.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int tint;
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveTint;
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeTint;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = activeTint;
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes a repeat mode to the service and to the activity's list, refreshes the indicator,
     * stores it under REPEAT_MODE and shows message when non-empty. The service call comes first,
     * so a bound service switches mode even when the activity has no list yet.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Builds an OK and Cancel alert. The same click listener serves both buttons and tells them
     * apart by its which argument, while the cancel listener covers dismissing the dialog without
     * a button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick,
                                      DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClick)
            .setNegativeButton(android.R.string.cancel, onClick)
            .setOnCancelListener(onCancel)
            .create()
            .show();
    }

    /**
     * Shows pause and hides play only when isPlaying is true and the service is on this screen's
     * list; in every other case play is shown and pause hidden. Both buttons are looked up on
     * first need and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        int visibilityMode = 0;
        if (isPlaying && isPlayingCurrentPlaylist()) {
            visibilityMode = 1;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (visibilityMode != 0) {
                this.playButton.setVisibility(android.view.View.GONE);
            } else {
                this.playButton.setVisibility(android.view.View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (visibilityMode != 0) {
                this.pauseButton.setVisibility(android.view.View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(android.view.View.GONE);
            }
        }
    }

    // Whether the file cached for a track still exists on storage.
    private boolean isCachedFilePresent(String path) {
        return this.cacheService != null && path != null && path.length() > 0
            && new File(this.cacheService.getFilePath(path)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri counts as not new, so a
     * live stream without a uri skips the lookup.
     */
    boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Used when the app may not yet write system settings: records the pending sound type and
     * track, explains in a dialog, and on OK opens the system write-settings screen for this
     * package with request code 50. onActivityResult continues from there and, once access is
     * granted, re-enters requestRingtonePermission for the storage check.
     */
    private void requestSettingsPermission(int type, int trackIndex) {
        permissionRequestCode = type;
        permissionTrackIndex = trackIndex;
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            Audio71314.this.permissionRequestCode = -1;
                            Audio71314.this.permissionTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The package uri makes the settings screen open on this app's own
                            // entry.
                            intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                            Audio71314.this.startActivityForResult(intent, 50);
                            break;
                        default:
                            Audio71314.this.permissionRequestCode = -1;
                            Audio71314.this.permissionTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    Audio71314.this.permissionRequestCode = -1;
                    Audio71314.this.permissionTrackIndex = -1;
                }
            });
    }

    // Hands the newly loaded playlist to the audio service, keeping the current track where possible.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Hands a freshly loaded or expanded list to the service. If the service holds a list
        // that is not this activity's current list object and that is not the same
        // playlist as newPlaylist, the method returns without touching the service, so another
        // list keeps playing. Otherwise the now-playing position is carried over: the service's
        // index is kept while it still points at the service's current item, else the item is
        // searched in the new list, first as an item and then by uri. If the service has no list
        // yet, newPlaylist is handed over directly.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), this.audioService.getCurrentItem())) {
                        AudioItem nowPlayingAudioItem = this.audioService.getCurrentItem();
                        if (nowPlayingAudioItem != null) {
                            currentTrack = newPlaylist.indexOf(nowPlayingAudioItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(nowPlayingAudioItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list takes over the service's current playback state, which
                // savePlaybackState later stores.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // Reached when the service had no list, held this activity's own list object, or held
            // a list matching newPlaylist.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null or empty messages; the one Toast is created lazily with empty text and then
     * given each new message.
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
     * Derives the active tint from primaryColor, or from the toolbar theme's primary colour when
     * primaryColor is -1, and the inactive tint from the active one through the toolbar theme.
     * Transport icons, title and time labels get the active tint; the shuffle and repeat
     * indicators start inactive until their update methods recolour them. onCreate calls it with
     * -1 and onToolbarSwatchReady with the swatch colour.
     */
    private void applyTheme(int primaryColor) {
        if (primaryColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.activeTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            this.activeTint = primaryColor;
        }
        // If the toolbar theme can't be resolved, inactive stays equal to active.
        this.inactiveTint = this.activeTint;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), this.activeTint);
        }
        ImageView playicon = (ImageView) findViewById(R.id.play);
        if (playicon != null) {
            playicon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseicon = (ImageView) findViewById(R.id.pause);
        if (pauseicon != null) {
            pauseicon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView songtitle = (TextView) findViewById(R.id.track_title);
        if (songtitle != null) {
            songtitle.setTextColor(activeTint);
        }
        TextView timetitle = (TextView) findViewById(R.id.time_current);
        if (timetitle != null) {
            timetitle.setTextColor(activeTint);
        }
        ImageView previcon = (ImageView) findViewById(R.id.prev);
        if (previcon != null) {
            previcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nexticon = (ImageView) findViewById(R.id.next);
        if (nexticon != null) {
            nexticon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleicon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleicon != null) {
            shuffleicon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeaticon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeaticon != null) {
            repeaticon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totaltime = (TextView) findViewById(R.id.time_total);
        if (totaltime != null) {
            totaltime.setTextColor(activeTint);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the track is not a live stream and, for ringtones only, that the device can make
     * calls; each failure shows its own long toast. On success SetRingtoneService receives the
     * item, the playlist folder and the RingtoneManager type, and SetRingtoneReceiver is
     * registered for its RINGTONE_SET and ERROR broadcasts.
     */
    private void setAsSound(int trackIndex, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, this.soundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (this.playlist != null) {
            item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, this.soundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isPhoneCapable()) {
                    if (type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", type);
                this.startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up once and keeps it; onStop does not clear this one, unlike the seek bar and
     * title view.
     */
    private void setTotalTimeText(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * Starts track index of this screen's list: marks it current, hands the whole list to the
     * service, and sends the play action with the index as TRACK_INDEX through startService, so
     * the service keeps running apart from the binding. If not yet bound it also binds and
     * onServiceConnected then refreshes the UI; otherwise the seek bar is refreshed now. Nothing
     * is sent when the adapter has no item at index or the service is not connected.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            Intent broadcastIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            broadcastIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", index);
            this.startService(broadcastIntent);
            // Forgetting the cached title view makes updateSeekBarUi treat the title as unset and
            // fetch the new now-playing text.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(broadcastIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBarUi();
            }
        }
    }

    private void setCurrentTimeText(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Builds the event name "audio_event" from the lower-cased activity type.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to the string used in error toasts; any other type throws
     * IllegalArgumentException, so callers must pass one of the three.
     */
    private String soundTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Records the text in statusText even when the view is missing, so the value still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to build the full playlist. A base playlist with this screen's id,
     * stored modes and owner class goes into the manager's static shared slot, and the intent
     * carries the resource ids of the file, title, description and type arrays plus a request to
     * save the JSON file afterwards. The refresh action stays expanded until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71314.PlaylistManager.action.EXPAND",
            null, this.getApplicationContext(), Audio71314_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio71314/playlist_496147_504518_71314";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Playlist basePlaylist = builder.build();
        Audio71314_PlaylistManager.setSharedPlaylist(basePlaylist);
        serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio71314_track_files);
        serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio71314_track_titles);
        serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio71314_track_descriptions);
        serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio71314_track_types);
        serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
            "Audio71314_playlist.json");
        serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(serviceIntent);
        this.showRefreshAction();
    }

    /**
     * Points the list at this.playlist, creating the adapter on first use, restores the saved
     * scroll position, then performs any one-shot autoplay. As in onServiceConnected, a track from
     * the intent wins over the track-0 request, and a track starts only when the service is
     * stopped, or paused on another list. Without a connected service the flags stay set for
     * onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                R.layout.audio_list_row_audio71314));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            // autoPlayTrack is cleared inside its branch and the line after the branches clears
            // autoPlayPending for both; when neither is set the method returns early.
            if (this.autoPlayTrack >= 0) {
                boolean playingCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !playingCurrentPlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.autoPlayPending) {
                boolean playingCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !playingCurrentPlaylist) {
                    this.playTrack(0);
                }
            } else {
                return;
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Preference file holding the shuffle and repeat modes under PLAYLIST_MODE and REPEAT_MODE,
     * read and written by the mode getters and setters.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Prefers the stored mode. loadRepeatMode gives null only when no preferences object is
     * available, since otherwise it yields the stored name or OFF, so the list, service and OFF
     * fallbacks apply only then.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when unset; a stored string that is not a constant name
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL when unset; the same valueOf rule applies as
     * in loadRepeatMode.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Scrolls to the listIndex stored by savePlaybackState in this activity's private preferences,
     * or to the top row when none is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first completely visible row, or 0 when the layout manager reports -1 because
     * none is, and, if a list exists, its playback state name and current index. Runs in onPause
     * and before a refresh, and does nothing without a layout manager.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Used when playback stops: puts the bar at 0 and the label at 0:00, looking the bar up again
     * if onStop dropped it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Gate for most service interaction: true only when both sides exist and the service's list
     * matches this screen's list; AudioServiceReceiver drops every broadcast otherwise.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null
            && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier releases are treated as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A device without a TelephonyManager is treated as
     * phone-capable.
     */
    private boolean isPhoneCapable() {
        // A device reporting PHONE_TYPE_NONE cannot take a ringtone; the ringtone menu entry and
        // setAsSound both depend on this.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Compares with the value of Environment.MEDIA_MOUNTED, so read-only, shared or removed
     * storage counts as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise sets
     * startProgressPending so onCreateOptionsMenu shows it once the item is found.
     */
    private void showRefreshAction() {
        boolean startAnim = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            startAnim = false;
        }
        this.startProgressPending = startAnim;
    }

    /**
     * Collapses the action view and drops any pending request to show it.
     */
    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressPending = false;
    }

    /**
     * Resynchronises the control bar with the service. When the service is on this screen's list,
     * the bar is enabled with the track duration as maximum, position, times and title are copied,
     * the progress loop starts if playing, and touch seeking is wired up. Otherwise every control
     * returns to its idle look and the list rows are redrawn.
     */
    private void updateSeekBarUi() {
        // Always looked up afresh, because onStop clears the cached seek bar.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is fetched only when none is shown yet, so a title already set
                    // from a broadcast is not overwritten.
                    if (this.trackTitleView == null || this.statusText == null
                        || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    int totalDuration = this.audioService.getDuration();
                    if (totalDuration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(totalDuration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        // Starts the once-a-second refresh loop in progressUpdater.
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // Only user drags seek, and only on this screen's list; other progress
                        // changes come from the updater and broadcasts. The label follows the drag
                        // even when the service is on another list.
                        if (fromTouch && Audio71314.this.audioService != null) {
                            if (Audio71314.this.isPlayingCurrentPlaylist()) {
                                Audio71314.this.audioService.seekTo(progress);
                            }
                            Audio71314.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.hideTimeLabel();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Places this.playlist in the manager's shared slot and asks it to write the JSON file;
     * PlaylistManagerReceiver takes no action on the PLAYLIST_SAVED reply.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71314.PlaylistManager.action.SAVE",
            null, this, Audio71314_PlaylistManager.class);
        serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
            "Audio71314_playlist.json");
        Audio71314_PlaylistManager.setSharedPlaylist(this.playlist);
        this.startService(serviceIntent);
    }

    /**
     * Stops the blinker and forces the label visible, since the blinker may stop mid-cycle with it
     * hidden. Does nothing until currentTimeView has been looked up.
     */
    private void hideTimeLabel() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(android.view.View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored; any other tap plays that row at once.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. Each entry's item id is the row position and its group id the
     * action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share), which
     * onContextItemSelected decodes. Ringtone is offered only on phone-capable devices, and
     * nothing is added for an invalid position.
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
            if (this.ringtoneMenuEnabled && this.isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71314_activity_title);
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
        // Class names of the possible parent screens, read from the activity_000_classes array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen opened with request code 50: with access
     * now granted the pending sound request continues into the storage check, otherwise it is
     * dropped. Every code, 50 included, is also passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestRingtonePermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play resumes at the list's current index, or 0 without a list, after giving the
                // service this list so the index refers to it.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop go to the service whatever list it is playing.
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is on this list, previous and next are delegated to it;
                // otherwise only the screen's current-index marker moves and rows are redrawn,
                // without starting playback.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes and announces the new state in a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the row position and the group id the action. Unknown groups and items
     * with id -1 go to the superclass; every handled group returns true even when it did nothing,
     * for example with no playlist.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int playlistIndex = item.getItemId();
        if (playlistIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info: the item is parked in pendingTrackInfoItem and the progress dialog opened;
        // onPrepareDialog for that dialog starts the matching metadata task.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(playlistIndex);

                if (audioItem != null) {
                    this.pendingTrackInfoItem = audioItem;
                    this.showDialog(3);
                }
            }

            return true;
        }
        switch (groupId) {
            // Sound actions first make sure system settings may be written, then storage; the
            // number passed is both the sound type and the later permission request code.
            case 1: {
                // set as ringtone
                if (this.ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(1, playlistIndex);
                    } else {
                        this.requestSettingsPermission(1, playlistIndex);
                    }
                }
                break;
            }
            case 2: {
                // set as notification sound
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(2, playlistIndex);
                    } else {
                        this.requestSettingsPermission(2, playlistIndex);
                    }
                }
                break;
            }
            case 3: {
                // set as alarm sound
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(3, playlistIndex);
                    } else {
                        this.requestSettingsPermission(3, playlistIndex);
                    }
                }
                break;
            }
            // Share builds a plain-text SEND intent from buildTrackLabel; the app-name fallback
            // applies only when that label comes back empty.
            case 4: {
                // share
                if (this.shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(playlistIndex);
                        if (audioItem != null) {
                            String text = this.buildTrackLabel(audioItem);
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to,
                                    AppInfo.getAppName(this, this.appNameResId));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            }
            // Download, then play: a play intent for this row, carrying the playlist id, manager
            // prefix, title and a pending reload of the saved playlist, is wrapped in a
            // PendingIntent and handed to the cache as the autoplay action. Live streams and items
            // that are not downloadable are skipped.
            case 11: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(playlistIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes keep each PendingIntent separate, because the system
                        // matches PendingIntents by request code and intent, ignoring extras.
                        int rc = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent(
                            "com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, this,
                            AudioService.class);
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX",
                            playlistIndex);
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID",
                                playlist.id);
                        }
                        playIntent.putExtra(
                            "com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio71314_PlaylistManager.getIntentPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE",
                                title);
                        }
                        Intent loadIntent = Audio71314_PlaylistManager.buildLoadIntent(this,
                            "Audio71314_playlist.json");
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, rc,
                            playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent, which starts the service when needed.
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false,
                                    true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                    "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
                                    audioItem.uri);
                                downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                downloadIntent.putExtra(
                                    "com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                                this.startService(downloadIntent);
                            }
                            eventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Plain download with AUTOPLAY false, through the bound service or through an intent.
            case 12: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(playlistIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.cacheService == null) {
                            Intent downloadIntent = new Intent(
                                "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null,
                                this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
                                audioItem.uri);
                            downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        } else {
                            this.cacheService.downloadSimple(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling works only through a bound cache service; without one the selection is
            // still reported as handled.
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(playlistIndex);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Both groups play the row right away.
            case 15:
            case 14: {
                this.playTrack(playlistIndex);
                eventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Pause applies only when the row is the current track of the list the service is
            // playing; other rows are ignored.
            case 16: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(playlistIndex)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this,
                        this.audioService.getClass()));
                }
                break;
            }
            // Stop follows the same rule as pause.
            case 17: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(playlistIndex)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this,
                        this.audioService.getClass()));
                }
                break;
            }
            case 18: {
                // rewind the track to the start
                if (this.audioService != null && this.playlist != null) {
                    boolean refreshAdapter = false;
                    // For the playing track the player seeks to 0 and the stored progress for its
                    // uri is reset; for any other row only the stored progress is reset, which
                    // needs the cache service.
                    if (this.playlist.matches(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(playlistIndex)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress2(this.playlist.getUri(playlistIndex), 0);
                        }
                        refreshAdapter = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress2(this.playlist.getUri(playlistIndex), 0);
                        refreshAdapter = true;
                    }
                    if (refreshAdapter) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(playlistIndex);
                    if (audioItem != null) {
                        if (this.cacheService == null) {
                            Intent delIntent = new Intent(
                                "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null,
                                this.getApplicationContext(), AudioCacheService.class);
                            delIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
                                audioItem.uri);
                            this.startService(delIntent);
                        } else {
                            this.cacheService.delete(audioItem.uri);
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

    /**
     * Inflates the controls into their stub, wires the buttons, sets up the list, restores dialog
     * and title state, decides autoplay, then gets the playlist from the manager or from
     * resources. Saved state and intent flags are read before the playlist step because
     * refreshPlaylistAdapter, called in the resource branch, consults them.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio71314_activity_title);
        ViewStub controlstub = (ViewStub) findViewById(R.id.music_controls);
        if (controlstub != null) {
            controlstub.setLayoutResource(R.layout.music_controls);
            // The inflated view keeps the id given in its own layout.
            controlstub.setInflatedId(View.NO_ID);
            View stubcontent = controlstub.inflate();
            if (stubcontent == null) {
                controlstub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean trackInfoPending;
        boolean fromnotification;
        // Restores the dialog and title state written by onSaveInstanceState; a non-null pending
        // item means a lookup was running, so the info is treated as pending.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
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
                this.setTrackTitle(this.statusText);
            }
            this.startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh launch, never after recreation, so
            // rotating does not restart a track.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromnotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromnotification = false;
        }
        // Opening from the notification does not autoplay, and neither does a recreated activity.
        this.autoPlayPending = savedInstanceState == null && !fromnotification;
        // When the manager is idle, an expandable playlist is loaded from its saved file while a
        // fixed one is built synchronously from the four resource arrays. When the manager is busy
        // no new request is sent; the receivers registered in onStart handle its result.
        if (!Audio71314_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio71314_track_types, R.array.Audio71314_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Max age is 86,400,000 ms, one day, or 0 when a track-info dialog is shown or
                // pending.
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio71314/playlist_496147_504518_71314";
                builder = builder.fromResources(this, R.array.Audio71314_track_files,
                    R.array.Audio71314_track_titles,
                    R.array.Audio71314_track_descriptions,
                    R.array.Audio71314_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio71314_track_types,
                    R.array.Audio71314_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio71314_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads the content ad into its container; onDelayedAdLoad repeats this.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 makes applyTheme take colours from the toolbar theme until a swatch arrives.
        this.applyTheme(-1);
    }

    /**
     * Dialog 2 shows track info in a custom view; dialog 3 is an indeterminate progress dialog
     * shown while metadata loads. As managed dialogs they are created once, created again after
     * removeDialog, and filled by onPrepareDialog before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface di, int which) {
                            Audio71314.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            Audio71314.this.showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the metadata task and forgets the pending
                // item; it does nothing when no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (Audio71314.this.trackInfoTask != null) {
                            Audio71314.this.trackInfoTask.cancel(true);
                            Audio71314.this.trackInfoTask = null;
                            Audio71314.this.pendingTrackInfoItem = null;
                            Audio71314.this.removeDialog(3);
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

    /**
     * Inflates the options menu, keeps or removes the share action, and keeps the refresh item
     * only when needRefreshAction is set, showing any pending progress now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // A disabled share action is removed from the menu.
        if (this.shareActionEnabled) {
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
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressPending) {
                this.showRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Retries the content ad after the superclass's delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running metadata lookup, forgets the pending item and the service, and stops the
     * blinker. Unbinding happens in onStop, not here.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        if (this.blinker != null) {
            this.blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int n = item.getItemId();
        boolean handled;
        switch (n) {
            case R.id.share:
                String shareMessage = "";
                String trackTitle;
                // Share text prefers what the service is playing, with the uri added for remote
                // items; otherwise the list's current item is used, and finally a generic line
                // with the app name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                        && !trackTitle.equals(this.getString(R.string.no_track))) {
                        shareMessage = this.getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareMessage.length() > 0) {
                            shareMessage = shareMessage + " ";
                        }
                        shareMessage = shareMessage + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareMessage = this.buildTrackLabel(this.playlist.getCurrentItem());
                }
                if (shareMessage.length() == 0) {
                    shareMessage = this.getString(R.string.listening_to,
                        AppInfo.getAppName(this, this.appNameResId));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareMessage);
                this.startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this,
                        this.audioService.getClass()));
                }
                handled = true;
                break;
            // This action only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Shuffle choices return false, so the superclass also sees the selection.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat choices apply only when a list exists; otherwise the superclass handles them.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Refresh saves scroll position and state first, then rebuilds the playlist through
            // the manager.
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                eventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Saves scroll position and playback state each time the screen leaves the foreground, and
     * clears the flag set in onRetainCustomNonConfigurationInstance.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainedForConfig = false;
    }

    /**
     * Runs before each showing of a managed dialog. For dialog 2 it copies the track-info fields
     * into the view; for dialog 3 it starts the metadata lookup for pendingTrackInfoItem, so
     * showing the progress dialog is what begins the work.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        String text;
        if (id == 2) {
            // Each section, heading, underline and text, is shown only when its string is
            // non-empty and otherwise removed from layout with GONE.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView title = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    text = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ?
                        this.trackInfoTitle :
                        this.getString(R.string.track_has_no_title);
                    title.setText(text);
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistHeadingUnderline = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(android.view.View.VISIBLE);
                    }
                    if (artistHeadingUnderline != null) {
                        artistHeadingUnderline.setVisibility(android.view.View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(android.view.View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(android.view.View.GONE);
                    }
                    if (artistHeadingUnderline != null) {
                        artistHeadingUnderline.setVisibility(android.view.View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(android.view.View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumHeadingUnderline = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(android.view.View.VISIBLE);
                    }
                    if (albumHeadingUnderline != null) {
                        albumHeadingUnderline.setVisibility(android.view.View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(android.view.View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(android.view.View.GONE);
                    }
                    if (albumHeadingUnderline != null) {
                        albumHeadingUnderline.setVisibility(android.view.View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(android.view.View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearHeadingUnderline = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(android.view.View.VISIBLE);
                    }
                    if (yearHeadingUnderline != null) {
                        yearHeadingUnderline.setVisibility(android.view.View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(android.view.View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(android.view.View.GONE);
                    }
                    if (yearHeadingUnderline != null) {
                        yearHeadingUnderline.setVisibility(android.view.View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(android.view.View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastHeadingUnderline = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(android.view.View.VISIBLE);
                    }
                    if (shoutcastHeadingUnderline != null) {
                        shoutcastHeadingUnderline.setVisibility(android.view.View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(android.view.View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(android.view.View.GONE);
                    }
                    if (shoutcastHeadingUnderline != null) {
                        shoutcastHeadingUnderline.setVisibility(android.view.View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(android.view.View.GONE);
                    }
                }
                View descriptionheading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionUnderline = this.trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionheading != null) {
                        descriptionheading.setVisibility(android.view.View.VISIBLE);
                    }
                    if (descriptionUnderline != null) {
                        descriptionUnderline.setVisibility(android.view.View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(this.trackInfoDescription);
                        description.setVisibility(android.view.View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out;
                        // ScrollView clamps an earlier scrollTo to the old content height.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio71314.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionheading != null) {
                        descriptionheading.setVisibility(android.view.View.GONE);
                    }
                    if (descriptionUnderline != null) {
                        descriptionUnderline.setVisibility(android.view.View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(android.view.View.GONE);
                    }
                }
            }

        } else if (id == 3) {
            final AudioItem pendingItem = this.pendingTrackInfoItem;
            if (pendingItem != null) {
                // Live streams get a stream-info lookup, replaced by an immediate empty result
                // when isNewHtml says the uri is not new; other items have their tags read from
                // the file, through an asset descriptor for asset items.
                if (pendingItem.type.isLiveStream()) {
                    if (this.isNewHtml(pendingItem.uri)) {
                        this.pendingTrackInfoItem = pendingItem;
                        StreamInfoTask streamTask = new StreamInfoTask(new Audio71314MetadataListener(this, pendingItem));
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{pendingItem.uri});
                    } else {
                        this.showTrackInfo(pendingItem, TrackMetadata.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = pendingItem;
                    TrackInfoCallback listener = new Audio71314TrackInfoLoadedCallback(this, pendingItem);
                    if (pendingItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        this.trackInfoTask = assetTask;
                        try {
                            text = pendingItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Asset paths are relative to the playlist folder when it has one:
                            // folder "audio" and uri "a.mp3" give "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                text = folder + "/" + text;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(text)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio71314.this.removeDialog(3);
                                        Audio71314.this.trackInfoTitle = pendingItem.title;
                                        Audio71314.this.trackInfoShoutcast = "";
                                        Audio71314.this.trackInfoArtist = "";
                                        Audio71314.this.trackInfoAlbum = "";
                                        Audio71314.this.trackInfoYear = "";
                                        Audio71314.this.trackInfoDescription = pendingItem.description;
                                        Audio71314.this.trackInfoScrollY = 0;
                                        Audio71314.this.showingTrackInfo = true;
                                        Audio71314.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(listener);
                        this.trackInfoTask = fileTask;
                        fileTask.execute(new String[]{pendingItem.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio71314.this.removeDialog(3);
                    }
                });
            }

        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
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
                Playlist.RepeatMode repeatMode = getRepeatMode();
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

    /**
     * Result of the storage request, whose code is the sound type: a grant sets the sound for the
     * stored track, while a denial or an empty result sets nothing. The pending request is cleared
     * in every case, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * On return from the background an expandable playlist is refreshed by the manager's last
     * recorded status: an expanded list is expanded again, a saved one reloaded with the one-day
     * limit, and any other status leaves it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio71314_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes dialog, title and refresh state under the keys onCreate reads back. The description's
     * scroll offset is captured only while the info dialog is showing; otherwise no offset is
     * saved and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type, binds to AudioService once per start cycle, and registers the three
     * local receivers for playback, ringtone and playlist broadcasts. Each receiver field doubles
     * as its registered marker, so nothing is registered twice before onStop. The closing
     * updateSeekBarUi shows the idle look until the binding completes.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE creates the service when it is not running; serviceBindRequested stays
        // set until onStop.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent broadcastIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this,
                AudioService.class);
            broadcastIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            this.bindService(broadcastIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneReceiverFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            ringtoneReceiverFilter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            ringtoneReceiverFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneReceiverFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistReceiverFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71314.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistReceiverFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistReceiverFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71314.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistReceiverFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71314.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistReceiverFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71314.PlaylistManager.broadcast.ERROR");
            playlistReceiverFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistReceiverFilter);
            }
        }
        this.updateSeekBarUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, and unregisters the receivers, nulling each so onStart can redo the
     * work. The cached title view and seek bar are dropped so they are looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio71314_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            // Clearing the request flag as well lets the next onStart bind again.
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * -1 in backgroundColor leaves the controls bar's background unchanged; -1 in primaryColor
     * makes applyTheme use the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int primaryColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyTheme(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the audio_main layout, which holds the stub, buttons, recycler and ad container
     * that onCreate looks up.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override  // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both adopt the manager's shared
     * playlist, reapply the stored repeat and shuffle modes, sync it into the service and refresh
     * the list; LOADED also saves it and refreshes the controls. NOT_LOADED falls back to
     * expanding from resources, and an ERROR carrying ERROR_EXPANDING collapses the refresh
     * action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override  // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean autoplay;
            if ("com.pridetia.quranaudiolengkap30juz.Audio71314.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced: true when the service has no list or
                // is on the same playlist, in which case it is given the new object below.
                autoplay = Audio71314.this.audioService != null && (Audio71314.this.audioService.getPlaylist() == null || Audio71314.this.audioService.getPlaylist().matches(Audio71314.this.playlist));
                Playlist.RepeatMode repeatMode = Audio71314.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio71314.this.getShuffleMode();
                Playlist sharedPlaylist = Audio71314_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    Audio71314.this.playlist = sharedPlaylist;
                    // Stored modes override whatever modes the loaded list carried.
                    Audio71314.this.playlist.repeatMode = repeatMode;
                    Audio71314.this.playlist.shuffleMode = shuffleMode;
                    Audio71314.this.syncPlaylistWithService(Audio71314.this.playlist);
                    Audio71314.this.refreshPlaylistAdapter();
                    Audio71314.this.updateShuffleIndicator(Audio71314.this.getShuffleMode());
                    Audio71314.this.updateRepeatIndicator(Audio71314.this.getRepeatMode());
                    // Hands the adopted list straight back to the manager to be saved.
                    Audio71314.this.savePlaylist();
                    if (autoplay) {
                        Audio71314.this.audioService.setPlaylist(Audio71314.this.playlist);
                        Audio71314.this.audioService.startIndex = 0;
                    }
                    Audio71314.this.updateSeekBarUi();
                    // As in onServiceConnected, a paused track of this list starts the blinking
                    // label.
                    if (Audio71314.this.audioService != null && Audio71314.this.isPlayingCurrentPlaylist()
                            && Audio71314.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio71314.this.blinker != null) {
                            Audio71314.this.blinker.start();
                        }
                    }
                }
                return;
            }
            if ("com.pridetia.quranaudiolengkap30juz.Audio71314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so it is rebuilt from the resource arrays instead.
                Audio71314.this.expandPlaylist();
                return;
            }
            if ("com.pridetia.quranaudiolengkap30juz.Audio71314.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                autoplay = Audio71314.this.audioService != null && (Audio71314.this.audioService.getPlaylist() == null || Audio71314.this.audioService.getPlaylist().matches(Audio71314.this.playlist));
                Playlist.RepeatMode repeatMode = Audio71314.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio71314.this.getShuffleMode();
                Playlist sharedPlaylist = Audio71314_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    Audio71314.this.playlist = sharedPlaylist;
                    Audio71314.this.playlist.repeatMode = repeatMode;
                    Audio71314.this.playlist.shuffleMode = shuffleMode;
                    Audio71314.this.syncPlaylistWithService(Audio71314.this.playlist);
                    Audio71314.this.refreshPlaylistAdapter();
                    Audio71314.this.updateShuffleIndicator(Audio71314.this.getShuffleMode());
                    Audio71314.this.updateRepeatIndicator(Audio71314.this.getRepeatMode());
                    if (autoplay) {
                        Audio71314.this.audioService.setPlaylist(Audio71314.this.playlist);
                        Audio71314.this.audioService.startIndex = 0;
                    }
                }
                // The refresh action collapses even when no shared list was available.
                Audio71314.this.hideRefreshAction();
                return;
            }
            // PLAYLIST_SAVED needs no action; only ERROR is inspected further.
            if (!"com.pridetia.quranaudiolengkap30juz.Audio71314.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pridetia.quranaudiolengkap30juz.Audio71314.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING:
                            Audio71314.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override  // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the service's broadcasts into the control bar, but only while the service plays this
     * screen's list; broadcasts about another list are dropped before the action is read.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio71314.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title with pause and a zeroed position, Stopped resets
                // the bar and blanks the title unless it is the no_track text, Playing
                // resynchronises the whole bar, and Paused shows play and starts the blinking
                // label. Every state then redraws the list rows.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (Audio71314.this.audioService != null) {
                            Audio71314.this.setTrackTitle(Audio71314.this.audioService.getNowPlayingText());
                        }
                        Audio71314.this.updatePlayPauseButtons(true);
                        Audio71314.this.hideTimeLabel();
                        if (Audio71314.this.seekBar != null) {
                            Audio71314.this.seekBar.setProgress(0);
                        }
                        Audio71314.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio71314.this.resetProgress();
                        Audio71314.this.updatePlayPauseButtons(false);
                        Audio71314.this.hideTimeLabel();
                        if (Audio71314.this.statusText != null
                            && !Audio71314.this.statusText.equals(Audio71314.this.getString(R.string.no_track))) {
                            Audio71314.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio71314.this.updateSeekBarUi();
                        Audio71314.this.updatePlayPauseButtons(true);
                        Audio71314.this.hideTimeLabel();
                        break;
                    case Paused:
                        Audio71314.this.updatePlayPauseButtons(false);
                        if (Audio71314.this.blinker != null) {
                            Audio71314.this.blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio71314.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio71314.this.seekBar != null) {
                    // The position comes with the broadcast, 0 when the extra is missing.
                    int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    Audio71314.this.seekBar.setProgress(position);
                    Audio71314.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; when the service is stopped and a real title is
                // showing, the title is blanked instead of replaced.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio71314.this.getString(R.string.no_track);
                } else if (Audio71314.this.audioService != null && Audio71314.this.audioService.getState() == AudioService.PlaybackState.Stopped
                    && Audio71314.this.statusText != null
                    && !Audio71314.this.statusText.equals(Audio71314.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio71314.this.setTrackTitle(nowPlayingText);
            } else if (!"com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio71314.this.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's record for each track of the list with
     * the files on storage and with what is playing. The activity field must be set before
     * execute, and the loop stops early once the task is cancelled. The result says whether any
     * record changed, which onPostExecute uses to redraw the rows on the main thread.
     */
    final class SyncTask extends AsyncTask {
        Audio71314 activity;

        @Override  // android.os.AsyncTask
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean modified = false;
            if (playlist != null && activity.cacheService != null) {
                // With caching disabled every record marked downloaded counts as missing, so its
                // flag is cleared.
                boolean storageReady = CacheSettings.isCacheEnabled();
                boolean canDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    // With another list playing the comparison item is AudioItem.empty(); the
                    // play-state checks below also require playingCurrent.
                    AudioItem playingItem = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlaying = item.isSameAs(playingItem);
                            // For each cached record: a downloaded flag without its file is
                            // cleared, and a DOWNLOADED state without the flag is confirmed when
                            // the file exists or reset to NONE when it does not.
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cache = activity.cacheService.getItem(uri);
                                if (cache.downloaded) {
                                    boolean fileExists = storageReady && activity.isCachedFilePresent(cache.fileName);
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        modified = true;
                                    }
                                } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = storageReady && activity.isCachedFilePresent(cache.fileName);
                                    if (fileExists) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState status = cache.state;
                                // A QUEUED track starts downloading when automatic download is on;
                                // a PLAYING or STREAMING marker on a track other than the one now
                                // playing from this list becomes STOPPED.
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadSimple(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingCurrent || !isPlaying)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The track now playing from this list gets STREAMING or PLAYING while
                            // the player runs and PAUSED while paused, whether or not it had a
                            // cache record.
                            if (playingCurrent && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded-file checks run; play states are left
                    // untouched.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cache = activity.cacheService.getItem(uri);
                                if (cache.downloaded) {
                                    boolean fileExists = storageReady && activity.isCachedFilePresent(cache.fileName);
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        modified = true;
                                    }
                                } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = storageReady && activity.isCachedFilePresent(cache.fileName);
                                    if (fileExists) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return Boolean.valueOf(modified);
        }

        @Override  // android.os.AsyncTask
        protected final void onCancelled() {
        }

        @Override  // android.os.AsyncTask
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            // Redraws only when a record changed and the task was not cancelled.
            if (!isCancelled() && modified.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

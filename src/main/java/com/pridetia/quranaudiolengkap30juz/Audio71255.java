/*
 * Shows a list of audio tracks and drives their playback through a bound AudioService, with play,
 * pause, stop, previous and next buttons, a seek bar, shuffle and repeat toggles, a per-track
 * context menu and a track information dialog. The playlist either comes straight from resource
 * arrays in onCreate or is loaded or expanded by Audio71255_PlaylistManager, whose local
 * broadcasts PlaylistManagerReceiver turns into the current playlist and passes on to the service.
 * onStart binds the service and registers three local receivers, and onStop undoes both, so
 * service state reaches the screen only between those calls, through AudioServiceReceiver and
 * updateControls. Commands reach the service as startService intents built from the action strings
 * it supplies, while the shuffle and repeat modes are kept in shared preferences and take
 * precedence over the playlist's own values.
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
import android.content.pm.PackageManager;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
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

import java.io.File;
import java.io.IOException;

public class Audio71255 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialFlag = true;
    /**
     * One checker instance is shared by every instance of this activity; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Per-activity cache file that the cache service merges into its main cache data and then
     * deletes, as soon as it connects.
     */
    private static final String FILE_CACHE_ALL = "Audio71255_cache.dat";
    /**
     * Named preferences file read and written through getPrefs for the shuffle and repeat modes.
     * The list scroll position and playback state use getPreferences instead, which is a separate
     * file private to this activity.
     */
    private static final String FILE_PREFERENCES = "com.pridetia.quranaudiolengkap30juz.AudioActivity";
    /**
     * Stored with getPreferences: the first fully visible row, written by saveListState and read
     * back by restoreListScroll.
     */
    private static final String LAST_POS_IN_LIST = "listIndex";
    /**
     * Both written by saveListState from the current playlist: the enum name of its playback state
     * and its current track index.
     */
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    /**
     * Preference key under which the shuffle mode's enum name is stored; renaming the key would
     * lose modes already saved.
     */
    private static final String KEY_PLAYLIST = "PLAYLIST_MODE";
    /**
     * Holds a Playlist.RepeatMode name, written by setRepeatMode and read by getSavedRepeatMode.
     */
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Launch intent extras: an int track index to start playing once the list and service are
     * ready, and a boolean that, when true, stops the list from autoplaying its first track.
     */
    private static final String KEY_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String KEY_FROM_NOTIFICATION = "fromNotification";
    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it must stay
     * distinct from the runtime permission codes 1 to 3 used for ringtone requests.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Bundle keys for the refresh-action flags and for whether the playlist comes from expandable
     * resources, saved in onSaveInstanceState and restored in onCreate.
     */
    private static final String SAVED_STATE_NEED_REFRESH = "NeedRefreshAction";
    private static final String SAVED_STATE_REFRESH_REQUESTED = "StartProgressWhenActionReady";
    private static final String SAVED_STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Managed dialog ids passed to showDialog; onCreateDialog builds each dialog once and
     * onPrepareDialog refills it every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Bundle keys for the track info flow: the last stream address, the track whose info is being
     * fetched, whether the info dialog is up, and the dialog's scroll offset.
     */
    private static final String LAST_HTML_KEY = "LastBad7Html";
    private static final String PENDING_TRACK_ITEM_KEY = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    /**
     * Intent extra names shared with AudioService: the player type, sent as 0 from this activity,
     * and the index of the track to play.
     */
    private static final String PLAYER_TYPE_KEY = "com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE";
    private static final String TRACK_INDEX_KEY = "com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX";
    /**
     * Bundle key for the title line text, restored in onCreate before the service reconnects.
     */
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Bundle keys for the six text fields of the track info dialog, so the dialog can be refilled
     * after the activity is recreated.
     */
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";

    /**
     * Texts shown by the track info dialog. showTrackInfo fills them, onPrepareDialog renders
     * them, and a null or empty field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Vertical scroll offset of the info dialog's scroll view; captured in onSaveInstanceState
     * while the dialog shows, reapplied in onPrepareDialog, and reset to 0 whenever showTrackInfo
     * fills in new data.
     */
    int trackInfoScrollY;

    /**
     * Resource id of the app name used in share text; -1 until onCreate resolves it.
     */
    int appNameResId = -1;

    /**
     * Track whose information is being fetched. A non-null value makes onPrepareDialog start a
     * metadata task for it, and it is parcelled across recreation so a restored progress dialog
     * restarts the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * Metadata task in flight, if any; cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * True while the info dialog is meant to be visible; the dialog's OK and cancel handlers clear
     * it.
     */
    boolean showingTrackInfo;
    /**
     * Last stream address whose information was handled; isNewHtml compares a live stream's
     * address with it to decide whether a fresh stream query is needed. The volatile modifier
     * makes a write from any thread visible to that check.
     */
    volatile String lastHtml;
    /**
     * Pending ringtone request, kept while permission dialogs are out: the context menu group code
     * 1, 2 or 3 and the track index. Both are -1 when nothing is pending and are reset together
     * once the request finishes or is declined.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Last text put in the title line by setTrackTitle. Several places compare it with the
     * no_track string to tell an idle title from a real one.
     */
    private String statusText;
    private boolean retainingInstance; // currently runtime change is being handled
    private boolean autoPlayOnStart; // auto start playing when list is loaded
    private boolean playlistExpandable; // playlist is built by expanding the track resources
    private boolean needRefreshAction; // refresh icon can be shown on the toolbar
    private boolean refreshRequested; // show refresh progress as soon as the action is ready
    /**
     * Refresh item of the options menu, or null before the menu is built or when the refresh
     * action is not wanted; showRefreshAction falls back to refreshRequested while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Play and pause buttons, looked up lazily; updatePlayPauseButtons keeps exactly one of them
     * visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Toolbar swatch color applied to the controls bar background in onToolbarSwatchReady.
     */
    private int controlsBackground;
    private int activeColor = -536870913; // toolbar color or a theme color
    private int inactiveColor = -536870913; // a color that contrasts with active color
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Playlist shown in the list. It may be replaced by the playlist manager's result, or by the
     * service's own instance when onServiceConnected finds that the two match.
     */
    private Playlist playlist;
    private CacheSession cacheState;

    /**
     * Bound playback service taken from the binder in onServiceConnected; null before the first
     * connection and after onDestroy, so each use checks it.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Background pass that reconciles cache entries with files on disk; cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Single reused toast, so quick shuffle or repeat toggles replace the previous message instead
     * of stacking toasts.
     */
    private Toast toast = null;

    private boolean serviceBound = false;       // service is bound
    /**
     * Set once bindService has been called but before the connection arrives, so onStart does not
     * bind twice; onStop resets it together with serviceBound.
     */
    private boolean serviceStartRequested = false;
    private boolean cacheServiceBound;
    /**
     * Local broadcast receivers, each registered in onStart only while its field is null, then
     * unregistered and nulled in onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Time and title views, looked up lazily by their setters. onStop nulls trackTitleView so it
     * is found again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Flags deciding which entries the track context menu offers and whether the chosen action
     * still runs; shareMenuVisible controls the share item in the options menu.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    private boolean blinkVisible = false;           // visibility of the current time while it blinks
    private LocalBroadcastManager broadcastManager;
    private SeekBar seekBar;
    /**
     * Blinks the current time view: each tick flips its visibility and the flag, so two ticks
     * bring it back to where it started. It is started when the player is stopped or preparing and
     * stopped on playing or paused.
     */
    private BlinkTimer trackTextBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Handler on the thread that creates the activity, used to run dialog work from metadata
     * callbacks on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    private int lastRotationIndex = -1; // for orientation handling
    private int autoPlayTrack = -1; // auto play this track if set
    /**
     * Runs when a bind from onStart or playTrackAt completes. It shares the playlist with the
     * service, uses up any pending autoplay, and brings the controls and mode indicators in line
     * with the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateControls();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    // A paused track on this playlist shows a steady time instead of a blinking
                    // one.
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (trackTextBlinker != null) {
                            trackTextBlinker.stop();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist svcList = audioService.getPlaylist();
                // The service holds no tracks yet, so it takes this playlist without starting
                // playback.
                if (svcList == null || svcList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    // When the service already holds a matching list, this activity adopts the
                    // service's instance so both share one current index and playback state, and
                    // the adapter is pointed at it.
                    if (playlist.matches(svcList)) {
                        playlist = svcList;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter pa = (PlaylistAdapter) (recyclerView.getAdapter());
                        if (pa != null) {
                            pa.setPlaylist(svcList);
                        }
                    }
                }
                // Pending autoplay is used up here exactly once. A track index from the launching
                // intent wins over start-of-list autoplay. Both are cleared so
                // refreshPlaylistAdapter does not start playback a second time. As there, playback
                // starts only when the service is stopped, or paused on a different list.
                boolean startPlayback = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (startPlayback) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else {
                    if (autoPlayOnStart) {
                        if (startPlayback) {
                            playTrackAt(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }
            // The indicators show the saved modes, or the playlist's or service's modes when none
            // can be read from preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * On connection the main cache data is loaded first and this activity's cache file is merged
     * into it afterwards, in that order, so the merge lands on loaded data.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.load("audio_cache.dat");
            audioCacheService.mergeAndDelete(FILE_CACHE_ALL);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The cache session is dropped along with the connection.
            cacheState = null;
        }
    };
    /**
     * Refreshes the seek bar and current time from the service once a second. It reposts itself
     * only while the service is playing, so it stops on its own after a pause or stop; a position
     * of -1 means no position and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        // A progress of -1 lands at the seek bar's minimum, because ProgressBar
                        // clamps progress to its range.
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // text updates every second
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Rows report their adapter position; a negative value, as for a row no longer in the adapter,
     * is ignored.
     */
    @Override
    public final void onItemClick(int pos) {
        if (pos < 0) {
            return;
        }
        playTrackAt(pos);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The group id encodes the action and the item id
     * carries the track position, which onContextItemSelected reads back. Example: a long press on
     * row 4 of a phone adds the info item as group 6 id 4 and the ringtone item as group 1 id 4.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
        if (playlist == null || !playlist.isValidIndex(pos)) {
            return;
        }
        AudioItem item = playlist.getItem(pos);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Setting a ringtone is offered only where the telephony manager reports a phone type.
        if (ringtoneAllowed && isPhoneCapable()) {
            menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, pos, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Fixed answers to the base activity: the screen title and type used for analytics, no custom
     * window color, not a detail screen, and a toolbar.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71255_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a string array resource.
     */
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
     * Returns from the system write-settings screen. If the permission is now granted, the pending
     * ringtone request resumes through checkPermissionAndSetRingtone, which still checks storage
     * permission; if not, the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkPermissionAndSetRingtone(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons. Each handled branch returns at once; while the service is
     * not bound, play, pause and stop do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int vid = view.getId();
            if (vid == R.id.play) {
                // The service gets this playlist before the play intent, so the index sent refers
                // to it; with no playlist index 0 is sent.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(TRACK_INDEX_KEY, (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra(PLAYER_TYPE_KEY, 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (vid == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (vid == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (vid == R.id.prev) {
                // When the service plays this list it moves the track itself; otherwise only the
                // local cursor moves and the rows are redrawn to show the new current track,
                // without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (vid == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (vid == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle, persisting the choice and showing a
                // toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            } else if (vid == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step persists the
                // mode and shows its toast.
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
                }
                return;
            }
        }
    }

    /**
     * Carries out a context menu choice: the group id selects the action and the item id is the
     * track position. An item id of -1 goes to the superclass, and group 6 opens the track info
     * flow.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent shareIntent = null;
                boolean changed = false;
                switch (groupId) {
                    // Groups 1, 2 and 3 set a ringtone, notification or alarm sound. The system
                    // write-settings permission comes first, then checkPermissionAndSetRingtone
                    // handles storage permission; the group code travels through both steps in
                    // pendingRequestCode.
                    case 1:
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                checkPermissionAndSetRingtone(1, id);
                            } else {
                                requestWriteSettingsPermission(1, id);
                            }
                        }
                        break;
                    case 2:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                checkPermissionAndSetRingtone(2, id);
                            } else {
                                requestWriteSettingsPermission(2, id);
                            }
                        }
                        break;
                    case 3:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                checkPermissionAndSetRingtone(3, id);
                            } else {
                                requestWriteSettingsPermission(3, id);
                            }
                        }
                        break;
                    case 4:
                        // Shares the selected track as plain text built by buildNowPlayingText,
                        // falling back to a line naming the app when that text is empty.
                        if (shareAllowed) {
                            if (playlist != null) {
                                AudioItem currentItem = playlist.getItem(id);
                                if (currentItem != null) {
                                    String title = buildNowPlayingText(currentItem);
                                    if (title.length() == 0) {
                                        title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, title);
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
                    // Group 11 downloads a non-live track and plays it when done. A play intent
                    // carrying the track index, the playlist id and a pending intent that reloads
                    // the playlist file is wrapped in a pending intent and handed to the cache
                    // service, directly when bound or through a DOWNLOAD service intent otherwise.
                    case 11:
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(id);
                            if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                                // A fresh request code from IdGenerator keeps this pending intent
                                // distinct from earlier ones, since PendingIntent treats a
                                // matching intent with an equal request code as the same pending
                                // intent.
                                int code = IdGenerator.next();
                                Playlist list = playlist;
                                String title = currentItem.title;
                                Intent playIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra(TRACK_INDEX_KEY, id);
                                playIntent.putExtra(PLAYER_TYPE_KEY, 0);
                                if (list != null) {
                                    playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", list.id);
                                }
                                playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX", Audio71255_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio71255_PlaylistManager.createLoadIntent(this, "Audio71255_playlist.json");
                                playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent autoplayIntent = PendingIntent.getService(this, code, playIntent, 0);
                                if (autoplayIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(currentItem.uri, false, true, autoplayIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", currentItem.uri);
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
                    // Group 12 downloads a non-live track with no autoplay.
                    case 12:
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(id);
                            if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadSimple(currentItem.uri);
                                } else {
                                    Intent downloadIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", currentItem.uri);
                                    downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                        break;
                    case 13:
                        // Group 13 cancels a download; it needs a bound cache service and
                        // otherwise does nothing.
                        if (playlist != null && audioCacheService != null) {
                            AudioItem currentItem = playlist.getItem(id);
                            if (currentItem != null) {
                                audioCacheService.cancelDownload(currentItem.uri);
                            }
                        }
                        break;
                    // Groups 14 and 15 both play the chosen track.
                    case 14:
                    case 15:
                        playTrackAt(id);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case 16:
                        // Group 16 pauses, and group 17 below stops, only when the chosen row is
                        // the current track of the list the service is playing.
                        if (audioService != null && playlist != null) {
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                                changed = true;
                            }
                            if (changed) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null) {
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                                changed = true;
                            }
                            if (changed) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    // Group 18 rewinds a track: the cache service's saved progress is reset to 0
                    // and, for the service's current track, playback also seeks to the start. Rows
                    // are redrawn when either happened.
                    case 18:
                        if (audioService != null && playlist != null) {
                            changed = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                            if (changed) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress2(playlist.getUri(id), 0);
                                }
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(id), 0);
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
                    // Group 19 deletes the cached copy of the track, directly through the bound
                    // cache service or by a DELETE service intent.
                    case 19:
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(id);
                            if (currentItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.delete(currentItem.uri);
                                } else {
                                    Intent deleteIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", currentItem.uri);
                                    startService(deleteIntent);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(menuItem);
                }
            } else {
                // Group 6 records the track and shows the progress dialog; onPrepareDialog then
                // starts the metadata fetch.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        pendingTrackItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            }
            // Every handled group reports true, whether or not its action ran.
            return true;
        } else {
            return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Wires the controls and list, restores saved state, decides on autoplay and obtains a
     * playlist: built synchronously from resources, or requested from the playlist manager with
     * the result arriving later by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio71255_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id instead of replacing it with the
            // stub's.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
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
        view = (ImageButton) findViewById(R.id.prev);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = (ImageButton) findViewById(R.id.next);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = (ImageButton) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setOnClickListener(this);
        }
        // The layout is expected to contain the list; every later recyclerView use relies on this
        // lookup.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean restoredTrackInfoShowing = false;
        if (savedInstanceState != null) {
            // A restored pending track means a track info fetch was under way, which makes an
            // expandable load below use a max age of 0.
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastHtml = savedInstanceState.getString(LAST_HTML_KEY);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(PENDING_TRACK_ITEM_KEY);
            if (pendingTrackItem != null) {
                restoredTrackInfoShowing = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Shows the last title right away; updateControls may replace it once the service
            // connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshRequested = savedInstanceState.getBoolean(SAVED_STATE_REFRESH_REQUESTED);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_STATE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_STATE_PLAYLIST_EXPANDABLE);
        }
        boolean openedFromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The autoplay index from the intent counts only on a fresh start, not on recreation,
            // so a rotation does not restart playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(KEY_AUTOPLAY_TRACK, -1) : -1;
            openedFromNotification = intent.getBooleanExtra(KEY_FROM_NOTIFICATION, false);
        }
        // Start-of-list autoplay applies only to a fresh start that was not opened from the
        // notification. Example: after a rotation savedInstanceState is non-null, so
        // autoPlayOnStart becomes false.
        autoPlayOnStart = !(savedInstanceState != null || openedFromNotification);
        // With the manager idle, expandable resources lead to a load request that accepts a saved
        // playlist up to one day old, or a max age of 0 while the info dialog shows or is being
        // restored; a PLAYLIST_NOT_LOADED reply makes the receiver expand the list instead.
        if (!Audio71255_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio71255_track_types, R.array.Audio71255_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 1 * DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || restoredTrackInfoShowing) {
                    maxAge = 0;
                }
                requestPlaylistLoad(maxAge);
            } else {
                // Non-expandable resources become a playlist right here from the four track
                // arrays, carrying the saved modes and this class name as owner, and are shown at
                // once.
                Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
                pb.id = "Audio71255/playlist_496147_504518_71255";
                Playlist.PlaylistExpander resourceBuilder = pb.fromResources(this, R.array.Audio71255_track_files, R.array.Audio71255_track_titles, R.array.Audio71255_track_descriptions, R.array.Audio71255_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // While the manager is still busy, only a fresh start recomputes the flags; the
            // spinner shows if expansion is under way, and the result comes through
            // PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio71255_track_types, R.array.Audio71255_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio71255_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotationIndex = display.getRotation();
        }
        // -1 means no toolbar swatch yet, so colors come from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two managed dialogs once; onPrepareDialog fills them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        DialogInterface.OnCancelListener cancelListener;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields. OK and cancel both clear showingTrackInfo, so a recreated activity
                // does not bring the dialog back.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder alertDialogBuilder;
                alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(R.string.audio_context_menu_track_info);
                alertDialogBuilder.setView(trackInfoView);
                DialogInterface.OnClickListener okListener = null;

                okListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };

                alertDialogBuilder.setPositiveButton(android.R.string.ok, okListener);
                DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };

                alertDialogBuilder.setOnCancelListener(cl);
                dialog = alertDialogBuilder.create();
                break;
            // Cancelling the progress dialog stops the metadata task and removes the dialog, so
            // the next showDialog builds it anew; without a running task the cancel changes
            // nothing here.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                };
                progressDialog.setOnCancelListener(cancelListener);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Shows share as an always-visible action when allowed, and keeps the refresh item only when
     * the playlist can be refreshed. A refresh requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        int showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
        if (shareMenuVisible) {

            MenuItem item = null;
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(showAsAction);
            }
            if (item != null) {
                item.setShowAsAction(showAsAction);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshRequested) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands the inflated menu to the superclass's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the content ad into the same layout as onCreate after the superclass's delayed load
     * step.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    /**
     * Cancels any metadata fetch and the blinker, and drops the service reference so later
     * callbacks see no service.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        if (trackTextBlinker != null) {
            trackTextBlinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options menu items. Repeat items need a playlist and otherwise fall through to the
     * superclass; the shuffle items apply the mode but report unhandled, so the superclass also
     * receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Object repeatMode;
        boolean handled = true;
        int id = item.getItemId();
        int msgId = -1;
        switch (id) {
            case R.id.goto_current_track:
                msgId = R.string.no_current_track;
                break;
            // The scroll position is saved before expansion replaces the list contents.
            case R.id.refresh:
                Audio71255.this.saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode((Playlist.RepeatMode) repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode((Playlist.RepeatMode) repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode((Playlist.RepeatMode) repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                repeatMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode((Playlist.ShuffleMode) repeatMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                repeatMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode((Playlist.ShuffleMode) repeatMode, null);
                handled = false;
                break;

            // Builds share text: from the service's now-playing text when it has a track, plus the
            // address for a remote item; else from the current playlist item; else a line naming
            // the app. Example: now-playing text T on a remote track at address U gives the
            // listening_to text for T, a space, and U.
            case R.id.share:
                String title = null;
                if (audioService != null && audioService.hasTrack()) {
                    String serviceTitle = audioService.getNowPlayingText();
                    title = "";
                    if (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, serviceTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (title.length() > 0) {
                            title = title + ' ';
                        }
                        title = title + (currentItem.uri);
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    title = buildNowPlayingText(currentItem);
                } else {
                    title = "";
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                break;
            default:
                handled = false;
                break;
        }
        if (msgId != -1) {
            Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and playback cursor each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    /**
     * Runs on each showDialog. For the info dialog it fills the title and, for artist, album,
     * year, stream info and description, shows heading, divider and text when the field has text
     * and hides all three otherwise. For the progress dialog it starts the fetch that suits the
     * pending track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = null;
                    View heading = null;
                    View line = null;
                    TextView text = null;
                    titleText = (TextView) (trackInfoView.findViewById(R.id.title_text));
                    if (titleText != null) {
                        // An empty title falls back to the track_has_no_title string.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) (trackInfoView.findViewById(R.id.artist_text));
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) (trackInfoView.findViewById(R.id.album_text));
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) (trackInfoView.findViewById(R.id.year_text));
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) (trackInfoView.findViewById(R.id.shoutcast_text));
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) (trackInfoView.findViewById(R.id.description_text));
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // restore the scroll position only when there is a description to scroll through
                            final ScrollView scrollView = (ScrollView) (trackInfoView.findViewById(R.id.scrollview));
                            if (scrollView != null) {
                                // Posting waits until the dialog content has been laid out; before
                                // that the ScrollView has no child height to scroll within, and
                                // the offset would be clamped to 0.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem pendingItem = pendingTrackItem;
                if (pendingItem != null) {
                    // A live stream is queried only when its address differs from lastHtml;
                    // otherwise its info is shown at once with empty metadata.
                    if (pendingItem.type.isLiveStream()) {
                        if (isNewHtml(pendingItem.uri)) {
                            pendingTrackItem = pendingItem;
                            StreamInfoTask.TrackListener streamInfoListener = new Audio71255TrackListenerAdapter(this, pendingItem);
                            final StreamInfoTask sit = new StreamInfoTask(streamInfoListener);
                            trackInfoTask = sit;
                            sit.execute(new String[]{pendingItem.uri});
                        } else {
                            showTrackInfo(pendingItem, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = pendingItem;
                        final TrackInfoCallback metadataListener = new Audio71255TrackInfoHandler(this, pendingItem);
                        // Asset tracks are opened through the asset manager, prefixed with the
                        // playlist's folder when that is non-empty; other tracks are read by their
                        // address. Example: folder audio and uri a.mp3 open the asset audio/a.mp3.
                        if (pendingItem.isAsset()) {
                            final AssetMetadataTask amt = new AssetMetadataTask(metadataListener);
                            trackInfoTask = amt;
                            try {
                                String asset = pendingItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !("").equals(folder)) {
                                    asset = folder + '/' + asset;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(asset);
                                amt.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException x) {
                                x.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Audio71255TrackInfoErrorTask(this));
                                }
                            }
                        } else {
                            FileMetadataTask fmt = new FileMetadataTask(metadataListener);
                            trackInfoTask = fmt;
                            fmt.execute(new String[]{pendingItem.uri});
                        }
                    }
                } else {
                    // Nothing is pending, for example after recreation without a saved track, so
                    // the dialog is dismissed; posting lets showDialog finish showing it first.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                dismissDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
     * is about to show; any repeat mode other than the two named ones maps to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuShuffle = menu.findItem(R.id.shuffle_mode);
        if (menuShuffle != null) {
            SubMenu subShuffle = menuShuffle.getSubMenu();
            if (subShuffle != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subShuffle.findItem(shuffleId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem menuRepeat = menu.findItem(R.id.repeat_mode);
        if (menuRepeat != null) {
            SubMenu subRepeat = menuRepeat.getSubMenu();
            if (subRepeat != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = subRepeat.findItem(repeatId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int ringtoneType;
        // Request codes are the group codes 1, 2 and 3 from checkPermissionAndSetRingtone.
        // The pending request is cleared afterwards
        // whatever the outcome, including for codes passed to the superclass.
        switch (requestCode) {
            case 1: {
                // Only the first result is checked because each request asks for a single
                // permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(pendingTrackIndex, ringtoneType);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(pendingTrackIndex, ringtoneType);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtone(pendingTrackIndex, ringtoneType);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, returning to the activity resets the ad helper and follows the
     * manager's stored status: EXPANDED expands again, SAVED reloads with a one day max age, and
     * any other status does nothing more.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio71255_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info flow, title text and refresh flags. The scroll offset is read from the
     * live view only while the info dialog shows, and the pending track is stored only when one
     * exists, so a restore finds null otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(PENDING_TRACK_ITEM_KEY, pendingTrackItem);
        }
        outState.putString(LAST_HTML_KEY, lastHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(SAVED_STATE_REFRESH_REQUESTED, refreshRequested);
        outState.putBoolean(SAVED_STATE_NEED_REFRESH, needRefreshAction);
        outState.putBoolean(SAVED_STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds the playback service once, registers the three local receivers and brings the controls
     * up to date; until the connection arrives, updateControls shows the idle state.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            // The START action intent serves only for binding here; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this, AudioService.class);
            intent.putExtra(PLAYER_TYPE_KEY, 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new Audio71255.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new Audio71255.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71255.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71255.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71255.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71255.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new Audio71255.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops the
     * cache sync, unbinds and resets both bind flags so onStart binds again, and unregisters the
     * receivers so no broadcast reaches a stopped activity.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio71255_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Drops cached views so they are looked up again after a restart; updateControls relies on
        // a null trackTitleView to take the title from the service.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Applies the toolbar swatch to the controls bar when one exists (-1 means none), then
     * recolors the controls from the contrasting swatch.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int contrastingSwatch) {
        if (toolbarSwatch != -1) {
            controlsBackground = toolbarSwatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsBackground);
            }
        }
        applyToolbarColors(contrastingSwatch);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns service broadcasts into control updates. Everything is ignored unless the service is
     * playing this activity's playlist, so another list's playback leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
                // Preparing resets the position and blinks the time, Playing refreshes the
                // controls and shows a steady time, Paused stops blinking, and Stopped resets to
                // 0:00 and blinks. Rows are redrawn after every state change.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing counts as playing for the buttons, so the pause button shows.
                        updatePlayPauseButtons(true);
                        startTrackTextBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        if (trackTextBlinker != null) {
                            trackTextBlinker.stop();
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (trackTextBlinker != null) {
                            trackTextBlinker.stop();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startTrackTextBlink();
                        // A stopped player clears the title unless the title is the no_track text,
                        // which stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are ignored until updateControls has found the seek bar.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Missing or empty text becomes the no_track string; real text is blanked while
                // the service is stopped and the title is not the no_track text, matching the
                // Stopped handling.
                String text = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);

            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                // Error messages replace the title line; a missing message leaves it as it is.
                String errorMessage = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }

            return;
        }
    }


    /**
     * Installs playlists reported by the manager. LOADED and EXPANDED both adopt the manager's
     * last playlist with the activity's current modes, sync it to the service and refresh the
     * list; LOADED also saves it, NOT_LOADED starts an expansion, and EXPANDED or ERROR_EXPANDING
     * end the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean shouldSetPlaylist = true;
            String action = intent.getAction();
            if ("com.pridetia.quranaudiolengkap30juz.Audio71255.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // shouldSetPlaylist is false when there is no service or the service holds a
                // different list, so a list playing elsewhere is not replaced by the extra
                // setPlaylist below.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(Audio71255.this.playlist))) {
                    shouldSetPlaylist = false;
                }
                // Modes are read before the swap so they come from the current state rather than
                // from the incoming list.
                Playlist.RepeatMode repeatMode = Audio71255.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio71255.this.getShuffleMode();
                Playlist playlist = Audio71255_PlaylistManager.getLastPlaylist();
                if (playlist != null) {
                    Audio71255.this.playlist = playlist;
                    Audio71255.this.playlist.repeatMode = repeatMode;
                    Audio71255.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio71255.this.playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(Audio71255.this.getShuffleMode());
                    updateRepeatIndicator(Audio71255.this.getRepeatMode());
                    savePlaylist();
                    if (shouldSetPlaylist) {
                        audioService.setPlaylist(Audio71255.this.playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (trackTextBlinker != null) {
                                    trackTextBlinker.stop();
                                }
                            }
                        }
                    }
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71255.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(Audio71255.this.playlist))) {
                    shouldSetPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Audio71255.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio71255.this.getShuffleMode();
                Playlist playlist = Audio71255_PlaylistManager.getLastPlaylist();
                if (playlist != null) {
                    Audio71255.this.playlist = playlist;
                    Audio71255.this.playlist.repeatMode = repeatMode;
                    Audio71255.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio71255.this.playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(Audio71255.this.getShuffleMode());
                    updateRepeatIndicator(Audio71255.this.getRepeatMode());
                    if (shouldSetPlaylist) {
                        audioService.setPlaylist(Audio71255.this.playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71255.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71255.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus; only ERROR_EXPANDING has an effect
                // here.
                String statusCode = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");

                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }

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
     * Reconciles cache entries for the playlist's tracks with the files on disk and with playback,
     * off the UI thread. doInBackground returns a Boolean telling whether any entry changed, and
     * onPostExecute redraws rows only then and not after cancellation.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio71255 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            // With no playlist or no cache service there is nothing to check, so the result is
            // false.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                    return updated;
                } else {
                    return updated;
                }
            }
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
            if (activity.audioService != null) {
                // When the service plays another list, the current item is the empty item, so no
                // track here counts as current.
                boolean inCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                AudioItem currentItem;
                if (inCurrentPlaylist) {
                    currentItem = activity.audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }
                for (int count = activity.playlist.size(), i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (activity.audioCacheService.contains(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // An entry marked downloaded whose file is missing, or with caching
                            // off, loses the mark. An entry in the DOWNLOADED state without the
                            // mark gains it if the file exists, or falls back to NONE.
                            if (cacheItem.downloaded) {
                                boolean fileExists = false;
                                if (cacheEnabled && cachedFileExists(activity, cacheItem.fileName)) {
                                    fileExists = true;
                                }
                                if (!fileExists) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = false;
                                if (cacheEnabled && cachedFileExists(activity, cacheItem.fileName)) {
                                    fileExists = true;
                                }
                                if (fileExists) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto download on, queued non-live tracks start downloading; a
                            // track shown as playing or streaming that is not the service's
                            // current track is set to STOPPED.
                            if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadSimple(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!inCurrentPlaylist || !isCurrentItem) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }
                        // The service's current track gets STREAMING or PLAYING while playing and
                        // PAUSED while paused, so its row can show it.
                        if (inCurrentPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState cacheState;
                                boolean streaming = activity.audioService.isStreaming();
                                if (streaming) {
                                    cacheService = activity.audioCacheService;
                                    cacheState = CacheItem.CacheState.STREAMING;
                                } else {
                                    cacheService = activity.audioCacheService;
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }
                                cacheService.setStatus(url, cacheState);
                                updated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                // Without a service only download marks are reconciled; entries already consistent
                // are skipped with continue and do not count as changes.
                for (int count = activity.playlist.size(), i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.uri;
                        if (activity.audioCacheService.contains(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.downloaded) {
                                boolean fileExists = false;
                                if (cacheEnabled && cachedFileExists(activity, cacheItem.fileName)) {
                                    fileExists = true;
                                }
                                if (fileExists) {
                                    continue;
                                } else {
                                    activity.audioCacheService.setDownloaded(url, false);
                                }
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                boolean fileExists = false;
                                if (cacheEnabled && cachedFileExists(activity, cacheItem.fileName)) {
                                    fileExists = true;
                                }
                                if (fileExists) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean updated = Boolean.TRUE.equals(result);
            if (isCancelled() || !updated) {
                return;
            }
            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        /**
         * A file counts only when the cache service is bound and the name is non-empty; the path
         * comes from the cache service.
         */
        private boolean cachedFileExists(Audio71255 activity, String fileName) {
            if (activity.audioCacheService != null && fileName != null && fileName.length() > 0) {
                File file = new File(activity.audioCacheService.getFilePath(fileName));
                return file.exists();
            } else {
                return false;
            }
        }

    }

    /**
     * Hands a new playlist to the service while keeping the track it is playing. When the
     * service's list differs from this.playlist, which both callers have already set to
     * newPlaylist, but matches it, the new list's cursor moves to the service's current item,
     * found by item and then by address. A service list that matches neither is left untouched by
     * the early return.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcList = audioService.getPlaylist();
            if (svcList != null) {
                Playlist.prepare();
                if (!svcList.isEqualTo(playlist)) {
                    if (!svcList.matches(newPlaylist)) {
                        return;
                    }
                    int pos = svcList.getCurrentIndex();
                    // The service's index is trusted only when it points at the service's current
                    // item. Example: index 3 holds a different item, so newPlaylist.indexOf finds
                    // the current item at 5, and indexOfUri is tried when that gives -1.
                    if (pos == -1 || !AudioItem.areSame(svcList.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            pos = newPlaylist.indexOf(currentItem);
                            if (pos == -1) {
                                pos = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves its cursor where it was.
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                // The new list takes over the service's playback state so rows show the right
                // state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Fills the info dialog fields from a track and its metadata and shows the dialog. The pending
     * state is cleared at once, and the dialog work is posted to the main handler so callers on
     * other threads can use this.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    String shoutcastInfo;
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Metadata that is not, by identity, the object TrackMetadata.empty() returns
                    // adds the stream title under the track title and a block of status, listener,
                    // peak, maximum and bitrate lines. Example: title Station and stream title
                    // Song give Station, a blank line, and Song.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        shoutcastInfo = "";
                        String eol = System.getProperty("line.separator");
                        if (metadata.getStreamTitle().length() > 0) {
                            shoutcastInfo = item.title + eol + eol + metadata.getStreamTitle();
                        } else {
                            shoutcastInfo = item.title;
                        }
                        trackInfoTitle = shoutcastInfo;
                        shoutcastInfo = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastInfo = shoutcastInfo + eol;
                        shoutcastInfo = shoutcastInfo + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        shoutcastInfo = shoutcastInfo + eol;
                        shoutcastInfo = shoutcastInfo + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        shoutcastInfo = shoutcastInfo + eol;
                        shoutcastInfo = shoutcastInfo + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        shoutcastInfo = shoutcastInfo + eol;
                        shoutcastInfo = shoutcastInfo + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked so their sections hide; the description
                    // comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shuffle on tints the button with the active color; sequential restores the plain shuffle
     * icon and tints it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        int color;
        final ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleBtn.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleBtn.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleBtn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Null or empty messages show nothing.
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
     * Sets the active color from the swatch, or from the toolbar theme's primary color when swatch
     * is -1, then derives the inactive color from it. Transport buttons, title and times get the
     * active color and the shuffle and repeat buttons the inactive one until their indicators
     * recolor them.
     */
    private void applyToolbarColors(int swatch) {
        int actualSwatch;
        if (swatch == -1) {
            // If the toolbar theme attribute does not resolve, activeColor keeps its previous
            // value.
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                Context context = ThemeUtils.getThemedContext(this, resId);
                actualSwatch = ThemeUtils.getPrimaryColor(context);
                activeColor = actualSwatch;
            }
        } else {
            activeColor = swatch;
        }
        inactiveColor = activeColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            Context context = ThemeUtils.getThemedContext(this, resId);
            inactiveColor = ThemeUtils.getInactiveColor(context, activeColor);
        }
        ImageView playButtonImage = (ImageView) findViewById(R.id.play);
        if (playButtonImage != null) {
            playButtonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonImage = (ImageView) findViewById(R.id.pause);
        if (pauseButtonImage != null) {
            pauseButtonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTrackTitleView = (TextView) findViewById(R.id.track_title);
        if (currentTrackTitleView != null) {
            currentTrackTitleView.setTextColor(activeColor);
        }
        TextView trackTimeView = (TextView) findViewById(R.id.time_current);
        if (trackTimeView != null) {
            trackTimeView.setTextColor(activeColor);
        }
        ImageView prevTrackButton = (ImageView) findViewById(R.id.prev);
        if (prevTrackButton != null) {
            prevTrackButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextTrackButton = (ImageView) findViewById(R.id.next);
        if (nextTrackButton != null) {
            nextTrackButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButtonImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButtonImage != null) {
            shuffleButtonImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButtonImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButtonImage != null) {
            repeatButtonImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTimeEnd = (TextView) findViewById(R.id.time_total);
        if (trackTimeEnd != null) {
            trackTimeEnd.setTextColor(activeColor);
        }
    }

    /**
     * Sets a sound once external storage write permission is held. ringtoneType here is the menu
     * group code 1, 2 or 3, which doubles as the permission request code so
     * onRequestPermissionsResult can tell the three apart. With permission already granted, the
     * code maps to a RingtoneManager type and the pending request is cleared.
     */
    private void checkPermissionAndSetRingtone(int ringtoneType, int pos) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = pos;
        int permission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a confirm dialog asks first; OK requests the permission
            // with the pending code, and Cancel or dismissal drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio71255.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String rationale = getString(R.string.file_save_permission_request);
                showConfirmDialog(rationale, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(pendingTrackIndex, ringtoneType);
                    break;
                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(pendingTrackIndex, ringtoneType);
                    break;
                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtone(pendingTrackIndex, ringtoneType);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sends the track to SetRingtoneService after checks: external storage mounted, a playlist, a
     * valid index, not a live stream, and for ringtones a phone-capable device. Each failed check
     * shows a toast instead.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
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
     * Stores the pending request and asks the user to allow system settings writes; OK opens the
     * system screen for this package, whose result returns to onActivityResult under
     * REQUEST_CODE_WRITE_SETTINGS_PERMISSION.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        pendingRequestCode = type;
        pendingTrackIndex = track;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        String rationale = getString(R.string.write_settings_permission_request);
        showConfirmDialog(rationale, clickListener, cancelListener);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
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
     * Moves the playlist cursor to the position and, when the adapter has an item there and the
     * service exists, gives the service this playlist and sends a play intent for that index. An
     * unbound service is bound again with the same intent; a bound one gets its controls
     * refreshed.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) (recyclerView.getAdapter());
        AudioItem item = adapter != null ? ((AudioItem) (adapter.getItem(position))) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(TRACK_INDEX_KEY, position);
                startService(intent);
                // Clearing the view makes updateControls rewrite the title from the service's
                // now-playing text.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceStartRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * True when the service's list matches this activity's playlist; most controls and broadcasts
     * act only in that case.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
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
     * Builds the event name from the activity type; it evaluates to audio_event.
     */
    private static String getEventName() {
        String USER_ACTION = "Audio".toLowerCase() + "_event";
        return USER_ACTION;
    }

    /**
     * Maps RingtoneManager type constants to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * Builds share text in the form title (artist, album, year), leaving out missing parts, with
     * the address appended for remote items; a track with no title uses its address alone.
     * Example: title T, artist A, year 1999 and no album give T (A, 1999). The result is wrapped
     * in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            boolean hasTitle = title != null && title.length() > 0;
            if (hasTitle) {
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
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title = title + album;
                            if (hasYear) {
                                title = title + ", " + year;
                            }
                        } else if (hasYear) {
                            title = title + year;
                        }
                    }
                    title = title + ")";
                }
                text = title;
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + ' ';
                    }
                    text = text + item.uri;
                }
            } else {
                String url = item.uri;
                boolean hasUrl = url != null && url.length() > 0;
                if (hasUrl) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Records the text in statusText before showing it, so the comparisons with no_track see it
     * even when the view is missing.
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
     * Asks the playlist manager to rebuild the playlist from the four track resource arrays and
     * save the result to the playlist file. A playlist carrying this list's id, modes and owner is
     * first set as the manager's last playlist, and the refresh spinner shows until an EXPANDED or
     * error broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71255.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio71255_PlaylistManager.class);

        Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
        pb.id = "Audio71255/playlist_496147_504518_71255";
        pb.source = Playlist.PlaylistSource.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.ownerClassName = getClass().getName();
        Playlist p = pb.build();
        Audio71255_PlaylistManager.setLastPlaylist(p);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71255_track_files);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71255_track_titles);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71255_track_descriptions);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71255_track_types);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71255_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Puts the playlist into the list, creating the adapter the first time, restores the scroll
     * position and uses up pending autoplay as onServiceConnected does. Without a connected
     * service the autoplay stays pending for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter.ItemClickListener itemClickListener = this;
            PlaylistAdapter.ContextMenuListener contextMenuListener = this;
            Context menuListener = this;
            recyclerView.setAdapter(new PlaylistAdapter(menuListener, itemClickListener, contextMenuListener, playlist, R.layout.audio_list_row_audio71255));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) (recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            boolean startPlayback = false;
            // Playback starts only when the service is stopped, or paused on a different list, so
            // a paused track on this list is not restarted.
            if (autoPlayTrack >= 0) {
                Playlist audioList = audioService.getPlaylist();
                boolean samePlaylist = playlist.matches(audioList);
                if (audioService.isStopped()) {
                    startPlayback = true;
                } else if (audioService.isPaused()) {
                    if (!samePlaylist) {
                        startPlayback = true;
                    }
                }
                if (startPlayback) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else {
                if (!autoPlayOnStart) {
                    return;
                }
                Playlist audioList = audioService.getPlaylist();
                boolean samePlaylist = playlist.matches(audioList);
                if (audioService.isStopped()) {
                    startPlayback = true;
                } else if (audioService.isPaused()) {
                    if (!samePlaylist) {
                        startPlayback = true;
                    }
                }
                if (startPlayback) {
                    playTrackAt(0);
                }
                autoPlayOnStart = false;
            }
        }

    }


    /**
     * The saved preference wins; the playlist, then the service, then SEQUENTIAL serve only when
     * no preferences can be read. The stored value defaults to SEQUENTIAL, so while preferences
     * exist the mode comes from there.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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

    /**
     * Same order as getShuffleMode, with OFF as the stored default and the final fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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
     * Preferences file shared by the shuffle and repeat mode getters and setters.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(FILE_PREFERENCES, Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(KEY_PLAYLIST, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Scrolls to the saved first visible row, or row 0 when none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt(LAST_POS_IN_LIST, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Records the first fully visible row, 0 when no row is fully visible, plus the playlist's
     * playback state and current index. commit writes synchronously before returning.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == RecyclerView.NO_POSITION) {
                listPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LAST_POS_IN_LIST, listPosition);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Below API level M writing system settings needs no runtime grant, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * Sets this playlist as the manager's last playlist, then asks the manager to save it to the
     * playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71255.PlaylistManager.action.SAVE", null, this, Audio71255_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71255_playlist.json");
        Audio71255_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Devices without a telephony manager count as phone capable; otherwise a phone type other
     * than NONE is required.
     */
    private boolean isPhoneCapable() {
        boolean phoneCapable = true;
        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telMgr != null) {
            phoneCapable = telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return phoneCapable;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item as a progress indicator; when the menu item does not exist yet, the
     * request is remembered and onCreateOptionsMenu replays it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshRequested = false;
        } else {
            refreshRequested = true;
        }
    }

    /**
     * Collapses the indicator if present and drops any remembered request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshRequested = false;
    }

    /**
     * Shows the repeat state: the repeat-one icon for ONE_TRACK and the plain repeat icon
     * otherwise, finally tinted with the active color for ONE_TRACK and ALL_TRACKS and the
     * inactive color for OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int color;
        final ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            switch (repeatMode) {
                case OFF:
                    repeatBtn.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatBtn.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatBtn.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatBtn.setColorFilter(primaryColor);
                    color = activeColor;
                    break;
                default:
                    repeatBtn.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatBtn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. When the service
     * plays this playlist, the bar's maximum is the track duration, progress and times come from
     * the service, and the once-a-second updater starts while playing; otherwise everything resets
     * to the idle state.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when the title view has not been
                    // looked up, no title was set, or the title is the no_track text; otherwise a
                    // shown status such as an error stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeText = "0:00";
                    int currentPos = audioService.getCurrentPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        timeText = TimeFormatter.format(currentPos);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    timeText = "0:00";
                    // A duration of -1 shows 0:00 as the total.
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(timeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this playlist;
                        // programmatic setProgress calls arrive with fromUser false and are
                        // ignored.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                String timeText = TimeFormatter.format(progress);
                                setCurrentTimeText(timeText);
                            }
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
                // Idle state: a disabled bar at 0, 0:00 times, the no_track title, a blinking time
                // and redrawn rows.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTrackTextBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The pause button shows only while playing this playlist; otherwise the play button shows.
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
     * Starts blinking only once the time view has been found, making it visible first.
     */
    private void startTrackTextBlink() {
        if (trackTextBlinker != null && currentTimeView != null) {
            trackTextBlinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's, persists it and shows a toast.
     * Turning shuffle on reshuffles this playlist, but reshuffles the service's list only when
     * hasSameOrder reports that its order differs from this playlist's, so a matching service list
     * keeps the order just produced.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcList = null;
        if (audioService != null) {
            svcList = audioService.getPlaylist();
        }
        if (svcList != null) {
            svcList.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean differentPlaylist = (playlist != null ? !svcList.hasSameOrder(playlist) : true);
                if (differentPlaylist) {
                    svcList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the greatest age in
     * milliseconds it may accept; PlaylistManagerReceiver handles the broadcasts that follow.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71255.PlaylistManager.action.LOAD", null, this, Audio71255_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71255_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * True when the address differs from lastHtml; a null address is never new.
     */
    private boolean isNewHtml(String html) {
        boolean result = false;
        if (html != null) {
            result = !html.equals(lastHtml);
        }
        return result;
    }

    /**
     * Applies the repeat mode to the service and this playlist, updates the indicator, persists
     * the mode and shows the toast when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
}

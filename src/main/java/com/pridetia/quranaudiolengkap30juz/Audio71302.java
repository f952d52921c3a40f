/*
 * Runs the audio playlist screen: a RecyclerView of tracks above a player bar (play, pause,
 * previous, next, shuffle, repeat, seek bar, times and title). The bar drives a bound AudioService
 * by sending it start-service intents, and mirrors the service's state from the local broadcasts
 * it sends. The playlist is either built at once from resource arrays or, when it is expandable,
 * requested from Audio71302_PlaylistManager, whose load, expand and save results arrive as
 * broadcasts handled by PlaylistManagerReceiver. Shuffle and repeat modes persist in one named
 * SharedPreferences file, and the list scroll position persists in the activity's own preferences.
 * Long-pressing a row offers track info, ringtone setting behind permission steps, sharing, and
 * cache downloads or deletes; the service binding and the three receivers are set up in onStart
 * and torn down in onStop.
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
 * Acts as its own click listener for the player bar buttons, and as the row click and row
 * context-menu listener that PlaylistAdapter calls back into.
 */
public class Audio71302 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so the track info
     * dialog, a pending metadata fetch, the status text and the refresh spinner survive
     * recreation; START_PROGRESS_AFTER_RECREATE_KEY carries refreshMenuVisible.
     */
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String START_PROGRESS_AFTER_RECREATE_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog;
     * PROGRESS_DIALOG is the spinner shown while metadata loads, and TRACK_INFO_DIALOG shows the
     * result.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    /**
     * PLAYLIST_MODE_KEY and REPEAT_MODE_KEY hold enum names in the getPreferences7 file; the other
     * three keys live in the activity's own getPreferences store, written by saveListPosition.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String PLAYER_STATE_KEY = "playerState";

    /**
     * These codes serve three roles: context-menu group ids, permission request codes, and the
     * pendingPermissionTrack value. The ringtone type passed on to setAsRingtone is a separate
     * value: 1, 2 and 4 for ringtone, notification and alarm.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    private static boolean firstRun = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * navigated to.
     */
    private static ParentChecker navigationHelper = new ParentChecker();

    /**
     * -1 means the app label resource has not been looked up yet; onCreate fills it once, and
     * share texts use it as a fallback.
     */
    int appLabelId = -1;

    /**
     * State of the track info dialog, filled by showTrackInfo, rendered by onPrepareDialog and
     * saved in the bundle, so the dialog can be rebuilt with the same text after rotation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The last text put in the title view by setTrackTitle; it is saved across recreation and
     * compared with the "no track" string to decide whether the title may be overwritten.
     */
    private String statusText;

    /**
     * The list currently shown. It may be replaced by the PlaylistManager's result, or by the
     * service's own instance when the two match, so that both share one current index.
     */
    private Playlist playlist;
    /**
     * Local (in-process) broadcast bus used for all three receivers registered in onStart.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Reference obtained through cacheServiceConnectionHolder; when it is null, cache actions fall
     * back to sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private CacheSession cacheServiceConnection;
    /**
     * Background reconciliation of cache records; onStop cancels it with an interrupt and drops
     * the reference.
     */
    private CacheSyncTask cacheTask;
    private boolean cacheBound;
    /**
     * On connect it takes the service from the binder's reference, then loads the shared cache
     * index file and merges the per-screen cache file into it; on disconnect it only clears flags,
     * leaving audioCacheService set.
     */
    private ServiceConnection cacheServiceConnectionHolder = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Load must come before mergeAndDelete so the merge lands in the loaded index rather
            // than in an empty one.
            audioCacheService.load("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio71302_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheServiceConnection = null;
        }
    };

    /**
     * Replaced in onStart from PodcastPreferences; intents built here still send PLAYER_TYPE 0.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set by audioServiceConnection and cleared in onDestroy; most methods null-check it because
     * commands can arrive before binding completes.
     */
    private AudioService audioService;
    protected LinearLayoutManager layoutManager;

    /**
     * Looked up lazily and cached by updatePlayPauseButtons and onCreate; exactly one of the two
     * is visible at a time.
     */
    private ImageButton playButton, pauseButton;
    private TextView trackTitleHidden;
    private TextView totalTimeView;
    private View trackInfoView;
    private SeekBar seekBar;

    /**
     * Compared with a track URI in isNewHtml; it is volatile because metadata callbacks may run
     * off the main thread, and it is kept in the bundle across recreation.
     */
    volatile String lastBadHtml;
    /**
     * needRefresh decides whether the refresh menu item exists; playlistExpandable routes playlist
     * loading through the PlaylistManager service instead of building from resources.
     */
    private boolean needRefresh, playlistExpandable;
    private TextView trackTitleView;

    protected RecyclerView recyclerView;
    private boolean refreshMenuVisible;
    private MenuItem refreshMenuItem;

    /**
     * Item whose metadata is being fetched while PROGRESS_DIALOG shows; it is parcelled into the
     * bundle so the fetch restarts after recreation, and cleared by showTrackInfo or a cancel.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, kept so a cancel on the progress dialog or onDestroy can stop it.
     */
    TrackInfoTask metadataTask;
    /**
     * One Toast reused by showToast, so quick repeated taps replace the text instead of queuing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * Background colour of the controls bar, set only when onToolbarSwatchReady receives a colour
     * other than -1.
     */
    private int toolbarColor;
    /**
     * Tints for the toggle controls: On for active buttons and text, Off for inactive shuffle and
     * repeat indicators. applyToolbarColors replaces these starting values.
     */
    private int toggleColorOn = -536870913, toggleColorOff = -536870913;
    /**
     * serviceBound is true only between onServiceConnected and unbind; serviceBindRequested stops
     * onStart and playTrack from issuing a second bindService while one is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Switches for the optional context-menu entries; onContextItemSelected checks them again, so
     * turning one off also blocks its action.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Next visibility the blink runnable applies; it flips on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * autoPlayPending asks for playback from track 0 on a fresh launch; resumedFlag is set when a
     * configuration change retains state and cleared in onPause.
     */
    private boolean autoPlayPending, resumedFlag;
    private final Handler uiHandler = new Handler();
    /**
     * rotation is the display rotation seen in onCreate. autoPlayTrack is a track index from the
     * launching intent, with -1 meaning none; it is consumed by whichever of refreshList or
     * onServiceConnected first finds both playlist and service ready.
     */
    private int rotation = -1, autoPlayTrack = -1;
    /**
     * trackTitleHidden is the current-time view (setCurrentTimeText fills it from
     * R.id.time_current), so while paused the elapsed time flashes on and off.
     */
    private BlinkTimer blinkToggler = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (trackTitleHidden != null) {
                // With blinkVisible false the view goes invisible and the flag flips to true, so
                // successive ticks alternate invisible, visible, invisible.
                int visibility = View.INVISIBLE;
                if (blinkVisible) visibility = View.VISIBLE;
                trackTitleHidden.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while playing and moves the seek bar and elapsed text. It
     * reschedules itself only while isPlaying is true, so pausing or stopping ends the loop
     * without an explicit removal.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int trackPosition = audioService.getCurrentPosition();
                    // -1 is the service's "no position" value; the text then falls back to 0:00.
                    if (trackPosition != -1) {
                        seekBar.setProgress(trackPosition);
                        String timeString = TimeFormatter.format(trackPosition);
                        setCurrentTimeText(timeString);
                    } else {
                        seekBar.setProgress(trackPosition);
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
     * Once bound, this refreshes the player bar, resumes blinking if our playlist is paused,
     * reconciles which playlist instance the service holds, runs any pending autoplay and
     * re-applies the stored shuffle and repeat icons.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName arg0, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // isPlayingCurrentPlaylist requires the service playlist to match ours, so a paused
            // playlist from another screen does not start blinking here.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState playerState = audioService.getState();
                if (playerState != null) {
                    if (playerState == AudioService.PlaybackState.Paused) {
                        if (blinkToggler != null)
                            blinkToggler.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // An empty service gets our playlist with autostart off, so binding alone never
                // starts audio.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    // When the service already holds an equivalent list, this screen adopts the
                    // service's instance so its current index and playback state drive the
                    // highlighted row.
                    if (playlist.matches(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }

                // A track index from the launching intent beats the default autoplay from track 0.
                // Both are cleared, so autoplay happens once per launch. As in refreshList, it
                // never interrupts playback.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Since && binds tighter than ||, this means stopped, or paused on a different
                // playlist. Example: paused on this same playlist gives false, so the user's
                // paused position is kept.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons follow the persisted modes, not the service's, because getPlaylistMode and
            // getRepeatMode read preferences first.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Reloads the banner into the content ad container once the base class signals a delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Ticks the radio item in the shuffle and repeat submenus to match the current modes; any
     * shuffle mode other than SEQUENTIAL ticks "on".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                int shuffleId = R.id.shuffle_mode_off;
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleId = R.id.shuffle_mode_on;
                }
                item = submenu.findItem(shuffleId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                // Each enum value maps to one submenu id; OFF is also the starting default should
                // the switch match nothing.
                switch (repeatMode) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(repeatId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Row tap: plays the tapped index through playTrack.
     */
    @Override
    public final void onItemClick(int itemIndex) {
        // Negative indexes are ignored, since playTrack would pass them on to the playlist and the
        // adapter.
        if (itemIndex < 0) return;
        playTrack(itemIndex);

        String eventName = getAnalyticsEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's long-press menu. Each entry's group id encodes the action and its item id
     * encodes the row position; onContextItemSelected decodes both. Nothing is added for an
     * invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Group 6 is the track info entry; it is added only when the item exists, because
                // the info flow needs its title and URI.
                contextMenu.add(6, position,
                    0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                // The ringtone entry appears only on devices with a phone radio, as judged by
                // hasVoiceRadio.
                if (hasVoiceRadio()) {
                    contextMenu.add(RINGTONE_REQUEST_CODE,
                        position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                contextMenu.add(NOTIFICATION_REQUEST_CODE,
                    position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(ALARM_REQUEST_CODE,
                    position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(4,
                    position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Derives the on and off tints and paints the player bar. The argument -1 means "take the
     * primary colour of the toolbar theme"; the off tint is ThemeUtils' inactive shade of the on
     * tint when a toolbar theme exists, and otherwise equals the on tint.
     */
    private void applyToolbarColors(int buttonFaceColor) {
        // If no toolbar theme resolves here, toggleColorOn keeps its previous value.
        if (buttonFaceColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                toggleColorOn = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            toggleColorOn = buttonFaceColor;
        }
        toggleColorOff = toggleColorOn;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            toggleColorOff = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResId),
                toggleColorOn);
        }

        // Transport buttons, title and times take the on tint; the shuffle and repeat indicators
        // start with the off tint until updateShuffleIcon or updateRepeatIcon recolours them by
        // mode.
        final ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(toggleColorOn, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(toggleColorOn, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toggleColorOn);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(toggleColorOn);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(toggleColorOn, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(toggleColorOn, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(toggleColorOff, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(toggleColorOff, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(toggleColorOn);
        }
    }

    /**
     * Applies a repeat mode everywhere it is held: the service, the local playlist, the icon and
     * preferences. commit writes synchronously, so a following getRepeatMode sees the new value. A
     * null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String userMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPreferences7();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE_KEY, repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (userMessage != null && userMessage.length() > 0) {
            showToast(userMessage);
        }
    }

    /**
     * True when the device reports any phone type. A missing TelephonyManager also counts as true,
     * so the ringtone entry is kept rather than hidden when the check cannot be made.
     */
    private boolean hasVoiceRadio() {
        final TelephonyManager tm = (TelephonyManager) this
            .getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Ringtone files are written to external storage, so setAsRingtone refuses when this is false.
     */
    private static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    /**
     * True for a non-null string that differs from lastBadHtml; null input gives false.
     */
    private boolean isNewHtml(String html) {
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Shows a rationale dialog and, on OK, opens the system write-settings screen for this
     * package. The first argument is stored in pendingPermissionTrack and the second in
     * pendingPermissionType, the same layout requestRingtonePermission uses, so onActivityResult
     * can resume with them.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingPermissionTrack = requestCode;
        pendingPermissionType = position;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The result comes back to onActivityResult with
                            // WRITE_SETTINGS_REQUEST_CODE; the user's choice is read there via
                            // canWriteSettings, not from the result code.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Declining or dismissing clears both pending values, so a later
                            // settings result does not resume an abandoned request.
                            pendingPermissionTrack = -1;
                            pendingPermissionType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(final DialogInterface dialog) {
                    pendingPermissionTrack = -1;
                    pendingPermissionType = -1;
                }
            });
    }

    /**
     * Receives the outcome of a metadata fetch and shows it. The task fields are cleared at once;
     * the dialog work is posted to the main-thread handler because callbacks may arrive from a
     * background thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        metadataTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(PROGRESS_DIALOG);
                    String shoutcast = "";
                    String NL = System.getProperty("line.separator");
                    // metadata is compared by reference with what TrackMetadata.empty() returns;
                    // either case shows only the item title.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        // With a stream title, the two are stacked; for example item "Juz 1" and
                        // stream title "Live" give "Juz 1", a blank line, then "Live".
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = metadata.getStreamTitle();
                            trackInfoTitle = item.title + NL + NL + trackInfoTitle;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The status section is one line per field: online or offline status,
                        // current and unique listeners, peak, max and bitrate, joined with the
                        // platform line separator.
                        shoutcast = getString((metadata.online != 0)
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        shoutcast += NL + getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners);
                        shoutcast += NL + getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners);
                        shoutcast += NL + getString(R.string.metadata_max_listeners,
                            metadata.maxListeners);
                        shoutcast += NL + getString(R.string.metadata_bitrate,
                            metadata.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for every track shown through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog starts at the top; saved scroll only matters after
                    // recreation, where onSaveInstanceState records it.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shows pause and hides play only when the caller says it is playing and the service holds a
     * playlist matching ours; any other case shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean currentPlaylist = false;
        if (isPlaying && isPlayingCurrentPlaylist()) {
            currentPlaylist = true;
        }
        // Buttons are cached lazily because this can run before onCreate has looked them up.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles the player bar buttons. Play, pause and stop are forwarded as start-service intents
     * carrying the service's own action strings, so the service handles them in its command path.
     * Previous and next go to the service only when it is playing our playlist; otherwise they
     * just move the local cursor.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands over our playlist and starts at its current index, or 0 when
                    // there is no playlist, so the highlighted row is what plays.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String eventName = getAnalyticsEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
                return;
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                return;
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                return;
            } else if (id == R.id.prev) {
                // isPlayingCurrentPlaylist returns true only with a non-null audioService, which
                // makes the unguarded audioService calls in this branch safe to reach.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                } else {
                    // Without playback, previous only moves the local current index and redraws so
                    // the highlight follows; nothing is sent to the service.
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
                return;
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                    startService(intent);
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
                return;
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle is a two-state toggle: SEQUENTIAL goes to SHUFFLE, and anything else
                // goes back to SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
                return;
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                Playlist.RepeatMode currentMode = getRepeatMode();
                Playlist.RepeatMode newMode;
                switch (currentMode) {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(newMode,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(newMode,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(newMode,
                            getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Cancels the metadata fetch with interruption and stops blinking, so no posted callback
     * touches the destroyed screen.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (blinkToggler != null)
            blinkToggler.stop();
        super.onDestroy();
    }

    /**
     * Leaving the foreground: persist the playlist, cancel cache reconciliation, unbind,
     * unregister all three receivers and drop cached views, undoing what onStart set up.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Saving is skipped while the manager is already saving or expanding, to avoid a second
        // write racing the one in progress.
        if (playlistExpandable && ! Audio71302_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // serviceBindRequested is reset too, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing trackTitleView also makes the next refreshPlaybackUi rewrite the title from the
        // service.
        trackTitleView = null;
        seekBar = null;
        hideRefreshMenu();
    }

    /**
     * Preferences win over the playlist and the service. loadRepeatMode returns null only when
     * getPreferences7 does, so the fallbacks below apply just in that case.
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
     * Same lookup order as getRepeatMode, applied to shuffle: preferences, then playlist, then
     * service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {

        Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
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
     * Reads the stored repeat name, defaulting to OFF when absent; Enum.valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPreferences7();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY,
                        Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadPlaylistMode() {
        SharedPreferences prefs = getPreferences7();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY,
                        Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Sets the repeat drawable and tint for a mode. ONE_TRACK has its own drawable; OFF and
     * ALL_TRACKS share the plain one and differ by tint. The default branch tints with the off
     * colour and returns early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int colouring;
            switch (mode) {
                case OFF:
                    colouring = toggleColorOff;
                    repeatIcon.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    colouring = toggleColorOn;
                    repeatIcon.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    colouring = toggleColorOn;
                    repeatIcon.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                    int currentTextColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIcon.setColorFilter(currentTextColor);
                    break;
                // Reached only for a mode outside the three listed; it leaves the icon inactive.
                default:
                    repeatIcon.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(toggleColorOff, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(colouring, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Tints the shuffle indicator by mode. SHUFFLE changes only the tint and keeps whatever
     * drawable is already set.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {

        int colouring;
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    colouring = toggleColorOff;
                    shuffleIcon.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    colouring = toggleColorOn;
                    break;
                default:
                    colouring = toggleColorOff;
                    shuffleIcon.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
            }
            shuffleIcon.setColorFilter(colouring, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One listener serves both buttons; callers tell OK from Cancel by the which argument. The
     * cancel listener covers back-press or outside-tap dismissal.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Applies a shuffle mode to the local playlist and to the one the service holds, then updates
     * the icon, preferences and toast. Turning shuffle off only sets the mode and does not restore
     * the original order here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String userMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // The local list is reshuffled each time SHUFFLE is applied, even when it was already
            // shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist activePlaylist = null;
        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        }
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean refreshPlaylist = true;
                // If the service list already has the same order as the local one, for example
                // because it is the same instance just shuffled above, it is not shuffled a second
                // time, so the two stay aligned.
                if (playlist != null && activePlaylist.hasSameOrder(playlist)) {
                    refreshPlaylist = false;
                }
                if (refreshPlaylist) {
                    activePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // commit rather than apply, so the stored mode is readable straight away by
        // getPlaylistMode.
        SharedPreferences prefs = getPreferences7();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MODE_KEY, mode.name());
                prefsEditor.commit();
            }
        }
        if (userMessage != null && userMessage.length() > 0) {
            showToast(userMessage);
        }
    }

    /**
     * Shows a short toast, reusing one instance; empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Puts text in the current-time view and caches it in trackTitleHidden, the same field the
     * blink runnable and resetTicker use.
     */
    private void setCurrentTimeText(String text) {
        if (trackTitleHidden == null) {
            trackTitleHidden = (TextView) findViewById(R.id.time_current);
        }
        if (trackTitleHidden != null) {
            trackTitleHidden.setText(text);
        }
    }

    /**
     * On return to an expandable playlist, the ad state is reset and the manager's last status
     * decides the next step: EXPANDED triggers a fresh expand, and SAVED reloads the saved JSON if
     * it is at most 86400000 ms (24 hours) old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Audio71302_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71302_activity_title);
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
     * Always "audio_event"; "Audio" is lower-cased before the suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Stores the scroll position and playback cursor each time the screen leaves the foreground,
     * so restoreListPosition can scroll back after recreation.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        resumedFlag = false;
    }

    /**
     * Plays a track by index. The local current index is moved first so the row highlights; the
     * item is then checked through the adapter, and only with a bound service is a PLAY command
     * sent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The adapter is the existence check: a null adapter or no item at that index sends
        // nothing, though the local index has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem targetItem = null;
        if (adapter != null) {
            targetItem = (AudioItem) adapter.getItem(index);
        }
        if (targetItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                // Despite its name, this intent carries the play action with TRACK_INDEX; the same
                // intent is reused for bindService if no binding exists yet.
                Intent pausePlaybackIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
                pausePlaybackIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", index);
                startService(pausePlaybackIntent);
                // Dropping the cached title view makes refreshPlaybackUi rewrite the title for the
                // new track.
                trackTitleView = null;
                // When not yet bound, the connection callback refreshes the UI on arrival; when
                // bound, it is refreshed at once.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(pausePlaybackIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Validates and then hands a track to SetRingtoneService. In order: storage must be mounted, a
     * playlist must exist, the item must exist, it must not be a live stream, and a phone ringtone
     * needs a voice radio. Each failure gets its own toast.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem selectedItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    selectedItem = playlist.getItem(index);
                }
                if (selectedItem != null) {
                    // Live streams have no finite file to copy, so they are refused with the
                    // target type named in the toast.
                    if (selectedItem.type.isLiveStream()) {
                        String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(Audio71302.this,
                            getString(R.string.unable_to_set_live_stream, ringtoneTypeName),
                            Toast.LENGTH_LONG).show();
                    } else if (!hasVoiceRadio() && ringtoneType == RINGTONE_REQUEST_CODE) {
                        // Type 1 is the phone ringtone; notification and alarm sounds remain
                        // allowed on devices without telephony.
                        Toast.makeText(Audio71302.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist's asset folder and the type; its
                        // outcome comes back as a local broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent(Audio71302.this, SetRingtoneService.class);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps ringtone type values (1, 2 and 4, not the request codes) to a display name. Any other
     * value, including ALARM_REQUEST_CODE 3, throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int UiRequestId) {
        int typeResId;
        switch (UiRequestId) {
            case RINGTONE_REQUEST_CODE:
                typeResId = R.string.ringtone;
                break;
            case NOTIFICATION_REQUEST_CODE:
                typeResId = R.string.notification_sound;
                break;
            case 4: // alarm ringtone type
                typeResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + UiRequestId);
        }
        return getString(typeResId);
    }

    /**
     * After the write-settings screen closes, a granted permission continues to the
     * storage-permission step with the saved request code and row; a refusal clears the pending
     * values. super is always called afterwards.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                // Both values must still be set; a decline in the rationale dialog has already
                // reset them to -1.
                if (pendingPermissionTrack != -1 && pendingPermissionType != -1) {
                    requestRingtonePermission(pendingPermissionTrack, pendingPermissionType);
                }
            } else {
                pendingPermissionTrack = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so it counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Maps the permission request codes 1, 2 and 3 to ringtone types 1, 2 and 4 and proceeds on a
     * granted result, using the row saved in pendingPermissionType. Unknown codes go to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                // An empty grantResults array occurs when the request is interrupted, so it is
                // treated as denied.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, 1);
                }
                break;
            case NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, 2);
                }
                break;
            case ALARM_REQUEST_CODE:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared in every case, so a stale row cannot be reused by a later unrelated result.
        pendingPermissionTrack = -1;
        pendingPermissionType = -1;
    }

    /**
     * Pending ringtone request: the request code (1, 2 or 3) and the list row. Both are -1 when
     * nothing is pending.
     */
    private int pendingPermissionTrack = -1;
    private int pendingPermissionType = -1;

    /**
     * Second permission step: storage write access. If it is already granted, the ringtone is set
     * immediately. Otherwise the system dialog is requested, after an explanatory confirm dialog
     * when the platform says a rationale should be shown; the answer arrives in
     * onRequestPermissionsResult.
     */
    private void requestRingtonePermission(final int requestCode, final int position) {
        pendingPermissionTrack = requestCode;
        pendingPermissionType = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The stored request code becomes the permission request code,
                                    // so onRequestPermissionsResult can tell the ringtone,
                                    // notification and alarm cases apart.
                                    ActivityCompat.requestPermissions(Audio71302.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionTrack);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionTrack = -1;
                                    pendingPermissionType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            pendingPermissionTrack = -1;
                            pendingPermissionType = -1;
                        }
                    });

            } else {
                ActivityCompat.requestPermissions(Audio71302.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {

            // Request code to ringtone type: RINGTONE 1 gives 1, NOTIFICATION 2 gives 2, ALARM 3
            // gives 4.
            switch (requestCode) {
                case RINGTONE_REQUEST_CODE:
                    setAsRingtone(position, 1);
                    break;
                case NOTIFICATION_REQUEST_CODE:
                    setAsRingtone(position, 2);
                    break;
                case ALARM_REQUEST_CODE:
                    setAsRingtone(position, 4);
                    break;
            }
            pendingPermissionTrack = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Called by the base activity with the toolbar's colours. A toolbarColor of -1 leaves the
     * controls bar background alone; contentColor, possibly -1, goes to applyToolbarColors, where
     * -1 means "derive from the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int contentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout playerControlsBar = (LinearLayout) findViewById(R.id.music_controls);
            if (playerControlsBar != null) {
                playerControlsBar.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(contentColor);
    }

    /**
     * Decodes a context-menu choice: the item id is the row position and the group id is the
     * action. Groups handled here return true; unknown groups, or an item id of -1, fall through
     * to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Track info: remembering the item and showing the progress dialog is enough,
                // because onPrepareDialog starts the metadata fetch.
                case 6: // track info
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            pendingTrackItem = trackItem;
                            showDialog(PROGRESS_DIALOG);
                        }
                    }
                    break;
                // Ringtone, notification and alarm go through two gates: write-settings first, and
                // storage permission second inside requestRingtonePermission.
                case RINGTONE_REQUEST_CODE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(RINGTONE_REQUEST_CODE, position);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_REQUEST_CODE,
                                position);
                        }
                    }
                    break;
                case NOTIFICATION_REQUEST_CODE:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(NOTIFICATION_REQUEST_CODE, position);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE,
                                position);
                        }
                    }
                    break;
                case ALARM_REQUEST_CODE:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(ALARM_REQUEST_CODE, position);
                        } else {
                            requestWriteSettingsPermission(ALARM_REQUEST_CODE, position);
                        }
                    }
                    break;
                // Share sends plain text built by buildTrackLabel, falling back to the app name
                // when the label is empty.
                case 4:
                    if (shareMenuEnabled) {
                        int msgResId;
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String status = buildTrackLabel(audioItem);
                                if (status.length() == 0) {
                                    status = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, status);
                            } else {
                                msgResId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, msgResId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            msgResId = R.string.error_no_playlist;
                            Toast.makeText(this, msgResId, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Builds a PendingIntent that, once the download finishes, plays this row through
                // AudioService. It carries the track index, playlist id, manager action prefix,
                // title, and a nested PendingIntent that reloads the playlist JSON first.
                case 11: // Download to cache, then play
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (trackItem.isRemote()) {
                                if (! trackItem.type.isLiveStream()) {
                                    // Live streams are not cached
                                    int pendingIntentCode = IdGenerator.next();
                                    Playlist p = playlist;
                                    String title = trackItem.title;
                                    // Each PendingIntent gets its own IdGenerator request code;
                                    // with flags 0 an identical intent and code would return the
                                    // existing PendingIntent with its old extras.
                                    Intent autoplayIntent = new Intent(
                                        "com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null,
                                        this, AudioService.class);
                                    autoplayIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX",
                                        position);
                                    autoplayIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE",
                                        0);
                                    if (p != null) {
                                        autoplayIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID",
                                            p.id);
                                    }
                                    autoplayIntent.putExtra(
                                        "com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio71302_PlaylistManager.getActionPrefix());
                                    if (title != null && ! title.isEmpty()) {
                                        autoplayIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE",
                                            title);
                                    }
                                    Intent intent = Audio71302_PlaylistManager.createLoadIntent(this,
                                        "Audio71302_playlist.json");
                                    autoplayIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), intent, 0));
                                    PendingIntent pendingIntent = PendingIntent.getService(
                                        this, pendingIntentCode,
                                        autoplayIntent, 0);
                                    // A bound cache service downloads directly; otherwise a
                                    // DOWNLOAD intent with AUTOPLAY true starts AudioCacheService,
                                    // which receives the same autoplay PendingIntent.
                                    if (pendingIntent != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.download(trackItem.uri, false,
                                                true, pendingIntent);
                                        } else {
                                            Intent downloadIntent = new Intent(
                                                "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
                                                trackItem.uri);
                                            downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY",
                                                true);
                                            downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                            startService(downloadIntent);
                                        }
                                        String eventName = getAnalyticsEventName();
                                        String activityTitle = getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Same checks as group 11 (remote and not live) but no autoplay; AUTOPLAY false is
                // sent when falling back to an intent.
                case 12: // Download to cache; no subsequent action
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (trackItem.isRemote()) {
                                if (! trackItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadSimple(trackItem.uri);
                                    } else {
                                        Intent intent = new Intent(
                                            "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
                                            trackItem.uri);
                                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY",
                                            false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Cancel download works only with a bound cache service; there is no intent
                // fallback.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                // Both groups simply play the row.
                case 14:
                case 15:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause is sent only when the row is the service's current track in a playlist
                // matching ours; a pause on another row does nothing.
                case 16: // Pause
                {
                    boolean currentTrack = false;
                    if (audioService != null && playlist != null) {
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        if (playlist.matches(audioServicePlaylist)) {
                            if (playlist.isCurrentIndex(position)) {
                                currentTrack = true;
                            }
                            if (currentTrack) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                case 17: // Stop
                {
                    boolean currentTrack = false;
                    if (audioService != null && playlist != null) {
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        if (playlist.matches(audioServicePlaylist)) {
                            if (playlist.isCurrentIndex(position)) {
                                currentTrack = true;
                            }
                            if (currentTrack) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                // Resets stored playback progress to zero for the row's URI; for the current track
                // the player is also sought to 0. The list redraws only when something changed.
                case 18: // Reset the saved playback position
                {
                    boolean currentTrack = false;
                    boolean changed = false;
                    if (audioService != null && playlist != null) {
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        // Both conditions are needed: the same index in a different playlist is a
                        // different track.
                        if (playlist.matches(audioServicePlaylist) && playlist.isCurrentIndex(position)) {
                            currentTrack = true;
                        }
                        if (currentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String trackFileName = playlist.getUri(position);
                                audioCacheService.setProgress2(trackFileName, 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            String trackFileName = playlist.getUri(position);
                            audioCacheService.setProgress2(trackFileName, 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
                // Removes the cached file, either directly or through a DELETE intent to
                // AudioCacheService when not bound.
                case 19: // Remove track from cache
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(trackItem.uri);
                            } else {
                                Intent intent = new Intent(
                                    "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
                                    trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Order matters here: the controls stub is inflated before any button lookups, listeners and
     * the RecyclerView are set up, saved dialog state is restored, autoplay intent flags are read,
     * and then the playlist is built or requested before ads, rotation and tints.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio71302_activity_title);
        // Replaces the stub with the controls layout. NO_ID leaves the inflated root with its own
        // id, so later lookups by that id find the inflated bar rather than the stub.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Lookup and listener wiring are split into two checks, so a layout without a given button
        // simply leaves it unwired.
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once per instance; share texts use it when no track title exists.
        if (appLabelId == -1) {
            appLabelId = AppInfo.getAppNameResId(this);
        }
        boolean trackInfoPending;
        // trackInfoPending becomes true if the info dialog was showing or a metadata fetch was in
        // flight; it decides whether the playlist reload below ignores cache age.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The spinner request, refresh-menu presence and expandable flag are restored so
            // onCreateOptionsMenu rebuilds the same menu.
            refreshMenuVisible = savedInstanceState.getBoolean(START_PROGRESS_AFTER_RECREATE_KEY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The launch extra is honoured only on a fresh create; after recreation it is -1, so a
            // rotation does not restart the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // A fresh launch plays from track 0 unless it came from the playback notification, which
        // implies the user is returning to existing playback.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is idle, this instance decides how to obtain the playlist; when it is
        // already loading or expanding, the result will arrive by broadcast, so only flags and the
        // spinner are set.
        if (!Audio71302_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists go through the manager service (load, falling back to expand);
            // the rest are built synchronously here from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio71302_track_types,
                R.array.Audio71302_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A restored dialog forces a reload regardless of the cached playlist's age
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // The id and owner class identify this playlist, so Playlist.matches can recognise
                // it in the service later.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio71302/playlist_496147_504518_71302";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio71302_track_files,
                    R.array.Audio71302_track_titles,
                    R.array.Audio71302_track_descriptions,
                    R.array.Audio71302_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                // Installs the adapter and may trigger autoplay if the service is already bound.
                refreshList();
            }
        } else {
            // After recreation the restored flags are already correct; on a fresh create they are
            // recomputed.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio71302_track_types,
                    R.array.Audio71302_track_files);
            }
            if (Audio71302_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }
        // Volume keys control the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // -1 derives the tints from the toolbar theme; onToolbarSwatchReady may later repaint them
        // with a sampled colour.
        applyToolbarColors(-1);
    }

    /**
     * Each time the screen becomes visible: read the player type, bind once, register the three
     * local receivers that onStop unregisters, and refresh the player bar from whatever state is
     * known.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(Audio71302.this);
        // Both flags are checked so a bind still pending from playTrack is not duplicated.
        if (! serviceBound && ! serviceBindRequested) {
            serviceBindRequested = true;
            Intent bindIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null,
                this, AudioService.class);
            bindIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Service broadcasts cover state, now-playing text, position, track and errors;
        // AudioServiceReceiver drops them unless the service plays our playlist.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Receives the outcome of SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Receives the PlaylistManager's load, not-loaded, saved, expanded and error results for
        // the requests sent by loadPlaylist, expandPlaylist and savePlaylist.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.pridetia.quranaudiolengkap30juz.Audio71302.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71302.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71302.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71302.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs even before the binding completes; with no service it shows the idle state until
        // onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    /**
     * Inflates the options menu. Share is forced onto the action bar when enabled, and the refresh
     * item is kept only for refreshable playlists. A spinner request made before the menu existed
     * is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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

        // refreshMenuItem is kept so showRefreshMenu and hideRefreshMenu can expand and collapse
        // its action view later.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshMenuVisible) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the options menu. Refresh re-expands the playlist; stop and the repeat items act
     * directly; share builds a text from the service or the playlist. handled decides whether the
     * base class is also consulted.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        Playlist.RepeatMode newRepeatMode;
        Playlist.ShuffleMode newShuffleMode;
        boolean handled = true;
        switch (itemId) {
            // The scroll position is saved first, so the list returns to it once the expanded
            // playlist is installed.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                String eventName = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, null);
                } else {
                    handled = false;
                }
                break;
            // Both shuffle items leave handled false, so the base class also sees the selection
            // after the mode is applied.
            case R.id.shuffle_mode_off:
                newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newShuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newShuffleMode, null);
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The share text prefers the service's now-playing text, unless it is the "no track"
            // placeholder, followed by the URI of a remote item. Without a service track, the
            // playlist's current item is used, and as a last resort the app name.
            case R.id.share:
                AudioItem audioItem;
                String status = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                        && ! trackTitle.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, trackTitle);
                    }
                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (status.length() > 0) status += " ";
                        status += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // buildTrackLabel already wraps its result in the listening_to format.
                    audioItem = playlist.getCurrentItem();
                    status = buildTrackLabel(audioItem);
                }
                // Guarantees a non-empty share text.
                if (status.length() == 0) {
                    status = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(shareIntent);
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled items, including the shuffle ones, fall to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Formats an item for sharing as title, then "(artist, album, year)" with only the non-empty
     * parts, then the URI for remote items, all inside the listening_to string. Example: title T,
     * artist A, no album, year Y, remote URI u gives "T (A, Y) u". Without a title the URI alone
     * is used; with neither, an empty label is formatted.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String metadata = "";
        if (audioItem != null) {
            String trackLabel = audioItem.title;
            String posterLabel = audioItem.artist;
            String albumLabel = audioItem.album;
            String yearLabel = audioItem.year;
            if (trackLabel != null && trackLabel.length() > 0) {
                boolean hasPoster = (posterLabel != null
                    && posterLabel.length() > 0);
                boolean hasAlbum = (albumLabel != null
                    && albumLabel.length() > 0);
                boolean hasYear = (yearLabel != null
                    && yearLabel.length() > 0);
                // The parenthesis appears only if at least one of the three fields is non-empty;
                // the nested branches only place the commas between the parts that exist.
                if (hasPoster || hasAlbum || hasYear) {
                    trackLabel += " (";
                    if (hasPoster) {
                        trackLabel += posterLabel;
                        if (hasAlbum) {
                            trackLabel += ", ";
                            trackLabel += albumLabel;
                            if (hasYear) {
                                trackLabel += ", ";
                                trackLabel += yearLabel;
                            }
                        } else if (hasYear) {
                            trackLabel += ", ";
                            trackLabel += yearLabel;
                        }
                    } else if (hasAlbum) {
                        trackLabel += albumLabel;
                        if (hasYear) {
                            trackLabel += ", ";
                            trackLabel += yearLabel;
                        }
                    } else if (hasYear) {
                        trackLabel += yearLabel;
                    }
                    trackLabel += ")";
                }
                // Only remote items add their URI; local files and assets share just the text.
                if (audioItem.isRemote()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += audioItem.uri;
                }
                metadata = trackLabel;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                metadata = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, metadata);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves everything onCreate restores. The pending item is written only when set; the dialog's
     * scroll offset is read from its live ScrollView, so the reopened dialog scrolls back to the
     * same place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // trackInfoView exists only after onCreateDialog inflated the info dialog, so the scroll
        // offset is saved only while it is showing.
        if (showingTrackInfo && trackInfoView != null) {
            final View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_AFTER_RECREATE_KEY, refreshMenuVisible);
        outState.putBoolean(NEED_REFRESH_KEY, needRefresh);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks that a configuration change is retaining state; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        resumedFlag = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Fills a dialog just before it is shown. The info dialog gets its sections; the progress
     * dialog starts the right metadata loader for the pending item, or closes itself when none is
     * pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        int resId;
        // Each section (artist, album, year, stream status, description) shows its heading,
        // divider and text only when its value is non-empty, and hides all three otherwise.
        if (id == TRACK_INFO_DIALOG) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        resId = R.string.track_has_no_title;
                        title.setText(getString(resId));
                    }
                }

                // attr, line and title are reused for each section's heading, divider and text
                // view.
                View attr = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                title = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (attr != null)
                        attr.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (title != null) {
                        title.setText(trackInfoArtist);
                        title.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (attr != null)
                        attr.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (title != null)
                        title.setVisibility(View.GONE);
                }

                attr = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                title = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (attr != null)
                        attr.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (title != null) {
                        title.setText(trackInfoAlbum);
                        title.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (attr != null)
                        attr.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (title != null)
                        title.setVisibility(View.GONE);
                }

                attr = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                title = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (attr != null)
                        attr.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (title != null) {
                        title.setText(trackInfoYear);
                        title.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (attr != null)
                        attr.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (title != null)
                        title.setVisibility(View.GONE);
                }

                attr = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                title = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (attr != null)
                        attr.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (title != null) {
                        title.setText(trackInfoShoutcast);
                        title.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (attr != null)
                        attr.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (title != null)
                        title.setVisibility(View.GONE);
                }

                attr = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                title = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (attr != null)
                        attr.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (title != null) {
                        title.setText(trackInfoDescription);
                        title.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the description is laid out;
                        // scrolling earlier would be limited by the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (attr != null)
                        attr.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (title != null)
                        title.setVisibility(View.GONE);
                }
            }
        } else if (id == PROGRESS_DIALOG) {
            // The pending item is copied to a local before the loaders start; pendingTrackItem
            // itself is cleared later by showTrackInfo or a cancel.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams get stream metadata only when isNewHtml accepts their URI;
                // otherwise the dialog shows the title with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new Audio71302MetadataListener(this, item));
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                // Files and assets use a track-info callback tied to this screen and item, which
                // reports back through showTrackInfo.
                pendingTrackItem = item;
                TrackInfoCallback listener = new Audio71302TrackInfoLoadedCallback(this, item);
                // Assets are read through an AssetFileDescriptor, with the path prefixed by the
                // playlist folder when one is set.
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    metadataTask = assetTask;
                    try {
                        String assetFileName = item.uri;
                        String assetFolder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" become "music/a.mp3"; a null or
                        // empty folder leaves the uri unchanged.
                        if (assetFolder != null && ! "".equals(assetFolder)) {
                            assetFileName = assetFolder + "/" + assetFileName;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(assetFileName);
                        assetTask.execute(new AssetFileDescriptor[]{afd});
                        return;
                    } catch (IOException e) {
                        // A missing asset still shows the dialog with empty metadata; it is posted
                        // so it runs after this preparation finishes.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingTrackItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Anything that is neither a live stream nor an asset is read as a file path or
                // URL string.
                FileMetadataTask fileTask = new FileMetadataTask(listener);
                metadataTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            // Nothing is pending (for example, the item was cleared by a cancel), so the spinner
            // is removed on the next loop pass rather than left showing.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(PROGRESS_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * Creates the two managed dialogs. The info dialog's view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState; the progress dialog is indeterminate and
     * cancellable.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // A null parent is used because AlertDialog supplies the container through
                // setView.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear showingTrackInfo, so a later recreation
                            // does not reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(final DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case PROGRESS_DIALOG:
                ProgressDialog d = new ProgressDialog(this);
                dialog = d;
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling stops the running loader and forgets the item. removeDialog
                        // discards the instance, so the next showDialog builds a new one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(PROGRESS_DIALOG);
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

    /**
     * Asks the PlaylistManager service to load the saved playlist JSON if it is no older than the
     * given age; 0 forces a reload. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71302.PlaylistManager.action.LOAD",
            null, Audio71302.this, Audio71302_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
            "Audio71302_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Asks the PlaylistManager to rebuild the playlist from the four resource arrays and save it
     * afterwards. The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        final Context context = getApplicationContext();
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71302.PlaylistManager.action.EXPAND",
            null, context, Audio71302_PlaylistManager.class);
        int resId = R.array.Audio71302_track_files;
        int titleResId = R.array.Audio71302_track_titles;
        int descrResId = R.array.Audio71302_track_descriptions;
        int typeResId = R.array.Audio71302_track_types;
        // The shell playlist carries the id, modes and owner that the manager's result should
        // keep; it is handed over through setLastPlaylist before the intent starts the work.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        final String audioFolder = "Audio71302/playlist_496147_504518_71302";
        expander.id = audioFolder;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        final String ownerId = getClass().getName();
        expander.ownerClassName = ownerId;
        Playlist tempPlaylist = expander.build();
        Audio71302_PlaylistManager.setLastPlaylist(tempPlaylist);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", resId);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", titleResId);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descrResId);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", typeResId);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
            "Audio71302_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenu();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * True only when both the service and the local playlist exist and the service's playlist
     * matches ours by Playlist.matches.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null) {
            if (playlist != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                return playlist.matches(audioServicePlaylist);
            }
        }
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Brings the player bar in line with the service. If it is playing or paused on our playlist,
     * the seek bar range, position, times, title and play/pause state are set and the
     * once-a-second updater starts. Otherwise everything resets to an idle "no track" display.
     */
    private void refreshPlaybackUi() {
        boolean setMax = false;
        // The seek bar is looked up again on every call, because onStop clears the cached one.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    setMax = true;
                    seekBar.setMax(audioService.getDuration());
                }
                if (setMax) {
                    // The title is overwritten only when the view cache was cleared, no status
                    // exists, or the status is the "no track" placeholder, so an error text set by
                    // a broadcast stays visible.
                    if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Both time labels fall back to 0:00 when the service reports -1.
                    int trackPosition = audioService.getCurrentPosition();
                    String timeString;
                    if (trackPosition != -1) {
                        seekBar.setProgress(trackPosition);
                        timeString = TimeFormatter.format(trackPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        timeString = TimeFormatter.format(totalDuration);
                        setTotalTimeText(timeString);
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // The updater starts only during playback; while paused the bar stays frozen.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is attached on each refresh. Only user drags seek, and only
                // while our playlist is the one playing; otherwise just the elapsed text follows
                // the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String timeString = TimeFormatter.format(progress);
                            setCurrentTimeText(timeString);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                // No service or a foreign playlist: the seek bar is disabled, the times are
                // zeroed, the title becomes the placeholder, blinking stops and rows redraw to
                // drop any playing highlight.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTicker();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Cached lookup, like setCurrentTimeText.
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
     * Records the text as statusText (saved across recreation) before showing it, so
     * refreshPlaybackUi and the receivers can test what is displayed.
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
     * Stops the pause blink and leaves the time view visible, so a stop or resume never leaves it
     * hidden mid-blink.
     */
    private void resetTicker() {
        if (blinkToggler != null && trackTitleHidden != null) {
            blinkToggler.stop();
            trackTitleHidden.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Installs the playlist into the list: the adapter is created the first time, and later calls
     * swap its playlist. The saved scroll position is then restored and any pending autoplay is
     * run once the service exists.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_audio71302));
        } else {
            PlaylistAdapter plAdapter =
                (PlaylistAdapter) recyclerView.getAdapter();
            if (plAdapter != null) {
                plAdapter.setPlaylist(playlist);
            }
        }
        // Scroll is restored even when the service is not yet bound, because it needs only the
        // layout manager.
        restoreListPosition();
        if (playlist == null || audioService == null) return;
        boolean samePlaylist;
        // Same rule as onServiceConnected. Example: autoPlayTrack 3 with the service stopped plays
        // row 3; with the service paused on this same playlist nothing plays. In both cases the
        // request is consumed.
        if (autoPlayTrack >= 0) {
            samePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            samePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                playTrack(0);
            }
        } else return;
        // Reached after either branch, so handling a launch index also cancels the default play
        // from track 0.
        autoPlayPending = false;
    }

    /**
     * The playlist travels through the manager's static setLastPlaylist slot, not through the
     * intent; the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71302.PlaylistManager.action.SAVE",
            null, Audio71302.this, Audio71302_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
            "Audio71302_playlist.json");
        Audio71302_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the freshly loaded playlist to the service while keeping its cursor on the track
     * already playing. Callers assign playlist to the new list first, so the isEqualTo check
     * compares the service's list with the new one.
     */
    private void syncServicePlaylist(Playlist latestPlaylist) {
        if (audioService != null && latestPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // Index matching is needed only when the lists differ; equal lists keep the
                // service's own index.
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    // A service playing an unrelated playlist is left untouched, including its
                    // playlist.
                    if (!audioServicePlaylist.matches(latestPlaylist)) {
                        return;
                    }
                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                    // If the service's index no longer points at the item it is playing, that item
                    // is searched in the new list, first by item and then by URI. Example: the
                    // service is playing "b" at index 1, the new list is reordered to [b, a], and
                    // index 0 becomes current.
                    if (trackIndex == -1 || ! AudioItem.areSame(
                        audioServicePlaylist.getItem(trackIndex),
                        audioService.getCurrentItem())) {
                        final AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = latestPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                trackIndex = latestPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (latestPlaylist.isValidIndex(trackIndex)) {
                        latestPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copying the state lets the list show the right playing or paused marker after
                // the swap.
                latestPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(latestPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The named preferences file holding the shuffle and repeat modes; it is separate from the
     * activity's own getPreferences store used for list position.
     */
    private SharedPreferences getPreferences7() {
        return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, with -1 (none fully visible) saved as 0, plus the
     * playlist's playback state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(LIST_INDEX_KEY, listIndex);
                    if (playlist != null) {
                        prefsEditor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        prefsEditor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the saved first row, or to the top when none is saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Shows the refresh progress as an expanded action view. If the menu has not been built yet,
     * the request is remembered in refreshMenuVisible and honoured in onCreateOptionsMenu.
     */
    private void showRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshMenuVisible = false;
        } else {
            refreshMenuVisible = true;
        }
    }

    /**
     * Collapses the action view when present and clears any remembered request, so the spinner
     * does not reappear on the next menu build.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshMenuVisible = false;
    }

    /**
     * Background reconciliation of the cache index with files on disk and with live playback
     * state. The activity field must be set before execute, because doInBackground reads it
     * directly. The list redraws only if something changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio71302 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Runs one pass over the playlist, stopping early if cancelled. With a bound audio service
         * it also updates playing, streaming, paused and stopped markers; without one it only
         * checks files. The return value says whether any record was changed.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                int trackCount;
                boolean enableCaching = CacheSettings.isCacheEnabled();
                boolean enableAutocache = CacheSettings.isAutoDownloadEnabled();
                // This branch also aligns each record's playback marker with what the service
                // reports for the current track.
                if (activity.audioService != null) {
                    Playlist audioServicePlaylist = activity.audioService.getPlaylist();
                    boolean samePlaylist = activity.playlist.matches(audioServicePlaylist);
                    AudioItem activeAudioItem = samePlaylist
                        ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fileName = audioItem.uri;
                            // activeAudioItem is AudioItem.empty() when the service plays another
                            // playlist, so no row counts as current.
                            boolean isCurrentTrack = audioItem.isSameAs(activeAudioItem);
                            if (activity.audioCacheService.contains(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(
                                    fileName);
                                if (cacheItem.downloaded) {
                                    boolean cacheFileExists = false;
                                    // With caching disabled, cacheFileExists stays false, so every
                                    // record marked downloaded is cleared.
                                    if (enableCaching) {
                                        if (activity.audioCacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                String sdCardFileName = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                                File file = new File(sdCardFileName);
                                                cacheFileExists = file.exists();
                                            }
                                        }
                                    }
                                    if (! cacheFileExists) {
                                        changed = true;
                                        activity.audioCacheService.setDownloaded(fileName, false);
                                    }
                                } else
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the downloaded flag is settled
                                    // either way: the flag is set when the file exists, and the
                                    // state falls back to NONE when it is missing; both count as a
                                    // change.
                                    boolean cacheFileExists = false;
                                    if (enableCaching) {
                                        if (activity.audioCacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                String sdCardFileName = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                                File file = new File(sdCardFileName);
                                                cacheFileExists = file.exists();
                                            }
                                        }
                                    }
                                    changed = true;
                                    if (cacheFileExists) {
                                        activity.audioCacheService.setDownloaded(fileName, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued records start downloading only when auto-download is
                                // enabled and the track is remote and not live.
                                if (enableAutocache && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Start download
                                    if (audioItem.isRemote()) {
                                        if (! audioItem.type.isLiveStream()) {
                                            activity.audioCacheService.downloadSimple(audioItem.uri);
                                        }
                                    }
                                } else
                                if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A record still marked playing or streaming for a track that
                                    // is not now playing here is moved to STOPPED.
                                    if (! samePlaylist || ! isCurrentTrack) {
                                        changed = true;
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                    }
                                }
                            }
                            // The current track is marked STREAMING or PLAYING by how the service
                            // plays it, or PAUSED; for any other state the record is skipped
                            // unchanged.
                            if (samePlaylist && isCurrentTrack) {
                                CacheItem.CacheState newState = CacheItem.CacheState.NONE;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                changed = true;
                                activity.audioCacheService.setStatus(fileName, newState);
                            }
                        }
                    }
                } else {
                    // No audio service: only the downloaded flags are reconciled with files on
                    // disk; playback markers are left as stored.
                    trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fileName = audioItem.uri;
                            if (activity.audioCacheService.contains(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(
                                    fileName);
                                if (cacheItem.downloaded) {
                                    boolean cacheFileExists = false;
                                    if (enableCaching) {
                                        if (activity.audioCacheService != null) {
                                            if (cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                                String sdCardFileName =
                                                    activity.audioCacheService.getFilePath(
                                                        cacheItem.fileName);
                                                File file = new File(sdCardFileName);
                                                cacheFileExists = file.exists();
                                            }
                                        }
                                    }
                                    if (! cacheFileExists) {
                                        changed = true;
                                        activity.audioCacheService.setDownloaded(fileName, false);
                                    }
                                } else
                                if (cacheItem.state
                                        == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists = false;
                                    if (enableCaching) {
                                        if (activity.audioCacheService != null) {
                                            if (cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                                String sdCardFileName =
                                                    activity.audioCacheService.getFilePath(
                                                        cacheItem.fileName);
                                                File file = new File(sdCardFileName);
                                                cacheFileExists = file.exists();
                                            }
                                        }
                                    }
                                    changed = true;
                                    if (cacheFileExists) {
                                        activity.audioCacheService.setDownloaded(fileName, true);
                                    } else {
                                        activity.audioCacheService.setStatus(
                                            fileName, CacheItem.CacheState.NONE);
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }
            return changed;
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies PlaylistManager results: a loaded or expanded playlist replaces the shown one, keeps
     * the stored modes and is synced into the service. A missing or too-old save triggers an
     * expand, and expand errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.quranaudiolengkap30juz.Audio71302.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
                // Decided before playlist is replaced: the service takes the new list only if it
                // has none or holds a match of the old one.
                boolean useAudioServicePlaylist = (audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager passes the result through its static last-playlist slot rather than
                // in the broadcast; nothing happens if that slot is empty.
                Playlist latestPlaylist = Audio71302_PlaylistManager.getLastPlaylist();

                if (latestPlaylist != null) {
                    playlist = latestPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The saved modes are applied before syncing, so the service receives the list
                    // with the user's shuffle and repeat choices.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    // The adopted list is written back through the manager, keeping the saved file
                    // in step with what is shown.
                    savePlaylist();
                    if (useAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // Restarts blinking when our playlist is paused, as onServiceConnected does.
                    if (audioService != null) {
                        boolean showButtons = isPlayingCurrentPlaylist();
                        if (showButtons) {
                            AudioService.PlaybackState playerState = audioService.getState();
                            if (playerState != null) {
                                if (playerState == AudioService.PlaybackState.Paused) {
                                    if (blinkToggler != null)
                                        blinkToggler.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved playlist, so it is rebuilt from resources; that result returns
                // as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71302.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same adoption steps as PLAYLIST_LOADED, except no save is requested here, since
                // the expand request already asked the manager to save after expanding.
                boolean useAudioServicePlaylist = (audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist latestPlaylist = Audio71302_PlaylistManager.getLastPlaylist();
                if (latestPlaylist != null) {
                    playlist = latestPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    if (useAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when no playlist came back, so it cannot hang.
                hideRefreshMenu();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71302.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71302.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusStr = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // Enum.valueOf throws if the status text is not a PlaylistStatus name; only
                    // ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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

    /**
     * Mirrors AudioService broadcasts into the player bar and list, but only while the service
     * plays our playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter runs before any action check, so broadcasts about another screen's
            // playlist cannot overwrite this bar.
            if (!isPlayingCurrentPlaylist()) return;
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter;
                String stateName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                // The service sends the enum name, which is turned back into the constant here.
                final AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    // Preparing shows the pause button early and zeroes the bar, so the user sees
                    // the tap take effect before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTicker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTicker();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkToggler != null)
                            blinkToggler.start();
                        break;
                    // On stop the bar is zeroed and any real title is blanked; the "no track"
                    // placeholder is left as is.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTicker();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so the playing marker moves with it.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only when a seek bar exists, which is between
                // onStart's refresh and onStop.
                if (seekBar != null) {
                    final int seekPosition =
                        intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeString = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeString);
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the "no track" placeholder. While stopped, a title other than
                // the placeholder is blanked rather than replaced, matching the Stopped handling
                // above.
                String nowPlayingText = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null) {
                        boolean defaultNowPlaying = false;
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            defaultNowPlaying = true;
                        }
                        if (defaultNowPlaying) {
                            if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                // Errors reuse the title line; refreshPlaybackUi keeps that text because it is
                // neither empty nor the placeholder.
                String errorMessage = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}

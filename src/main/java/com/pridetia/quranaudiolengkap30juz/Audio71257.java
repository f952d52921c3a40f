/*
 * Shows one fixed audio playlist in a list with a playback bar, and drives playback through a
 * bound AudioService by sending it action intents. The playlist is either built at once from
 * resource arrays or, when those arrays need expanding, loaded, expanded and saved by
 * Audio71257_PlaylistManager, whose local broadcasts replace currentPlaylist and hand it to the
 * service. currentPlaylist and audioService are the shared state that almost every method reads,
 * and isCurrentPlaylistActive decides whether the service's progress and state belong to this
 * screen. Row context menus start the track-info dialogs, downloads, sharing, and a chain that
 * sets a track as ringtone, notification or alarm: write-settings screen, storage permission,
 * setSound, then SetRingtoneService. onStart binds the service and registers the receivers, and
 * onStop undoes both, so the UI is only updated while the activity is started.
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

/**
 * Acts as the click listener for the control buttons and, through PlaylistAdapter's interfaces, as
 * the row-click and row-context-menu listener for the track list.
 */
public class Audio71257 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sEnabled = true;
    /**
     * Shared by every instance and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Created while the activity is being constructed, so it posts to the main thread; the
     * track-info code uses it to reach dialogs from task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Gives the localized name of a ringtone type for the toasts in setSound; any value other than
     * 1, 2 or 4 (for example 3) throws IllegalArgumentException, so callers must pass one of the
     * three RingtoneManager types.
     */
    private String getSoundTypeName(int ringtoneType) {
        // Named constants can be used as cases in a switch statement only if
        // they are unqualified, so define the cases using integer values instead.
        // RingtoneManager.TYPE_RINGTONE == 1
        // RingtoneManager.TYPE_NOTIFICATION == 2
        // RingtoneManager.TYPE_ALARM == 4
        int stringResource;
        switch (ringtoneType) {
            case 1:
                stringResource = R.string.ringtone;
                break;

            case 2:
                stringResource = R.string.notification_sound;
                break;

            case 4:
                stringResource = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(stringResource);
    }

    /**
     * Last text passed to setTrackTitle; kept even when the title view is missing, saved in the
     * instance state, and compared with the no_track string to decide whether service text may
     * overwrite it.
     */
    private String statusText;
    /**
     * Request code and track index of a set-sound action that is waiting on a dialog, the settings
     * screen or a permission result; -1 means nothing is pending, and every cancel or finish path
     * resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * A missing TelephonyManager counts as a phone, so only a device reporting PHONE_TYPE_NONE
     * loses the ringtone option in the context menu and in setSound.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the exact MEDIA_MOUNTED state passes; a card mounted read-only reports a different
     * state string and counts as unavailable.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The write-settings special permission exists only from API 23 (M), so older devices always
     * pass.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * First step of the set-sound chain when the app cannot write system settings. The pending
     * values are stored before the dialog so onActivityResult can resume the same action after the
     * settings screen closes.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Ask the user to open the system settings screen where
        // the app can be allowed to modify settings.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // If the user clicks the "OK" button, try to change the
                                // permission.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the settings page for this app, so the
                                // string must match the application id.
                                intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                                // Request code 50 brings the user back to onActivityResult, which
                                // checks canWriteSettings again before calling
                                // setSoundWithPermission.
                                startActivityForResult(intent, ACTIVITY_REQUESTCODE_CHANGE_WRITE_SETTINGS);
                                // setSoundWithPermission is called from onActivityResult.
                                break;
                            // Negative button, since showConfirmDialog gives both buttons the same
                            // listener.
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    // Back or touch outside the dialog also drops the pending action.
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Second step of the set-sound chain: ensures storage permission, then maps the request code
     * to a ringtone type. Example: request code 2 with permission already granted calls
     * setSound(trackIndex, TYPE_NOTIFICATION) and clears the pending values; without permission
     * the values stay set until onRequestPermissionsResult or a dialog callback clears them.
     */
    private void setSoundWithPermission(final int requestCode, final int trackIndex) {

        // Stored first because the rationale dialog and onRequestPermissionsResult read these
        // fields, not the arguments.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Check whether the user has declined permissions for this particular operation.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Tell the user why we need the permission and ask them to approve or
                // cancel the permission dialog.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // If the user clicks OK, try to get the permission.
                                        ActivityCompat.requestPermissions(Audio71257.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    default:
                                        // The user clicked Cancel, so clean up pending data.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // The user pressed the BACK button, so clean up pending info.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {

                // Ask for the permission directly.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

        } else {

            // The app already has permission to write to external storage, so proceed.
            switch (requestCode) {

                case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                    setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                    setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARMCLOCK:
                    setSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                // An unknown request code sets nothing, but the pending values are still cleared
                // below.
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Last step of the set-sound chain. It checks, in order, external storage, a playlist, a valid
     * index with an item, a non-live-stream item, and for ringtones a phone; the first failing
     * check shows a toast and nothing is started.
     */
    private void setSound(final int i, final int ringtoneType) {

        if (isStorageMounted()) {

            AudioItem item = null;

            if (currentPlaylist != null) {

                if (currentPlaylist.isValidIndex(i)) {
                    item = currentPlaylist.getItem(i);
                }
                if (item != null) {

                    // A live stream has no finite file, so it is refused for every sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {

                        // The sound is set by the service.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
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
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns "audio_event", the lowercased type name with a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Root of the dialog-2 layout; onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll view offset.
     */
    private View trackInfoView;
    /**
     * The track-info fields below hold the content of dialog 2; showTrackInfo fills them, and they
     * are saved and restored so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up; onPrepareDialog
     * reads it, and it is cleared once the result is posted or the fetch is cancelled.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running metadata task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A URI equal to this value is not fetched again as stream info (see isNewHtml); saved and
     * restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Swatch color from the toolbar, used as the control bar background.
     */
    private int toolbarColor;
    /**
     * True when the resource arrays describe a playlist that the playlist manager service has to
     * expand; picks loading over building in place, and makes onStop save the list.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from the notification; cleared once the first
     * track has been started, or once start was not allowed.
     */
    private boolean autoPlayFirst;
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra on a fresh launch; -1 means none. It takes priority
     * over autoPlayFirst and is reset after one use.
     */
    private int autoPlayTrack = -1;

    private boolean retainingConfig;

    /// The list of tracks.
    protected RecyclerView recyclerView;

    /// The layout manager
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item whose action view shows progress; null until the menu is built, or when
     * the refresh action is removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh start that came before the menu existed; onCreateOptionsMenu replays it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set from the expandable check.
     */
    private boolean needRefreshAction;

    //**********
    // Variables for playback
    //**********

    private LocalBroadcastManager localBroadcast;

    /**
     * The receivers are created and registered in onStart and unregistered and nulled in onStop;
     * null means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set by cacheConnection; when it is null, the cache context actions fall back to starting
     * AudioCacheService with intents.
     */
    private AudioCacheService audioCacheService;

    /**
     * Playlist shown in the list; after onServiceConnected finds a matching playlist, this is the
     * same object the service plays.
     */
    private Playlist currentPlaylist;

    private CacheSession cacheSession;

    /**
     * Set when playbackConnection connects and cleared in onDestroy; every use must allow for
     * null.
     */
    private AudioService audioService;

    /**
     * The view fields below are looked up lazily with findViewById; onStop and playTrack null some
     * of them so the next use looks them up again.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * serviceBinding marks a bind request in flight, so onStart does not bind twice before the
     * connection callback arrives.
     */
    private boolean cacheBound;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * String resource id of the app name, used for fallback share text.
     */
    int appId = -1;

    /**
     * True while the track-info dialog is visible; its OK button or cancel clears it.
     */
    boolean showingTrackInfo;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * These flags gate the context menu entries and their handlers; shareAsAction shows share as a
     * toolbar action instead of removing it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;

    /**
     * Request codes 1 to 3 serve both as permission request codes and as keys for the ringtone
     * type in setSoundWithPermission and onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARMCLOCK = 3;

    /**
     * Request code for the system write-settings screen, handled in onActivityResult.
     */
    private static final int ACTIVITY_REQUESTCODE_CHANGE_WRITE_SETTINGS = 50;

    /**
     * A single toast is reused, so quick taps on shuffle or repeat replace its text instead of
     * queuing new toasts.
     */
    private Toast toast = null;

    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE; the list position uses getPreferences, which is a
     * separate file.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", MODE_PRIVATE);
    }

    /**
     * -1 is 0xFFFFFFFF, so the mask leaves 0xDFFFFFFF: white with alpha 0xDF in ARGB. This is the
     * default tint until applyThemeColor runs.
     */
    private int activeColor = -1 & 0xDFFFFFFF;
    private int inactiveColor = -1 & 0xDFFFFFFF;

    /**
     * Sets the active and inactive tints and paints the controls with them. -1 means take the
     * primary color of the toolbar theme; if there is no toolbar theme, activeColor keeps its
     * previous value. The inactive color is derived from the active one and is used only on the
     * shuffle and repeat indicators, which the update* methods may repaint later.
     */
    private void applyThemeColor(int color) {

        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        // Falls back to the active color when no toolbar theme exists.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(activeColor);
        }
    }

    /**
     * Binding callbacks for AudioService; onServiceConnected reconciles the playlists and runs any
     * autoplay that refreshList could not run before the service was bound.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef; audioService can still be null,
            // so the steps below check it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Paints the controls from the service's current state before any playlist handoff.
            refreshPlaybackUi();

            // A service already paused on this playlist resumes the blinking time display.
            if (audioService != null && isCurrentPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // currentPlaylist != null means the playlist is ready to hand to the service
            if (currentPlaylist != null && audioService != null) {

                // A non-empty service playlist is adopted only if it matches this one, so both
                // sides share indices and state; a different list is left playing.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    if (currentPlaylist.matches(servicePlaylist)) {
                        // Same playlist, so use the service's copy.
                        currentPlaylist = servicePlaylist;
                        // startIndex 0 and autoStart false keep the service from starting a track
                        // on its own here.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                } else {

                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // Pending autoplay runs here when refreshList ran before the service was bound. A
                // specific track wins over "play first", and both are cleared so it fires once. As
                // in refreshList, it starts only if the service is stopped, or paused on another list.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !currentPlaylist.matches(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }

            // Indicators are repainted after binding because getShuffleMode and getRepeatMode can
            // fall back to the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, it loads the shared cache file and then merges and deletes
     * this screen's own cache file, "Audio71257_cache.dat" (CACHE_FILE_T plus ".dat").
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // load the cache
            audioCacheService.load(CACHE_FILE);
            audioCacheService.mergeAndDelete(CACHE_FILE_T + ".dat");
        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag and session are cleared; audioCacheService keeps the last reference.
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * False for null and for the URI stored as lastBadHtml, so that stream is not fetched again.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * OK and Cancel share onClickListener, so each caller tells them apart by which
     * (BUTTON_POSITIVE or not); Back and touches outside reach onCancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Audio71257.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * statusText is updated even when the view is missing, so the text still survives through
     * onSaveInstanceState.
     */
    private void setTrackTitle(final String value) {
        statusText = value;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

    private void setCurrentTime(final String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTime(final String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * Null or empty text shows nothing; otherwise the one cached toast gets the new text.
     */
    private void showToast(String text) {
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

    /**
     * Each tick flips the current-time view between visible and invisible, making the time flash
     * while paused; resetBlink stops it and leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Next visibility to apply; it flips only when the time view exists.
     */
    private boolean blinkVisible = false;

    /**
     * Reposts itself every 1000 ms while the service is playing and stops once it is not. A
     * position of -1 means unknown: the bar gets -1, which ProgressBar clamps to its minimum, and
     * the text shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Stops blinking and forces the time visible, so a blink cycle never leaves it hidden.
     */
    private void resetBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pause shows only when the service is playing this screen's playlist; when it plays another
     * list, play stays visible. Exactly one of the two buttons is visible after each call.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isCurrentPlaylistActive();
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
     * OFF shows the repeat icon in the inactive color and returns early; ONE_TRACK switches to the
     * repeat-one icon; ALL_TRACKS uses the repeat icon. Both of the latter end with the
     * activeColor filter set after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color = activeColor;
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;

                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL and unknown modes get the shuffle icon with the inactive tint; SHUFFLE keeps the
     * current icon and gets the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color = activeColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service, the local playlist and the indicator, then stores it with
     * commit (a synchronous write) so getRepeatMode reads it back at once. The menu passes a null
     * message, so no toast is shown.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on both playlists. Under SHUFFLE the local list is reshuffled, and the
     * service's list is shuffled only when there is no local list or hasSameOrder reports a
     * different order. The mode is then stored like the repeat mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (currentPlaylist == null || !servicePlaylist.hasSameOrder(currentPlaylist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Fills the dialog fields from the item and optional stream metadata. Example: title "A" with
     * stream title "B" gives "A", two line separators, then "B"; the listener block has status,
     * listeners, peak, max and bitrate lines. Artist, album and year are cleared, and the
     * description comes from the item.
     */
    private void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String nl = System.getProperty("line.separator");
            trackInfoTitle = metadata.getStreamTitle().length() > 0
                    ? item.title + nl + nl + metadata.getStreamTitle() : item.title;
            StringBuilder b = new StringBuilder();
            b.append(getString(metadata.online != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(nl);
            b.append(getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners)).append(nl);
            b.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(nl);
            b.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(nl);
            b.append(getString(R.string.metadata_bitrate, metadata.bitrate));
            trackInfoShoutcast = b.toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state on the calling thread, then on the handler's thread swaps the
     * progress dialog (3) for the info dialog (2), scrolled to the top.
     */
    void postTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    showTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds share text. Examples: title T, artist A, year Y gives "T (A, Y)"; title T with album
     * B only gives "T (B)"; a remote item appends a space and its URI; an item with no title uses
     * only its URI. The result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String title = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                title = item.title;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += item.artist;
                        if (hasAlbum) {
                            title += ", " + item.album;
                        }
                        if (hasYear) {
                            title += ", " + item.year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            title += item.year;
                        }
                    } else {
                        title += item.album;
                        if (hasYear) {
                            title += ", " + item.year;
                        }
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    title = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * The saved position is read back by restoreScrollPosition in refreshList.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Save the scroll position so we come back to the same spot in the list.
        saveScrollPosition();
        retainingConfig = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Managed dialogs are recreated from these values in onCreate and onPrepareDialog. The scroll
     * offset is read from the live view only while the info dialog shows; otherwise it is not
     * stored, and onCreate restores it as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // dialogs aren't retained through screen rotation, so store their properties manually
        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, gettingTrackInfo);
        }
        savedInstanceState.putString(LAST_BAD_7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Sets up the controls and the list, restores the dialog and status state, picks the autoplay
     * mode, then either starts a playlist load, builds the playlist in place, or waits for a load
     * already running. Binding happens later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio71257_activity_title);

        // The control bar is inflated from a stub; with inflatedId NO_ID the inflated root keeps
        // the id set in its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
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

        // The layout must contain R.id.recycler; the list setup below dereferences it without a
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppInfo.getAppNameResId(this);
        }

        // True when a track-info dialog was showing or a fetch was in progress before recreation;
        // it changes the max age passed to loadPlaylist.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            // A non-null item means the progress dialog was up; its fetch starts again when
            // onPrepareDialog(3) runs for the restored dialog.
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (gettingTrackInfo != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The AutoPlayTrack extra is read only on a fresh launch, so a rotation does not start
            // the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Example: a launcher start gives true, a start from the notification gives false, and any
        // recreation gives false.
        autoPlayFirst = savedInstanceState == null && !fromNotification;

        // Only one load or expand runs at a time; if the manager is busy, its PLAYLIST_LOADED or
        // PLAYLIST_EXPANDED broadcast delivers the playlist later.
        if (!Audio71257_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio71257_track_types,
                    R.array.Audio71257_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; a max age of 0 is sent instead when a track-info dialog
                // is being restored.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // The arrays need no expansion, so the playlist is built here from the resources
                // with the saved modes. The service is usually not bound yet, so any autoplay
                // waits for onServiceConnected.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio71257/playlist_496147_504518_71257";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Audio71257_track_files,
                        R.array.Audio71257_track_titles,
                        R.array.Audio71257_track_descriptions,
                        R.array.Audio71257_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                currentPlaylist = loaded.build();
                refreshList();
            }
        } else {
            // On recreation the restored flags already hold these values.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio71257_track_types, R.array.Audio71257_track_files);
            }
            if (Audio71257_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // Theme colors apply at once; onToolbarSwatchReady may apply them again with the swatch
        // text color.
        applyThemeColor(-1);
    }

    /**
     * Managed dialogs: the Activity calls this once per id until removeDialog, and calls
     * onPrepareDialog before every show. Id 2 is the track-info dialog and id 3 the progress
     * dialog for fetching info.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent and kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
                // builds a fresh one; a cancel with no task does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {

            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the track_has_no_title placeholder instead.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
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
                    } else {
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
                    } else {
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
                    } else {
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
                    } else {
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
                            // The saved offset is applied in a post, after layout, because
                            // scrollTo before the content is measured has nothing to scroll; it
                            // applies only when a description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Read once into a final local so the posted runnables below use this item even
                // after the field is cleared.
                final AudioItem track = gettingTrackInfo;
                if (track != null) {

                    if (track.type.isLiveStream()) {

                        if (isNewHtml(track.uri)) { // this might be real html from a shoutcast station instead of just icy info
                            // Live streams fetch stream info unless their URI equals lastBadHtml,
                            // in which case only the item's own fields are shown.
                            gettingTrackInfo = track;
                            StreamInfoTask.TrackListener readyListener = new Audio71257MetadataListener(this, track);
                            StreamInfoTask task = new StreamInfoTask(readyListener);
                            trackInfoTask = task;
                            task.execute(new String[]{track.uri});
                        } else {
                            // Display what you can from the item without the html
                            postTrackInfo(track, TrackMetadata.empty());
                        }

                    } else {

                        // Non-live items read metadata from an asset descriptor or from the URI;
                        // the callback receives this activity and the item.
                        gettingTrackInfo = track;
                        TrackInfoCallback readyListener = new Audio71257TrackInfoLoadedCallback(this, track);

                        if (track.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(readyListener);
                            trackInfoTask = task;
                            try {
                                String url = track.uri;
                                // An asset inside the playlist folder is opened by relative path;
                                // for example folder "audio" and uri "x.mp3" give "audio/x.mp3".
                                String folderName = currentPlaylist != null ? currentPlaylist.folder : null;
                                boolean hasFolder = folderName != null && !"".equals(folderName);
                                if (hasFolder) {
                                    url = folderName + "/" + url;
                                }
                                // openFd throws IOException when the asset is missing and also
                                // when it is stored compressed; the catch then shows the item's
                                // own fields instead.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(track, TrackMetadata.empty());
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileMetadataTask task = new FileMetadataTask(readyListener);
                            trackInfoTask = task;
                            task.execute(new String[]{track.uri});
                        }
                    }
                } else {
                    // No item to fetch, so the progress dialog is just removed on the next handler
                    // turn.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;

            default:
                // nothing
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71257_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Uses the shared static checker with the "material" key.
     */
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch of -1 keeps the existing control bar background; the title color always goes to
     * applyThemeColor, where -1 means use the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // nothing
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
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
     * The group id encodes the action and the item id carries the track index;
     * onContextItemSelected decodes both. Example: the alarm entry for track 4 is group 3, id 4.
     * Nothing is added for an invalid index.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(index)) {
            AudioItem item = currentPlaylist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels the fetch so its result is not shown on a destroyed activity, stops blinking and
     * drops the service reference; unbinding already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        resetBlink();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, stops the cache task, unbinds and unregisters all receivers. Cached views are
     * dropped so they are looked up again after a restart.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio71257_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefresh();
    }

    /**
     * Checks the radio items that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
            if (shuffleMenu != null) {
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatMenu = repeatModeItem.getSubMenu();
            if (repeatMenu != null) {
                int itemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                }
                MenuItem menuItem = repeatMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh stays only for expandable playlists; a refresh start requested before this point,
     * through startProgressWhenReady, is replayed once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAsAction) {
            MenuItem listShareItem = menu.findItem(R.id.share);
            if (listShareItem != null) {
                listShareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                listShareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action is only offered when the playlist can be expanded.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the already inflated menu to the base class overload with a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Refresh saves the scroll position before expanding, so the list returns to the same spot
     * when the new playlist arrives. Share builds text from the service's now-playing item, else
     * from the current playlist item, else from the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()) {

            // Refresh saves the scroll position first, since the expanded playlist replaces the
            // adapter's data.
            case (R.id.refresh): {
                saveScrollPosition();
                expandPlaylist();
                handled = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case (R.id.stop): {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            case (R.id.goto_current_track): {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case (R.id.shuffle_mode_off): {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case (R.id.shuffle_mode_on): {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            // Repeat changes apply only with a playlist; otherwise the item falls through to the
            // base class.
            case (R.id.repeat_mode_off): {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case (R.id.repeat_mode_single): {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case (R.id.repeat_mode_all): {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case (R.id.share): {

                // Example: the service plays remote track "T" from URI U, so the text is
                // listening_to("T"), a space, then U; if its now-playing text equals no_track,
                // only U remains.
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            title = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += audioItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    title = describeTrack(currentPlaylist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);

                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The item id is the track index and the group id picks the action. Groups 1 to 3 choose
     * between the settings step and the permission step of the set-sound chain; 6 opens the
     * progress dialog, whose onPrepareDialog starts the fetch. Any group not matched here goes to
     * the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int index = item.getItemId();
        boolean handled = false;

        if (index != -1) {
            int id = item.getGroupId();

            Intent intent = null;
            // The set-sound chain needs write-settings first on API 23 and up;
            // requestWriteSettings resumes at setSoundWithPermission through onActivityResult.
            if (id == 1) {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, index);
                    } else {
                        requestWriteSettings(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, index);
                    }
                }
                handled = true;
            } else if (id == 2) {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, index);
                    } else {
                        requestWriteSettings(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, index);
                    }
                }
                handled = true;
            } else if (id == 3) {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARMCLOCK, index);
                    } else {
                        requestWriteSettings(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARMCLOCK, index);
                    }
                }
                handled = true;
            } else if (id == 4) {
                if (shareEnabled) {
                    int resId = 0;
                    if (currentPlaylist != null) {
                        AudioItem track = currentPlaylist.getItem(index);
                        if (track != null) {
                            String text = describeTrack(track);
                            // describeTrack always wraps its text in listening_to, so the fallback
                            // here only applies if that string resource can be empty.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            resId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        resId = R.string.error_no_playlist;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                    }
                }
                handled = true;
            } else if (id == 6) {
                if (currentPlaylist != null) {
                    AudioItem track = currentPlaylist.getItem(index);
                    if (track != null) {
                        // onPrepareDialog(3) reads this field, so it must be set before
                        // showDialog.
                        gettingTrackInfo = track;
                        showDialog(3);
                    }
                }
                handled = true;
            } else if (id == 11) {
                if (currentPlaylist != null) {
                    AudioItem track = currentPlaylist.getItem(index);
                    // Queued download for a downloadable non-live track; the PendingIntent makes
                    // the service play the track when the download finishes.
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Queue a download that starts playback when it is done
                        int requestCode = IdGenerator.next();
                        Playlist playlist = currentPlaylist;
                        String description = track.title;
                        Intent playIntent = new Intent(
                                "com.pridetia.quranaudiolengkap30juz.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra(
                                "com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", index);
                        playIntent.putExtra(
                                "com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra(
                                    "com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio71257_PlaylistManager.getPrefix());
                        if (description != null && !description.isEmpty()) {
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", description);
                        }
                        // The playlist load intent travels inside the play intent as its own
                        // PendingIntent, with another fresh request code.
                        Intent loadIntent = Audio71257_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pending != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes to AudioCacheService as a DOWNLOAD intent with the
                            // PendingIntent as an extra.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, pending);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra(
                                        "com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                cacheIntent.putExtra(
                                        "com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", pending);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                handled = true;
            } else if (id == 12) {
                if (currentPlaylist != null) {
                    AudioItem track = currentPlaylist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Simple download
                        if (audioCacheService != null) {
                            audioCacheService.downloadSimple(track.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra(
                                    "com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", track.uri);
                            cacheIntent.putExtra(
                                    "com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                handled = true;
            } else if (id == 13) {
                if (currentPlaylist != null && audioCacheService != null) {
                    AudioItem track = currentPlaylist.getItem(index);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                handled = true;
            } else if (id == 14 || id == 15) {
                // Both start playing the selected track.
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
            } else if (id == 18) {
                if (audioService != null && currentPlaylist != null) {
                    boolean refresh = false;
                    // Resetting progress on the track the service is playing also seeks to 0; for
                    // any other track only the stored cache progress is reset. The list is redrawn
                    // only if something changed.
                    if (currentPlaylist.matches(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(currentPlaylist.getUri(index), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(currentPlaylist.getUri(index), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
            } else if (id == 16) {
                // Pause if current track
                if (audioService != null && currentPlaylist != null) {
                    // Pause and stop act only when the selected row is the service's current track
                    // in this playlist.
                    if (currentPlaylist.matches(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                handled = true;
            } else if (id == 17) {
                // Stop if current track
                if (audioService != null && currentPlaylist != null) {
                    if (currentPlaylist.matches(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                handled = true;
            } else if (id == 19) {
                if (currentPlaylist != null) {
                    AudioItem track = currentPlaylist.getItem(index);
                    if (track != null) {
                        // Without a bound cache service, the deletion is sent to it as a DELETE
                        // intent instead.
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent(
                                    "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra(
                                    "com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", track.uri);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.delete(track.uri);
                        }
                    }
                }
                handled = true;
            }

            if (handled) {
                return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Seeds the manager's static current playlist with an empty one carrying id, modes and owner,
     * then asks the service to expand the resource arrays and save the result to PLAYLIST_FILE.
     * The outcome arrives as PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71257.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio71257_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id =
                "Audio71257/playlist_496147_504518_71257";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio71257_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio71257_track_files);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio71257_track_titles);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio71257_track_descriptions);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio71257_track_types);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefresh();
    }

    /**
     * Binds the playback service unless bound or binding, registers the three local receivers,
     * then paints the controls. Until the connection arrives, refreshPlaybackUi shows the no-track
     * state because audioService is still null.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running, so this screen can always
            // reach it.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {

            // LocalBroadcastManager only delivers broadcasts sent inside this process.
            IntentFilter intentFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71257.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71257.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71257.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71257.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcast.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Creates the adapter the first time and only swaps its playlist after that, then restores the
     * scroll position. Autoplay starts only with a bound service that is stopped, or paused on
     * another list; without a service the flags stay set for onServiceConnected. Example:
     * autoPlayTrack 3 with the service stopped calls playTrack(3) and resets it to -1.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            currentPlaylist,
                            R.layout.audio_list_row_audio71257));

        } else {

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        restoreScrollPosition();

        if (currentPlaylist != null && audioService != null) {

            if (autoPlayTrack >= 0) {

                boolean isCurrentActivePlaylist = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentActivePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else {

                if (!autoPlayFirst) {
                    return;
                }
                // Play the first track
                boolean isCurrentActivePlaylist = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentActivePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Mirrors the service's broadcasts into the controls, but only while the service plays this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Ignore the broadcast if the current playlist isn't the active playlist.
            if (!isCurrentPlaylistActive()) {
                return;
            }

            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                int playerTypeValue = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state name, so the service must send a
                // PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Preparing already shows the pause button and resets the time, so the user
                    // can stop during buffering.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // The title is blanked unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }
                // The rows are redrawn after every state change so the playing-row marker follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }

            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String trackTitle = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while the service is stopped, new text is blanked
                // unless the title already reads no_track.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);

            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {

                String message = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Marks the index as current on the local list, hands that list to the service, and sends a
     * play intent with the index. It needs an adapter item at the index and a bound service, and
     * otherwise does nothing beyond moving the local index.
     */
    private void playTrack(final int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Nulling the cached view makes refreshPlaybackUi rewrite the title from the service's
            // now-playing text.
            trackTitleView = null;
            // When not yet bound, binding with the play intent makes onServiceConnected refresh
            // the controls once the connection exists.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Looks the seek bar up again on every call. When the service plays this playlist, it sets
     * max, position, total time and title, starts the one-second updater while playing and
     * attaches a seek listener. Otherwise it disables the bar, shows 0:00 and no_track, stops
     * blinking and redraws the rows.
     */
    private void refreshPlaybackUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isCurrentPlaylistActive()) {

                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The service text replaces the title only when the view was just looked up
                    // again or the title is missing or reads no_track.
                    if (trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String time;
                    int playerCurrentTime = audioService.getCurrentPosition();
                    if (playerCurrentTime != -1) {
                        seekBar.setProgress(playerCurrentTime);
                        time = TimeFormatter.format(playerCurrentTime);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);

                    int totalTime = audioService.getDuration();
                    setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else { // not prepared, so show 0 seconds
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this playlist; progress set from code
                        // arrives with fromUser false.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }
                                Audio71257.this.setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // not playing, so show 0 seconds
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager reads the playlist from its static holder, so setCurrentPlaylist must come
     * before the SAVE intent; completion is broadcast as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71257.PlaylistManager.action.SAVE", null,
                this, Audio71257_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio71257_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    // Carries the playback position over from the service's playlist and hands the playlist to the service.
    private void syncWithServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(currentPlaylist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    int pos = servicePlaylist.getCurrentIndex();
                    if (pos == -1 || !AudioItem.areSame(servicePlaylist.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            pos = playlist.indexOf(currentItem);
                            if (pos == -1) {
                                pos = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    if (playlist.isValidIndex(pos)) {
                        playlist.setCurrentIndex(pos);
                    }
                }
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Receives the manager's results. LOADED and EXPANDED replace currentPlaylist with the
     * manager's playlist, keep the stored modes, sync it with the service and redraw; NOT_LOADED
     * falls back to expanding; ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.pridetia.quranaudiolengkap30juz.Audio71257.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before currentPlaylist is replaced: the service has no playlist or plays
                // the one being replaced, so it should follow the new one.
                boolean hasActivePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist));

                // Keep the current RepeatMode and ShuffleMode for the new playlist.
                Playlist.RepeatMode newPlaylistRepeatMode = getRepeatMode();
                Playlist.ShuffleMode newPlaylistShuffleMode = getShuffleMode();

                Playlist tempPlaylist = Audio71257_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {

                    currentPlaylist = tempPlaylist;
                    currentPlaylist.repeatMode = newPlaylistRepeatMode;
                    currentPlaylist.shuffleMode = newPlaylistShuffleMode;

                    syncWithServicePlaylist(currentPlaylist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved again through the manager after syncing.
                    savePlaylist();

                    if (hasActivePlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isCurrentPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // A missing or stale saved playlist is rebuilt by expanding the resources.
                expandPlaylist();

            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71257.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean hasActivePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist));

                // Keep the current RepeatMode and ShuffleMode for the new playlist.
                Playlist.RepeatMode newPlaylistRepeatMode = getRepeatMode();
                Playlist.ShuffleMode newPlaylistShuffleMode = getShuffleMode();

                Playlist tempPlaylist = Audio71257_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {

                    currentPlaylist = tempPlaylist;
                    currentPlaylist.repeatMode = newPlaylistRepeatMode;
                    currentPlaylist.shuffleMode = newPlaylistShuffleMode;

                    syncWithServicePlaylist(currentPlaylist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (hasActivePlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }

                // Stops the spinner even when the manager returned no playlist.
                stopRefresh();

            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71257.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71257.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if (statusName != null) {

                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Expands the refresh action view as a progress indicator, or defers it until
     * onCreateOptionsMenu builds the item.
     */
    private void startRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The max age, in milliseconds, goes to the manager with the file name; the answer is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long expiryMillis) {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71257.PlaylistManager.action.LOAD", null,
                this, Audio71257_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryMillis);
        startService(intent);
    }

    /**
     * Saves the first fully visible row together with the playlist's playback state name and
     * current index. With no fully visible row (-1), position 0 is stored.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_POSITION, index);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls straight to the stored row, or to row 0 when nothing is stored.
     */
    private void restoreScrollPosition() {
        // lookup last position and scroll to it
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * For expandable playlists, an EXPANDED status triggers a new expand, and a SAVED status
     * reloads the file with a 24-hour (86400000 ms) max age; other statuses leave the list as it
     * is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio71257_PlaylistManager.readStatus(this);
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
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Third step of the set-sound chain after a system permission prompt. A grant calls setSound
     * with the stored track index; a denial or an empty result array does nothing. The pending
     * values are cleared after every result, including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARMCLOCK:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The request is finished, so clean up pending data.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * After the write-settings screen, the chain resumes at setSoundWithPermission only when
     * permission was granted and both pending values are set; that call may still ask for storage
     * permission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case ACTIVITY_REQUESTCODE_CHANGE_WRITE_SETTINGS:

                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // The user did not give permission, so just clean up.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Play sends the playlist's current index to the service; prev and next go through the service
     * while it plays this playlist, and otherwise only move the local selection. Shuffle toggles
     * between two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a
     * toast.
     */
    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {

            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                // Without a playlist, track index 0 is sent.
                int currentTrackIndex = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", currentTrackIndex);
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

            // isCurrentPlaylistActive also guarantees audioService is non-null for the intent
            // below.
            if (isCurrentPlaylistActive()) {

                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);

            } else {
                if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.next) {

            if (isCurrentPlaylistActive()) {

                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);

            } else {
                if (currentPlaylist != null) {
                    currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {

            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Defaults to OFF when nothing is stored; valueOf throws if the stored string is not a
     * RepeatMode name.
     */
    private Playlist.RepeatMode readRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Stored under PLAYLIST_MODE and defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode readShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * The stored preference wins. The playlist's mode, then the service's, then OFF are used only
     * when reading preferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode preferredRepeatMode = readRepeatMode();
        if (preferredRepeatMode == null) {
            if (currentPlaylist != null) {
                preferredRepeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                preferredRepeatMode = audioService.getRepeatMode();
            } else {
                preferredRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return preferredRepeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode preferredShuffleMode = readShuffleMode();
        if (preferredShuffleMode == null) {
            if (currentPlaylist != null) {
                preferredShuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                preferredShuffleMode = audioService.getShuffleMode();
            } else {
                preferredShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return preferredShuffleMode;
    }

    /**
     * True only when the service is bound and plays a playlist matching this screen's; progress,
     * state broadcasts and seeking depend on it.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist());
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with playback. With
     * the service bound, it also resets playing or streaming marks on every other item to STOPPED,
     * marks the current item as playing, streaming or paused, and starts queued downloads when
     * auto-download is on. It checks for cancellation between items and returns whether any record
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio71257 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (this.owner.currentPlaylist != null && this.owner.audioCacheService != null) {
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean useQueue = CacheSettings.isAutoDownloadEnabled();
                AudioItem currentItem;
                boolean isLoadedPlaylist;
                if (this.owner.audioService != null) {
                    isLoadedPlaylist = this.owner.currentPlaylist.matches(owner.audioService.getPlaylist());
                    if (isLoadedPlaylist) {
                        currentItem = owner.audioService.getCurrentItem();
                    } else {
                        // When the service plays another playlist, the empty item is the
                        // comparison target for isSameAs.
                        currentItem = AudioItem.empty();
                    }
                    int n = this.owner.currentPlaylist.size();
                    for (int i = 0; i < n && !this.isCancelled(); i++) {
                        AudioItem item = this.owner.currentPlaylist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (owner.audioCacheService.contains(key)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(key);
                                // A record flagged downloaded whose file is missing, or any such
                                // record while caching is off, is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    boolean notInCache = true;
                                    if (useCache &&
                                            owner.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(owner.audioCacheService.getFilePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            notInCache = false;
                                        }
                                    }
                                    if (notInCache) {
                                        owner.audioCacheService.setDownloaded(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useCache &&
                                            owner.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        owner.audioCacheService.setDownloaded(key, true);
                                    } else {
                                        owner.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (useQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.downloadSimple(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isLoadedPlaylist || !isCurrentItem) {
                                        owner.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            if (isLoadedPlaylist && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int n = this.owner.currentPlaylist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = this.owner.currentPlaylist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (owner.audioCacheService.contains(key)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(key);
                                if (cacheItem.downloaded) {
                                    boolean notInCache = true;
                                    if (useCache &&
                                            owner.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(owner.audioCacheService.getFilePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            notInCache = false;
                                        }
                                    }
                                    if (notInCache) {
                                        owner.audioCacheService.setDownloaded(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useCache &&
                                            owner.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        owner.audioCacheService.setDownloaded(key, true);
                                    } else {
                                        owner.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.currentPlaylist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the main thread, so the rows are redrawn here, and only when a
            // record changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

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
     * Keys for the instance state Bundle, written in onSaveInstanceState and read in onCreate.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Key for the first visible row, stored in getPreferences by saveScrollPosition.
     */
    private static final String LIST_POSITION = "listIndex";
    /**
     * Playlist file name that the manager loads, saves and expands into.
     */
    private static final String PLAYLIST_FILE = "Audio71257_playlist.json";
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String CACHE_FILE_T = "Audio71257_cache";

}

/*
 * Shows one playlist as a list under a player bar and drives playback by binding to AudioService
 * and sending it action intents. Local broadcasts from that service keep the seek bar, times,
 * title and buttons in step. The list is either built at once from four resource arrays or, when
 * expandable, loaded, expanded and saved by Audio71254_PlaylistManager, which passes it back
 * through a static slot and a broadcast. onCreate starts the playlist, onStart binds the service
 * and registers receivers, and onStop saves, unbinds and unregisters. Row menus lead to ringtones,
 * sharing, cache downloads and a track info dialog, and shuffle and repeat modes persist in
 * preferences.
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
 * The activity is the click listener for the player-bar buttons. Through the adapter built in
 * refreshList it is also the row click listener and the row context-menu listener, so user input
 * arrives in onClick, onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio71254 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    @SuppressWarnings("unused")
    private static boolean sEnabled = true;
    /**
     * Assigned in onCreate. The receivers, updatePlayerUi and playTrackAt read its adapter without
     * a null check, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    /**
     * Also used by saveListState and restoreListPosition to store and restore the first visible
     * row across pauses and refreshes.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The activity's own track list. It is replaced when the playlist manager broadcasts a loaded
     * or expanded list. It is also replaced by the service's instance when the bound service
     * already holds a matching list, so later changes to the current index or state are shared
     * with the service.
     */
    private Playlist playlist;
    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the
     * receivers; these broadcasts stay inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * These view fields are looked up lazily with findViewById where they are first needed. onStop
     * nulls trackTitleView and seekBar so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar; when false it removes the
     * item from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Each receiver field is null while unregistered. onStart creates and registers one only when
     * its field is null, and onStop unregisters it and nulls the field, so registrations do not
     * stack.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSession cacheObserver;

    /**
     * Created with the activity on the main thread, so work posted from showTrackInfo and
     * onPrepareDialog runs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Shared by all instances; isParentReachable asks it whether a parent activity can be reached
     * for the "material" style.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio71254_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Yields "audio_event", because the literal is lower-cased before the suffix is appended.
     */
    private static String getEventKey()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Handles the state, position, now-playing text, track and error broadcasts registered in
     * onStart and maps each one onto the player bar and the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Ignore broadcasts while the service is playing another playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            int position;
            String message;
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a string that is not exactly a
                // PlaybackState name, and NullPointerException when the extra is missing, so the
                // service must send a state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // A track is starting. The title is taken from the service, and the pause
                    // button is shown only if the service is on this playlist (see
                    // updatePlayPauseButtons). Any pause blink ends and the elapsed time resets to
                    // 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // On stop, the progress and play button are reset. The title is blanked unless
                    // it already reads the "no track" text, which is left in place.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updatePlayerUi re-reads duration, title and position from the service and
                    // restarts the one-second progressUpdater loop, which stops rescheduling
                    // itself while nothing plays.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused playback shows the play button and makes the elapsed-time view blink
                    // through titleBlinker.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows, so each row's playing or paused marker
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as getDuration, because updatePlayerUi
                    // sets the seek bar maximum from that value. TimeFormatter turns it into the
                    // time text.
                    position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeString = TimeFormatter.format(position);
                    setCurrentTimeText(timeString);
                }
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A null or empty text becomes the "no track" string. A non-empty text is replaced
                // by an empty title when the service is stopped and the current title is something
                // other than "no track". For example, "Track 2" arriving while stopped with the
                // title "Track 1" leaves an empty title.
                message = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                if (message != null && message.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        message = "";
                    }
                } else {
                    message = getString(R.string.no_track);
                }
                setTrackTitle(message);
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                // An error replaces the title text; a broadcast without a message leaves the title
                // unchanged.
                message = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Both colors start from the same constant until applyThemeColors replaces them; onCreate
     * calls it at its end. The shuffle and repeat indicator tints read these fields.
     */
    private int accentColor;
    private int primaryColor;
    {
        accentColor = primaryColor = 0xdfffffff;
    }
    /**
     * A themeColor of -1 means no color was supplied. primaryColor is then taken from the toolbar
     * theme, or left unchanged if that attribute does not resolve. The accent is the theme's
     * inactive variant of primaryColor when the theme resolves, and otherwise equals primaryColor.
     * onCreate passes -1; onToolbarSwatchReady passes the status bar color, which may itself be
     * -1.
     */
    private void applyThemeColors(int themeColor)
    {
        if (themeColor == -1)
        {
            int primaryThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (primaryThemeId != 0)
            {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, primaryThemeId));
                primaryColor = themeColor;
            }
        }
        else
        {
            primaryColor = themeColor;
        }
        accentColor = primaryColor;
        int accentThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (accentThemeId != 0)
        {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, accentThemeId), primaryColor);
        }

        // Tint play/pause buttons and track title with primary color.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        // Each tint below is skipped for a view that is missing from the inflated layout, since
        // every lookup is null-checked.
        if (playButton != null)
        {
            playButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        // Tint prev/next buttons with primary color.
        ImageView button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Tint shuffle/repeat indicators with accent color.
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    /**
     * The three storage codes are used both as permission request codes and as values of
     * pendingPermissionType, so onRequestPermissionsResult can tell which sound type was asked
     * for. 50 is the activity-result code for the system write-settings screen.
     */
    private static final int REQUEST_WRITE_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_STORAGE_ALARM = 3;
    private static final int REQUEST_WRITE_SYSTEM_SETTINGS = 50;
    /**
     * Both fields are -1 when no ringtone request is pending. They carry the chosen sound type and
     * row across the confirm dialogs, the permission prompt and the settings screen; the cancel
     * and result paths reset them to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Stays -1 until onCreate resolves the app name resource. Sharing falls back to the app name
     * it yields.
     */
    int appNameResId = -1;

    /**
     * onCreateItemContextMenu builds each entry with the group id naming the action and the item
     * id holding the row index, so both are read back here. An item id of -1 and unknown groups go
     * to the superclass; handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int rowIndex = item.getItemId();
        if (rowIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        AudioItem selectedItem;
        Intent intent;
        Intent intentToStart = null;
        boolean trackEvent = false;

        switch (groupId)
        {
            // Stores the row's item and opens the progress dialog. onPrepareDialog then starts the
            // metadata loader for pendingInfoItem.
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    selectedItem = playlist.getItem(rowIndex);
                    if (selectedItem != null) {
                        pendingInfoItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // On API 23 and later the app first needs permission to modify system settings. Only
            // when it has that does the storage-permission step run, which ends in setAsRingtone.
            // Without it, the settings screen is offered, and onActivityResult resumes the flow.
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_WRITE_STORAGE_RINGTONE, rowIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_RINGTONE, rowIndex);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_WRITE_STORAGE_NOTIFICATION, rowIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_NOTIFICATION, rowIndex);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_WRITE_STORAGE_ALARM, rowIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_ALARM, rowIndex);
                    }
                }
                break;

            // The shared text comes from buildTrackDescription, with the app name used if that
            // text is empty. A missing playlist or row shows an error toast instead of sharing.
            case CONTEXT_MENU_GROUP_SHARE:
                if (shareAllowed) {
                    if (playlist != null) {
                        selectedItem = playlist.getItem(rowIndex);
                        if (selectedItem != null) {
                            String description = buildTrackDescription(selectedItem);
                            if (description.length() == 0) {
                                String appName = AppInfo.getAppName(this, appNameResId);
                                description = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            intent = null;
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        intent = null;
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Applies only to remote, non-live tracks. The file is downloaded to the cache, and a
            // PendingIntent handed to the download makes AudioService play the row once the
            // download finishes.
            case CONTEXT_MENU_GROUP_PLAY_TRACK_FROM_CACHED_FILE:
                if (playlist != null) {
                    selectedItem = playlist.getItem(rowIndex);
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {

                        // Generate a unique request code to use for the PendingIntent.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = selectedItem.title;

                        // Create a PendingIntent to start playback of the selected track
                        // from the cache location after it is first downloaded.
                        Intent playIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", rowIndex);
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX", Audio71254_PlaylistManager.getNamePrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", trackTitle);
                        }
                        // Create a PendingIntent to load the playlist if needed.
                        Intent loadIntent = Audio71254_PlaylistManager.createLoadIntent(this, "Audio71254_playlist.json");
                        // The load PendingIntent travels as an extra so the service can start the
                        // manager's load of the saved playlist file. Both PendingIntents get fresh
                        // request codes from IdGenerator: PendingIntent matching ignores extras,
                        // so with flag 0 a reused code could return an earlier PendingIntent
                        // carrying another row.
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingIntent != null) {
                            // If the cache service is bound, the download is requested directly.
                            // Otherwise the same request, with autoplay and the play
                            // PendingIntent, is sent as a DOWNLOAD intent that starts
                            // AudioCacheService.
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            // trackEvent is set only when a download was actually requested.
                            trackEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Same remote, non-live check as above, but the download has no autoplay, so the file
            // is only stored in the cache.
            case CONTEXT_MENU_GROUP_DOWNLOAD_TRACK_TO_CACHE:
                if (playlist != null) {
                    selectedItem = playlist.getItem(rowIndex);
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {

                        if (cacheService != null) {
                            cacheService.downloadSimple(selectedItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", selectedItem.uri);
                            serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            // Removes the row's cached file through the bound service or, when not bound, through
            // a DELETE intent. No remote check is made here.
            case CONTEXT_MENU_GROUP_DELETE_TRACK_FROM_CACHE:
                if (playlist != null) {
                    selectedItem = playlist.getItem(rowIndex);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.delete(selectedItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", selectedItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                // If the track is currently downloading, cancel the download.
                if (playlist != null && cacheService != null) {
                    selectedItem = playlist.getItem(rowIndex);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            // Both entries take the same path through playTrackAt with the row index.
            case CONTEXT_MENU_GROUP_PLAY_TRACK:
            case CONTEXT_MENU_GROUP_START_TRACK_FROM_BEGINNING:
                playTrackAt(rowIndex);
                trackEvent = true;
                break;

            // Pause acts only when the service is on this playlist and the row is its current
            // track. The pause intent is held in intentToStart and sent after the switch.
            case CONTEXT_MENU_GROUP_PAUSE_TRACK:
                // If selected file is currently playing, pause it.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(rowIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intentToStart = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                }
                break;

            // Same guard as pause; the stop intent is likewise sent after the switch.
            case CONTEXT_MENU_GROUP_STOP_TRACK:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(rowIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intentToStart = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                }
                break;

            // For the current track of the playing playlist, the service seeks to 0 and the stored
            // progress for the row's URI is reset. For any other row, only the stored progress is
            // reset, and only while the cache service is bound. itemPlaying just decides whether
            // the rows are redrawn.
            case CONTEXT_MENU_GROUP_RESTART_TRACK:
                if (audioService != null && playlist != null) {
                    boolean itemPlaying = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(rowIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            String key = playlist.getUri(rowIndex);
                            cacheService.setProgress2(key, 0);
                        }
                        itemPlaying = true;

                    } else {
                        if (cacheService != null) {
                            String key = playlist.getUri(rowIndex);
                            cacheService.setProgress2(key, 0);
                            itemPlaying = true;
                        }
                    }
                    if (itemPlaying) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Pause and stop reach the service as action intents rather than direct calls.
        if (intentToStart != null) {
            startService(intentToStart);
        }
        if (trackEvent) {
            final String eventKey = getEventKey();
            final String eventName = getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so the check passes.
     */
    private boolean canWriteSettings()
    {
        boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Records the pending request, then asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult re-checks the permission
     * on return. Cancel, or dismissing the dialog, clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestType, int rowIndex)
    {
        pendingPermissionType = requestType;
        pendingTrackIndex = rowIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Request system write permission.
                        String action = Settings.ACTION_MANAGE_WRITE_SETTINGS;
                        String packageName = "com.pridetia.quranaudiolengkap30juz";
                        Intent intent = new Intent(action);
                        intent.setData(Uri.parse("package:" + packageName));
                        startActivityForResult(intent, REQUEST_WRITE_SYSTEM_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, clickListener, cancelListener);

    }

    /**
     * If storage write permission is already granted, the sound is set at once and the pending
     * request is cleared. Otherwise an explanation dialog comes before the system prompt, or the
     * prompt is shown directly. In both cases the request code is the sound type, and
     * onRequestPermissionsResult finishes the job with pendingTrackIndex.
     */
    private void requestRingtonePermission(int requestType, int rowIndex)
    {
        pendingPermissionType = requestType;
        pendingTrackIndex = rowIndex;

        // Check whether we have permission to write to storage.
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // If we have a reason to show the permission request explanation,
            // ask the user if they want to grant the permission.
            // Otherwise just request the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType still holds the requestType stored at the
                                // top of requestRingtonePermission, because only the cancel paths
                                // clear it.
                                ActivityCompat.requestPermissions(
                                    Audio71254.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                // Show a dialog describing why the permission is needed.
                showConfirmDialog(message, clickListener, cancelListener);

            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestType);
            }
        } else {
            // Types other than the three storage codes fall through without setting anything.
            switch (requestType)
            {
                case REQUEST_WRITE_STORAGE_RINGTONE:
                    setAsRingtone(rowIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_WRITE_STORAGE_NOTIFICATION:
                    setAsRingtone(rowIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_WRITE_STORAGE_ALARM:
                    setAsRingtone(rowIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One click listener serves both OK and Cancel and tells them apart by the which argument. The
     * cancel listener covers dismissal by the back button or a touch outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A single Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing another.
     */
    private Toast toast = null;
    private void showToast(String message)
    {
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
     * An empty grantResults array, which the platform delivers when a request is interrupted,
     * counts as a denial. The pending type and row are cleared for every request code, including
     * those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_WRITE_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_WRITE_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SYSTEM_SETTINGS:
                // Check the value here, because the request will have already
                // succeeded or failed before returning to this activity.
                if (canWriteSettings()) {
                    // Both values must still be set; if either was cleared, the request was
                    // cancelled earlier and nothing resumes.
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each flag gates both whether its context-menu entry is added and whether selecting that
     * entry does anything.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;

    /**
     * Checks run in this order: external storage mounted, playlist present, row index valid, item
     * present, not a live stream, and a phone radio for the ringtone type. Each failure shows a
     * long toast. When all pass, SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType)
    {
        if (isExternalStorageMounted()) {
            // Fetch the data needed to set the track as a ringtone.
            AudioItem selectedItem;
            if (playlist != null) {
                boolean validChoice = playlist.isValidIndex(trackIndex);
                if (validChoice) {
                    selectedItem = playlist.getItem(trackIndex);
                } else {
                    selectedItem = null;
                }
                if (selectedItem != null) {

                    if (selectedItem.type.isLiveStream()) {
                        String typename = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typename),
                                Toast.LENGTH_LONG).show();
                    } else {

                        // If Wi-Fi only and attempting to set a ringtone, exit and explain.
                        if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {

                            Intent intent = new Intent(this, SetRingtoneService.class);

                            // Package the ringtone data in the intent.
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            // Start the SetRingtoneService.
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String type = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, type),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Defaults to true when no TelephonyManager is available. Otherwise a device reporting
     * PHONE_TYPE_NONE counts as having no phone radio, which hides the ringtone entry and blocks
     * the ringtone type in setAsRingtone.
     */
    private boolean hasPhoneRadio()
    {
        boolean hasPhone = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasPhone = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasPhone;
    }

    /**
     * Only the MEDIA_MOUNTED state counts; a read-only mount or missing storage returns false.
     */
    private static boolean isExternalStorageMounted()
    {
        boolean result = false;

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            result = true;
        }
        return result;
    }

    /**
     * Callers in this activity pass only the three RingtoneManager types handled here; any other
     * value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        String typename;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typename = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typename = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typename = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typename;
    }

    private SetRingtoneReceiver ringtoneReceiver;
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Set from Playlist.isExpandable over the track types and files arrays, or restored from saved
     * state. It decides whether onStop saves the playlist and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * Seeds the manager's static slot with an empty playlist carrying the id, the current modes
     * and the owner class. It then asks the manager to expand the four resource arrays and save
     * the result to the JSON file. The refresh spinner starts here; the expanded broadcast or an
     * expansion-error status stops it.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71254.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio71254_PlaylistManager.class);

        // Responsibility for building the playlist is transferred
        // to PlaylistManager for the duration of the expanding operation.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio71254/playlist_496147_504518_71254";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio71254_PlaylistManager.setLoadedPlaylist(builder.build());

        int filesResId = R.array.Audio71254_track_files;
        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", filesResId);
        int titlesResId = R.array.Audio71254_track_titles;
        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
        int descriptionResId = R.array.Audio71254_track_descriptions;
        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionResId);
        int typesResId = R.array.Audio71254_track_types;
        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesResId);
        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71254_playlist.json");
        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshing();
    }

    /**
     * The manager reads the playlist from its static slot, so setLoadedPlaylist must run before
     * the SAVE intent is started.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71254.PlaylistManager.action.SAVE", null, this, Audio71254_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71254_playlist.json");

        // Responsibility for saving the playlist is transferred
        // to PlaylistManager for the duration of the saving operation.
        Audio71254_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * maxAge is in milliseconds: onCreate passes MILLISECS_PER_DAY or 0, and onRestart passes
     * MILLISECS_PER_DAY. The manager answers with either a loaded or a not-loaded broadcast, which
     * PlaylistManagerReceiver handles.
     */
    private void loadPlaylistWithMaxAge(long maxAge)
    {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71254.PlaylistManager.action.LOAD", null, this, Audio71254_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71254_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Adopts loaded or expanded playlists, expands the arrays when nothing could be loaded, and
     * stops the refresh spinner after expanding or on an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.pridetia.quranaudiolengkap30juz.Audio71254.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // activity's previous one: true when the service has no list or is on this one.
                // audioService is non-null whenever this ends up true, which lets the hand-over
                // below skip a null check.
                boolean isPlaying = false;
                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    isPlaying = (oldPlaylist == null || oldPlaylist.matches(playlist));
                }
                // Reapply the saved repeat and shuffle modes to the loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio71254_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before refreshList so that the current index
                    // carried over from the service is already set when the rows are drawn.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved back through the manager, which also leaves it in
                    // the manager's static slot.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();

                    // If the track is paused, start the blink timer.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        // A paused track gets its blinking time display back after the player-bar
                        // refresh above.
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            startTitleBlink();
                        }
                    }
                }
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the track arrays are expanded from scratch.
                expandPlaylist();
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71254.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as for a loaded playlist, with two differences. No save is
                // requested here, because expandPlaylist already asked for a save after expanding.
                // The player bar is also not refreshed. stopRefreshing runs even when the
                // manager's slot turns out to be empty.
                boolean isPlaying = false;
                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    isPlaying = (oldPlaylist == null || oldPlaylist.matches(playlist));
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio71254_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshing();
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71254.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71254.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status extra is ignored. Only ERROR_EXPANDING acts, by stopping the
                // spinner; valueOf throws for a string that is not a PlaylistStatus name.
                String statusString = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the newly loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The comparison is with the activity's current playlist field, not with
                // newPlaylist. When the service's list equals it, index reconciliation is skipped.
                // Otherwise a service list that does not match the new one ends the method early,
                // and the service keeps its own playlist.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service list's current index is trusted only when it points at the item
                    // the service is playing. Otherwise that item is looked up in the new list,
                    // first with indexOf and then by URI. For example, if index 4 points at
                    // another track while the service plays a track now at row 6, trackIndex
                    // becomes 6.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index in place.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copying the state lets the rows and the saved list state show whether the
                // service is playing, paused or stopped.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached whenever both audioService and newPlaylist exist, except after the early
            // return above. startIndex is reset to 0 with each hand-over, as at the other
            // hand-overs in this activity.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position. When the playlist and service both exist, a pending autoplay runs: a
     * track index from the launching intent wins over starting from row 0.
     */
    private void refreshList()
    {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio71254));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // If to-be-played track has been specified by an extra in the Intent, play that track now.
            if (autoPlayTrack >= 0) {
                // Start playing only if the service is preparing, or paused on another playlist.
                boolean thisPlaylistIsPlaying = playlist.matches(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on a different
                // playlist, so it does not interrupt anything playing or a paused session of this
                // playlist. autoPlayTrack is cleared even when the start is skipped.
                if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylistIsPlaying)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else if (autoPlayPending) {
                // Start the playlist at the beginning if the service is preparing,
                // or paused on another playlist.
                boolean thisPlaylistIsPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylistIsPlaying)) {
                    playTrackAt(0);
                }
            }
            // Cleared only when the playlist and service both exist, so an unhandled autoplay
            // waits for onServiceConnected.
            autoPlayPending = false;
        }
    }

    /**
     * A preferences file opened by name that holds the shuffle and repeat modes. The list position
     * goes instead to the activity's own preferences from getPreferences.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The repeat mode is stored under this key as the enum constant's name.
     */
    private final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * With nothing stored, the default is OFF; valueOf throws for a stored string that is not a
     * RepeatMode name. The result is null only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatString = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatString);
        }
        return repeatMode;
    }

    /**
     * The stored preference wins. The playlist, the service and OFF are fallbacks that apply only
     * when loadRepeatMode returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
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
     * The shuffle mode is stored under this key as the enum constant's name.
     */
    private final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    /**
     * Same pattern as loadRepeatMode, with SEQUENTIAL as the default when nothing is stored.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleString = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleString);
        }
        return shuffleMode;
    }

    /**
     * Same order of precedence as getRepeatMode: the stored value, then the playlist, the service
     * and SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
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

    /**
     * Scrolls to the row saved under "listIndex", or to row 0 when nothing was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItem);
            }
        }
    }

    /**
     * Stores the first fully visible row. RecyclerView.NO_POSITION, returned for an empty list or
     * when no row is fully visible, becomes 0. commit writes synchronously, so the value is stored
     * before the caller continues.
     */
    private void saveListState()
    {
        if (layoutManager != null) {
            int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemIndex == RecyclerView.NO_POSITION) {
                firstVisibleItemIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private int toolbarColor;

    /**
     * -1 means no color. The player bar background changes only for a real toolbar color, and
     * applyThemeColors treats -1 as a request to take its colors from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int actionBarColor, int statusBarColor)
    {
        if (actionBarColor != -1) {
            toolbarColor = actionBarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(statusBarColor);
    }

    /**
     * After the superclass's delayed load, the banner in contentAdLayout is loaded through
     * AdHelper.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * serviceBound is true from onServiceConnected until unbind or disconnection. serviceStarted
     * is true from the moment a bind is requested, so onStart does not request a second bind while
     * the first is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    /**
     * Refreshing the player bar and handing over the playlist both need the service, so they run
     * here as soon as it connects.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder exposes the service through a reference field. audioService stays null if
            // that reference has been cleared, and the checks below allow for that.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlayerUi();

            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    startTitleBlink();
                }
            }
            // Update the audio service's playlist if necessary.
            if (playlist != null && audioService != null) {
                // A service with no playlist, or an empty one, receives this activity's list. A
                // service that already holds a matching list keeps it, and this activity adopts
                // the service's instance so both share its index and state.
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    boolean isSameList = playlist.matches(newPlaylist);
                    if (isSameList) {
                        playlist = newPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                }

                // If to-be-played track has been specified by an extra in the Intent, play that track now.
                // Start playing only if the service is stopped, or paused on another playlist.
                boolean thisPlaylistIsPlaying = playlist.matches(audioService.getPlaylist());
                boolean mayStart = audioService.isStopped() || (audioService.isPaused() && !thisPlaylistIsPlaying);
                if (autoPlayTrack >= 0) {
                    if (mayStart) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;

                } else if (autoPlayPending) {
                    if (mayStart) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            // The indicators are refreshed from the stored modes once the service exists, since
            // getShuffleMode and getRepeatMode can fall back to it.
            Playlist.ShuffleMode orderMode = getShuffleMode();
            updateShuffleIndicator(orderMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes; audioService keeps its last reference, which only onDestroy
            // clears.
            serviceBound = false;
        }
    };

    /**
     * On connection, the cache service first loads one index file and then merges a second file
     * into it, in that order. The bound flag is set before the calls.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.load("audio_cache.dat");
            cacheService.mergeAndDelete("Audio71254_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Disconnection clears the bound flag and the observer, but cacheService keeps its
            // reference.
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Visibility phase of the blink. It flips on each tick, so the time view alternates between
     * visible and invisible.
     */
    private boolean titleBlinkOn = false;
    // Toggles the current time display while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Starts the blink timer; each tick runs the Runnable above.
     */
    private void startTitleBlink()
    {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Also forces the time view visible, so a stopped blink does not leave it hidden. It acts only
     * once currentTimeView has been looked up.
     */
    private void stopTitleBlink()
    {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * show means playback is active, and it is turned off when the service is not on this
     * playlist. After each call exactly one of the two buttons is visible, provided both exist in
     * the layout.
     */
    private void updatePlayPauseButtons(boolean show)
    {
        if (show) {
            show = (show && isPlayingThisPlaylist());
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reschedules itself every 1000 ms on the seek bar while the service reports playing. Once
     * playback stops the loop ends, and the next Playing broadcast restarts it through
     * updatePlayerUi. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String timeString = TimeFormatter.format(position);
                    setCurrentTimeText(timeString);
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Mirrors the last title text set, including empty text and the "no track" string. The
     * receivers and updatePlayerUi compare it with that string, and it is saved across recreation.
     */
    private String statusText;

    /**
     * Looks the seek bar up again if onStop dropped it.
     */
    private void resetProgress()
    {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void setCurrentTimeText(String timeString)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTimeText(String timeString)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the title view cannot be found.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks the seek bar up afresh on each call. When the service is on this playlist, the bar is
     * enabled, sized to the track duration and set to the current position, followed by the total
     * time, the title and the progress loop. Otherwise every player-bar element is reset and the
     * title reads "no track".
     */
    private void updatePlayerUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // A title already set by a broadcast, such as stream text or an error, is
                    // kept. The service's text replaces only an unset or "no track" title, or any
                    // title when the view has not been looked up yet.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int position = audioService.getCurrentPosition();
                    String timeString;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);
                    // The duration is read again for the total-time text; -1 shows 0:00.
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        timeString = TimeFormatter.format(duration);
                    } else {
                        timeString = "0:00";
                    }
                    setTotalTimeText(timeString);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call. Only user drags move playback, and only
                // while this playlist is playing; the elapsed-time text follows the thumb in
                // either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String timeString = TimeFormatter.format(progress);
                            setCurrentTimeText(timeString);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // Seek bar is not appropriate unless the current track is the
                // current playlist.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                // The rows are redrawn so that no row keeps a stale playing marker.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False when either the service or the playlist is missing; otherwise Playlist.matches against
     * the service's current list decides.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts and appends the URI for remote
     * items. For example, title "A", artist "B" and year "2001" give "A (B, 2001)", while album
     * "C" alone gives "A (C)". Without a title, the URI alone is used. The result is formatted
     * into the listening_to string even when it is empty.
     */
    private String buildTrackDescription(AudioItem item)
    {
        String description = "";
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
                // A remote item gets its URI after a space; a local item keeps only the title
                // text.
                description = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Negative rows, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(final int rowIndex)
    {
        if (rowIndex < 0) {
            return;
        }
        playTrackAt(rowIndex);

        final String eventKey = getEventKey();
        final String eventName = getActivityTitleForAnalytics();
    }

    /**
     * Each entry stores the row index as its item id and the action as its group id, which
     * onContextItemSelected reads back. The track info entry appears only when the row's item
     * exists, and the ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int rowIndex)
    {
            if (playlist != null) {
                if (playlist.isValidIndex(rowIndex)) {
                    AudioItem selectedItem = playlist.getItem(rowIndex);
                    if (selectedItem != null) {
                        menu.setHeaderTitle(selectedItem.title);
                        menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, rowIndex, 0, R.string.audio_context_menu_track_info);
                    } else {
                        menu.setHeaderTitle(R.string.audio_context_menu_title);
                    }

                    if (ringtoneAllowed && hasPhoneRadio()) {
                        menu.add(CONTEXT_MENU_GROUP_RINGTONE, rowIndex, 0, R.string.audio_context_menu_ringtone);
                    }
                    if (notificationAllowed) {
                        menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, rowIndex, 0, R.string.audio_context_menu_notification_sound);
                    }
                    if (alarmAllowed) {
                        menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, rowIndex, 0, R.string.audio_context_menu_alarm_sound);
                    }
                    if (shareAllowed) {
                        menu.add(CONTEXT_MENU_GROUP_SHARE, rowIndex, 0, R.string.audio_context_menu_share);
                    }
                }
            }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * The steps run in a fixed order: views and buttons, then restored state, then the autoplay
     * flags from the intent, then the playlist load or build. The build may call refreshList,
     * which needs recyclerView and the autoplay flags already set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio71254_activity_title);

        // The stub is replaced by the music controls layout. setInflatedId(View.NO_ID) lets the
        // inflated view keep the id from its own layout, and a failed inflation hides the stub.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View containerView = musicControls.inflate();
            if (containerView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Initialize UI buttons for the music controls.
        if (playButton == null) {
            // Each player-bar button that is found gets this activity as its click listener, so
            // its taps reach onClick.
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Initialize UI controls for the track list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean hasSavedInstanceState = false;
        boolean gettingTrackInfo = false;
        // Restores the track info dialog state, the title text and the refresh flags written by
        // onSaveInstanceState; the keys must match the ones written there.
        if (savedInstanceState != null) {
            hasSavedInstanceState = true;

            // Check whether track info is being displayed.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastLoadedHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingInfoItem != null;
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

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The autoplay index is read only on a fresh launch, so recreation, for example after
            // rotation, does not start playback again.
            autoPlayTrack = hasSavedInstanceState ? -1 : intent.getIntExtra("AutoPlayTrack", -1);

            // Check whether this activity was launched from a notification tap.
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Starting from row 0 is pending only on a fresh launch that did not come from a
        // notification tap.
        autoPlayPending = (!hasSavedInstanceState && !fromNotification);

        // If the manager is not busy, expandable arrays lead to a load of the saved playlist file,
        // and plain arrays are turned into a playlist here and shown. If the manager is already
        // working, only the flags are set, and the spinner starts if it is expanding.
        if (!Audio71254_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio71254_track_types,
                    R.array.Audio71254_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Attempt to load the expanded playlist.
                // Reload the playlist only if the file is stale.
                long maxAge = (!showingTrackInfo) && (!gettingTrackInfo) ? MILLISECS_PER_DAY : 0;
                loadPlaylistWithMaxAge(maxAge);

            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio71254/playlist_496147_504518_71254";
                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this,
                        R.array.Audio71254_track_files,
                        R.array.Audio71254_track_titles,
                        R.array.Audio71254_track_descriptions,
                        R.array.Audio71254_track_types);

                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = this.getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio71254_track_types, R.array.Audio71254_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio71254_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        Display display;
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();
        if (display != null) {
            // The display's rotation is recorded when the activity is created.
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * -1 means no autoplay index. onCreate sets it from the launching intent, and refreshList or
     * onServiceConnected consume it.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    private int displayRotation = -1;

    /**
     * Dispatches on the view id. Play, pause and stop need the bound service, while previous and
     * next fall back to moving the selection in the local playlist.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) {
            return;
        }
        int controlId = view.getId();
        if (controlId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (controlId == R.id.play) {
            if (audioService != null) {
                // Play first hands this playlist to the service, then asks it to play the
                // playlist's current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                startService(intent);

                final String eventKey = getEventKey();
                final String eventName = getActivityTitleForAnalytics();
            }
        } else if (controlId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (controlId == R.id.prev) {
            // With the service on this playlist, previous and next are carried out by the service.
            // Otherwise only the local selection moves and the rows are redrawn, without starting
            // playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);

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
        } else if (controlId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
        } else if (controlId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
            // state.
            Playlist.ShuffleMode mode = getShuffleMode();
            String message = null;
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(mode, message);

        } else if (controlId == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
            // naming the new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    String message = getString(R.string.repeating_current_song);
                    setRepeatMode(mode, message);
                    break;

                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(mode, message);
                    break;

                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(mode, message);
                    break;
            }
        }
    }

    /**
     * handled becomes true for the entries acted on here; otherwise the superclass also receives
     * the item. The repeat entries need a playlist, while the shuffle entries act without one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.share:

                // Create the body of a "share" Intent.
                String description = "";
                // With a track loaded in the service, the text comes from its now-playing text,
                // skipping the "no track" string, plus the URI for remote items. Otherwise the
                // playlist's current row is described. An empty result falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            description = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    description = buildTrackDescription(currentItem);
                }
                if (description.length() == 0) {
                    String appName = AppInfo.getAppName(this, appNameResId);
                    description = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                handled = true;
                break;

            // The scroll position is saved first, because expanding rebuilds the list and
            // refreshList then restores the saved row.
            case R.id.refresh:

                    // Save current placement in the list, so it can be restored when done.
                    saveListState();

                    // Refresh the list objects.
                    expandPlaylist();

                final String eventKey = getEventKey();
                final String eventName = getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Share is pinned to the toolbar or removed. The refresh item is kept only when
        // needRefreshAction is set, and a spin requested before the menu existed starts now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * True when a spin was requested while no refresh menu item existed. onCreateOptionsMenu
     * starts the spin at that point, and the flag is saved across recreation.
     */
    private boolean refreshSpinning;

    private static final int MILLISECS_PER_SECOND = 1000;
    private static final int SECONDS_PER_MINUTE = 60;
    private static final int MINUTES_PER_HOUR = 60;
    private static final int HOURS_PER_DAY = 24;
    /**
     * The product 60 × 60 × 24 × 1000 = 86,400,000 is computed in int, which it fits, before being
     * widened to long.
     */
    private static final long MILLISECS_PER_DAY = SECONDS_PER_MINUTE * MINUTES_PER_HOUR * HOURS_PER_DAY * MILLISECS_PER_SECOND;
    private MenuItem refreshMenuItem;

    /**
     * Expands the refresh item's action view to show progress. Without a menu item, it only
     * records the request in refreshSpinning.
     */
    private void startRefreshing()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        refreshSpinning = (refreshMenuItem == null);
    }

    private void stopRefreshing()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    private boolean needRefreshAction;

    /**
     * Sets the local playlist's mode and reshuffles the list for SHUFFLE. The service's list is
     * reshuffled only when there is no local list or its order differs from the local one. The
     * mode is then stored, and a toast appears only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, final String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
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
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in accentColor and SHUFFLE tints it primaryColor, so the
     * active state stands out by color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode orderMode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (orderMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * The mode goes to the service, the local playlist, the indicator and the stored preference,
     * each only where present. The toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String message)
    {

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
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS end tinted primaryColor
     * and OFF ends tinted accentColor, since the final setColorFilter call decides the tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The checked entries of the shuffle and repeat submenus are set from the stored modes each
     * time the menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        final Playlist.ShuffleMode sortMode = getShuffleMode();
        int subMenuItemId = sortMode == Playlist.ShuffleMode.SEQUENTIAL ?
                R.id.shuffle_mode_off :
                R.id.shuffle_mode_on;
        MenuItem subMenuItem;
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                subMenuItem = subMenu.findItem(subMenuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
            case ONE_TRACK:
                subMenuItemId = R.id.repeat_mode_single;
                break;

            case ALL_TRACKS:
                subMenuItemId = R.id.repeat_mode_all;
                break;

            default:
                subMenuItemId = R.id.repeat_mode_off;
                break;
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                subMenuItem = subMenu.findItem(subMenuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets the local current index first, then fetches the row's item from the adapter. Nothing
     * plays when there is no adapter, no item or no service. Otherwise the playlist is handed to
     * the service and a play intent for the row is sent.
     */
    private void playTrackAt(int trackIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter == null ? null : (AudioItem) adapter.getItem(trackIndex);
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Bind to the audioService in order to update the indicator immediately.
            trackTitleView = null;
            // trackTitleView was nulled so the next title update looks it up again. If the service
            // is not bound yet, the same play intent is used to bind, and the player-bar refresh
            // then happens in onServiceConnected.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * The list position is saved on each pause so restoreListPosition can return to it later.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        // Save the current position of the list.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Applies only to expandable playlists. After an EXPANDED status the arrays are expanded
     * again; after a SAVED status the saved file is reloaded with a one-day maximum age. Other
     * statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            // Reload the banner ad on return.
            AdHelper.reset();

            PlaylistStatus status = Audio71254_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // If playlist is more than a day old, reload it.
                long maxAge = MILLISECS_PER_DAY;
                loadPlaylistWithMaxAge(maxAge);
            }
        }
    }

    /**
     * Writes the keys that onCreate reads back. The dialog's scroll offset is taken from the live
     * scroll view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastLoadedHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * The player type is read from the preferences. A bind with the START action is requested only
     * when the activity is neither bound nor waiting on an earlier request. After the receivers
     * are registered, the player bar shows "no track" until the service is bound and on this
     * playlist.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;

            Intent playerIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71254.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71254.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71254.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71254.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlayerUi();
    }

    /**
     * The playlist is saved when it is expandable and the manager is not already saving. The cache
     * sync task is cancelled, the service unbound, the receivers removed, the cached views dropped
     * and the spinner stopped. Resetting serviceStarted after an unbind lets onStart bind again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio71254_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }

    @Override
    public void onDestroy()
    {
        // A running metadata task is cancelled before the activity goes away; the blink timer is
        // stopped and the service reference dropped.
        if (infoLoader != null) {
            infoLoader.cancel(true);
            infoLoader = null;
        }
        pendingInfoItem = null;
        stopTitleBlink();
        audioService = null;
        super.onDestroy();
    }

    private CacheSyncTask cacheSyncTask;
    /**
     * Set by cacheConnection. The context menu calls it directly when it is set, and otherwise
     * starts AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioService audioService;

    // Checks whether the cached file with the given name still exists.
    private boolean isCachedFileAvailable(String fileName)
    {
        // False when there is no cache service or the name is null or empty; otherwise it checks
        // for the file at the path the cache service gives for that name.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * State of the track info dialog, saved and restored across recreation. lastLoadedHtml is
     * compared with a stream URI by isNewHtml and is volatile, so a value written on any thread is
     * visible to the UI thread.
     */
    boolean showingTrackInfo;
    volatile String lastLoadedHtml;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoYear;
    /**
     * The running metadata task, kept so that the progress dialog's cancel and onDestroy can
     * cancel it.
     */
    TrackInfoTask infoLoader;
    AudioItem pendingInfoItem;

    /**
     * Dialog ids for showDialog. The context-menu group ids name the action that each entry's
     * group encodes.
     */
    private static final int DIALOG_ID_VIEW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_PLAY_TRACK_FROM_CACHED_FILE = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_TRACK_TO_CACHE = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_GROUP_START_TRACK_FROM_BEGINNING = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_GROUP_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_GROUP_RESTART_TRACK = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_TRACK_FROM_CACHE = 19;
    /**
     * Overwritten from the preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * With managed dialogs this runs on every showDialog for an id, so each showing of the
     * progress dialog starts a new loader. Live streams fetch server metadata only for a URI
     * different from lastLoadedHtml, while other items read their tags from an asset or a file.
     * Without a pending item, the progress dialog is removed again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem selectedItem = pendingInfoItem;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        if (isNewHtml(selectedItem.uri)) {
                            pendingInfoItem = selectedItem;
                            StreamInfoTask loader = new StreamInfoTask(new Audio71254MetadataListener(this, selectedItem));
                            infoLoader = loader;
                            loader.execute(new String[]{selectedItem.uri});
                        } else {
                            showTrackInfo(selectedItem, TrackMetadata.empty());
                        }
                    } else {
                        pendingInfoItem = selectedItem;
                        TrackInfoCallback onCompleted = new Audio71254TrackInfoLoadedCallback(this, selectedItem);
                        if (selectedItem.isAsset()) {
                            AssetMetadataTask loader = new AssetMetadataTask(onCompleted);
                            infoLoader = loader;
                            try {
                                String fileName = selectedItem.uri;

                                // Insert the playlist's folder into the asset path if necessary.
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder when one is set;
                                // for example, folder "audio" and URI "a.mp3" open "audio/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                loader.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoLoader = null;
                                pendingInfoItem = null;
                                // An asset that cannot be opened still shows the info dialog, with
                                // empty metadata. The call is posted, so it runs after this
                                // prepare step returns.
                                if (handler != null) {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(selectedItem, TrackMetadata.empty());
                                        }});
                                }
                            }
                        } else {
                            FileMetadataTask loader = new FileMetadataTask(onCompleted);
                            infoLoader = loader;
                            loader.execute(new String[]{selectedItem.uri});
                        }
                    }
                } else {
                    // The removal is posted rather than done inside onPrepareDialog.
                    if (handler != null) {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;

            // Each optional section hides its heading, divider and text when its value is null or
            // empty, so the dialog shows only the fields that are known. The title falls back to a
            // "no title" string.
            case DIALOG_ID_VIEW_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {

                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView item = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (item != null) {
                            item.setText(trackInfoArtist);
                            item.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (item != null) {
                            item.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    item = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (item != null) {
                            item.setText(trackInfoAlbum);
                            item.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (item != null) {
                            item.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    item = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (item != null) {
                            item.setText(trackInfoYear);
                            item.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (item != null) {
                            item.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    item = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (item != null) {
                            item.setText(trackInfoShoutcast);
                            item.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (item != null) {
                            item.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    item = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (item != null) {
                            item.setText(trackInfoDescription);
                            item.setVisibility(View.VISIBLE);

                            // The scroll offset is applied in a posted Runnable, after layout, so
                            // the saved trackInfoScrollY fits the filled-in view.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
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
                        if (item != null) {
                            item.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    // Fills the track info fields from the item and, for streams, from the server metadata.
    private void setTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        String shoutcast;
        // With real metadata, the stream title is added under the item title after a blank line,
        // and a status block lists the online state, listeners, peak, maximum and bitrate. Without
        // metadata only the item title is used. Artist, album and year are cleared in both cases.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getStreamTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getStreamTitle()
                    : item.title;
            // online is numeric, and any non-zero value reads as online.
            shoutcast = new StringBuilder()
                    .append(getString(metadata.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            metadata.bitrate)).toString();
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
     * May be called from a task callback. The UI work is posted to the main thread, where the
     * progress dialog is removed, the fields are filled, the scroll is reset to the top and the
     * info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata trackInfo)
    {
        infoLoader = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_VIEW_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null value that differs from lastLoadedHtml. null gives false, so a stream
     * without a URI does not trigger a fetch.
     */
    private boolean isNewHtml(final String html)
    {
        boolean isNew = false;
        if (html != null) {
            isNew = !html.equals(lastLoadedHtml);
        }
        return isNew;
    }

    /**
     * Managed dialogs are created once per id until removeDialog is called. The info dialog's view
     * is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected android.app.Dialog onCreateDialog(int id)
    {
        android.app.Dialog dialog = null;
        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog infoDialog = new ProgressDialog(this);
                dialog = infoDialog;
                String message = getString(R.string.getting_track_info);
                infoDialog.setMessage(message);
                infoDialog.setIndeterminate(true);
                infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Acts only when a loader is running; otherwise the dialog is just
                        // cancelled.
                        if (infoLoader != null) {
                            infoLoader.cancel(true);
                            infoLoader = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            case DIALOG_ID_VIEW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                // Both OK and cancel mark the dialog as closed, so it is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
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

    private View trackInfoView;

    /**
     * Off the main thread, reconciles the cache service's records with the playlist and the
     * service's playback state, and reports whether anything changed so onPostExecute can redraw.
     * activity must be set before the task is executed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist, cache service and audio service the task reads.
         */
        Audio71254 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                // Whatever the variable names say, the first flag comes from
                // CacheSettings.isCacheEnabled and decides whether cached files count as present.
                // The second comes from isAutoDownloadEnabled and decides whether queued downloads
                // start.
                boolean unmeteredConnection = CacheSettings.isCacheEnabled();
                boolean connected = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean thisPlaylistIsPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is playing, a placeholder from AudioItem.empty is used
                    // as the comparison item instead of the service's current one.
                    AudioItem currentItem = thisPlaylistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean currentlyPlaying = item.isSameAs(currentItem);
                            if (activity.cacheService.contains(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                // A record flagged as downloaded loses the flag when its file is
                                // gone or the first flag is off. A record in DOWNLOADED state
                                // without the flag gets the flag when its file exists, and
                                // otherwise falls back to NONE.
                                if (cacheItem.downloaded) {
                                    // Reset keep-on-download if the cached file is gone.
                                    if (!(unmeteredConnection && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (unmeteredConnection && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(key, true);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued remote, non-live tracks start downloading when the second
                                // flag is on.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadSimple(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!thisPlaylistIsPlaying || !currentlyPlaying)) {
                                    // A record still marked playing or streaming is set to STOPPED
                                    // unless it is the current item of this playlist while that
                                    // playlist is playing.
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (thisPlaylistIsPlaying && currentlyPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState state = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                    activity.cacheService.setStatus(key, state);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No media player service.
                    int trackCount = activity.playlist.size();
                    // Without the service, only the downloaded flag and the DOWNLOADED state are
                    // reconciled, and rows with other states are skipped by continue.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.contains(key)) {
                                CacheItem model = activity.cacheService.getItem(key);
                                if (model.downloaded) {
                                    // Check if media file is still cached.
                                    if (unmeteredConnection && activity.isCachedFileAvailable(model.fileName)) {
                                        continue;
                                    }
                                    // If media file has been deleted, mark it as no-longer-downloaded.
                                    activity.cacheService.setDownloaded(key, false);
                                } else {
                                    if (model.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (unmeteredConnection && activity.isCachedFileAvailable(model.fileName)) {
                                        activity.cacheService.setDownloaded(key, true);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The boolean is boxed to a Boolean for onPostExecute.
            return changed;
        }
        @Override
        protected void onPostExecute(Object result)
        {
            // Redraws all rows when something changed and the task was not cancelled.
            Boolean refreshList = (Boolean) result;
            if (!isCancelled() && refreshList) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }
}

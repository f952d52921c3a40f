/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, skip, shuffle and repeat commands to a bound AudioService as intents
 * passed to startService. The bound-service callbacks, three local broadcast receivers and a
 * one-second progress runnable keep the seek bar, time labels, title and play/pause buttons in
 * step with the service, but only while isPlayingThisPlaylist reports that the service holds a
 * matching playlist. onStart binds and registers, and onStop unbinds and unregisters, so
 * audioService, serviceBound and the receivers are meaningful between those two calls.
 * Context-menu actions set a track as a system sound, share it, show track details in managed
 * dialogs fed by background metadata tasks, or drive AudioCacheService downloads. Repeat and
 * shuffle choices are persisted in a named SharedPreferences file and applied to both the
 * activity's playlist and the service's playlist.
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

public class Audio71238 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether a parent is
     * reachable under the "material" key.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    /**
     * Builds the event name at call time: "Audio".toLowerCase() + "_event" yields "audio_event".
     */
    private static String getEventAction() { return "Audio".toLowerCase() + "_event"; }
    /**
     * setTrackAsSound checks this first and refuses to set any sound while external storage is not
     * in the MEDIA_MOUNTED state.
     */
    private static boolean isExternalStorageMounted() { return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()); }

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private View trackInfoView;
    /**
     * onStop cancels this background reconciliation task and clears the field, so no task outlives
     * the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    private int toolbarColor;

    /**
     * Vertical scroll offset of the track-info dialog's ScrollView. onSaveInstanceState captures
     * it while the dialog is showing, and onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by showTrackInfo, rendered section by section in
     * onPrepareDialog for dialog 2, and saved and restored through the instance-state Bundle so
     * the dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is set before showDialog(3), cleared when
     * showTrackInfo runs or the progress dialog is cancelled, and saved as "GettingTrackInfo" so
     * onCreate knows a fetch was under way.
     */
    AudioItem pendingItem;

    /**
     * Running metadata task for the progress dialog. The dialog's cancel listener and onDestroy
     * call cancel(true) on it and drop the reference.
     */
    TrackInfoTask currentTask;
    /**
     * isNewHtml compares a stream URI with this value, and a live stream whose URI equals it is
     * shown with empty metadata instead of being fetched. It is persisted under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from Playlist.isExpandable, meaning it is loaded and saved
     * through Audio71238_PlaylistManager. onRestart then reloads it and onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from the notification. Whichever of refreshList or
     * onServiceConnected first sees both a playlist and a service consumes it, so track 0
     * autoplays at most once.
     */
    private boolean autoPlayPending;
    /**
     * Set to true while the activity hands over a non-configuration instance and set back to false
     * in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh spinner made before the options menu existed.
     * onCreateOptionsMenu honours it once refreshMenuItem is found.
     */
    private boolean startProgressPending;
    /**
     * When false, onCreateOptionsMenu removes the refresh item. It is set for expandable playlists
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be visible. onPrepareDialog fills the dialog only
     * when it is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private CacheSession cacheRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private String statusText;

    /**
     * A value of -1 means the app-name resource is not resolved yet. onCreate fills it from
     * AppInfo, and share text falls back to that name.
     */
    int defaultTitleIndex = -1;
    /**
     * The pending sound request (1 ringtone, 2 notification, 3 alarm) and its track position
     * survive the permission and system-settings round trips. A value of -1 in either means
     * nothing is pending, and onActivityResult resumes only when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * onStart reassigns this from PodcastPreferences each time the screen becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * showToast reuses this single Toast and replaces its text, so quick toggles of shuffle or
     * repeat update one message instead of queueing several.
     */
    private Toast toast = null;
    /**
     * defaultColor tints the active controls and labels, and iconTintColor tints the shuffle and
     * repeat indicators in their inactive state. applyThemeColors recomputes both, and the initial
     * value stays in use only until then.
     */
    private int defaultColor = 0xdfffffff;
    private int iconTintColor = defaultColor;

    /**
     * serviceBound is set in onServiceConnected. serviceBinding is set before bindService so that
     * onStart does not issue a second bind while one is in flight. onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;

    private AudioService audioService;

    private boolean serviceBinding = false;

    private boolean cacheServiceBound;
    /**
     * Filled by cacheConnection. When it is null, the cache actions fall back to explicit intents
     * addressed to AudioCacheService.
     */
    private AudioCacheService audioCacheService;

    /**
     * These flags gate the ringtone, notification, alarm and share entries in the item context
     * menu and in onContextItemSelected. showShareAction controls the share item in the options
     * menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * The blink runnable flips this flag on every tick to alternate the current-time label between
     * visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed, so it posts to the main looper. showTrackInfo and
     * the metadata fallbacks use it to run dialog work on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * onCreate records the display rotation here.
     */
    private int lastRotation = -1;

    /**
     * Index of the track requested through the "AutoPlayTrack" extra, or -1 for none. It is read
     * only on a fresh launch and takes precedence over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callback for AudioService. On connection it reconciles the service's playlist with
     * the activity's playlist and performs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // The service instance is taken from the binder's serviceRef. The null checks that
            // follow cover a null result from get().
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Draws the seek bar, times and buttons from the service's current state before any
            // playlist reconciliation.
            refreshPlaybackUi();

            // If the service is already paused on this playlist, the current-time label starts
            // blinking so the paused state shows as soon as the screen connects.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives the activity's list at
                // index 0 with auto-start off, so the hand-over itself starts no playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.matches(servicePlaylist)) {

                    // Adopt the service's copy of the same playlist and refresh the list with it.
                    playlist = servicePlaylist;
                    // Resets the start index and disables auto-start so adopting the shared list
                    // does not trigger playback.
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // Autoplay is allowed only if the service is stopped, or paused on a different
                // list. For example, a service paused on this same list gives false, so the user's
                // paused session is left alone.
                boolean canAutoPlay = audioService.isStopped() ||
                    (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // Both autoplay flags are cleared whether or not playback starts, so reconnecting
                // later never replays the launch request.
                if (autoPlayTrack >= 0) {
                    // Play the requested item
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    // Play the first item.
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            // The indicators are drawn from the persisted modes once the service is available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared. audioService keeps its last reference until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Binding callback for AudioCacheService, which handles downloads, cached-file lookups and
     * per-item cache state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Calls load on the shared "audio_cache.dat" file first and then mergeAndDelete on
            // this screen's "Audio71238_cache.dat", in that order.
            audioCacheService.load("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio71238_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The cache session is dropped with the connection so no request refers to a vanished
            // service.
            cacheRequest = null;
        }
    };

    /**
     * Each tick toggles the current-time label. Starting with blinkVisible false, the first tick
     * hides it and the second shows it again. stopBlinking stops the timer and leaves the label
     * visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once per second. It reposts itself only while the service is playing, so
     * the loop ends on pause or stop, or once onStop nulls seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {

            if (audioService == null || seekBar == null) {
                return;
            }

            int position = audioService.getCurrentPosition();
            // The service reports -1 when it has no position. In that case the bar gets that raw
            // value and the label is reset to "0:00" instead of being formatted.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Plays the tapped row. Negative positions, such as the -1 RecyclerView gives for a detached
     * row, are ignored.
     */
    @Override
    public final void onItemClick(int position) {

        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry carries the row position as its item id
     * and the action as its group id, and onContextItemSelected dispatches on that pair.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // The track-info entry (group 6) is added only when the item exists. Otherwise the
            // header falls back to a generic title.
            menu.add(0x6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on a device whose telephony service reports a phone
        // type, because setTrackAsSound refuses ringtones without one.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(0x1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationSoundEnabled) {
            menu.add(0x2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmSoundEnabled) {
            menu.add(0x3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(0x4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Overridden with no body and no super call, so the base class's leave-hint handling does not
     * run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Ticks the submenu entries that match the current modes each time the menu opens, so the
     * checks follow toggles made with the on-screen indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // Any shuffle mode other than SEQUENTIAL ticks the "on" entry.
                MenuItem subitem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int requestedId = R.id.repeat_mode_off;
                // Maps the mode to a menu id. For example, ONE_TRACK selects repeat_mode_single,
                // and OFF or any other value keeps the repeat_mode_off default.
                switch (repeatMode) {
                    case ONE_TRACK: requestedId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: requestedId = R.id.repeat_mode_all; break;
                    default: break;
                }
                MenuItem subitem = submenu.findItem(requestedId);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the control-bar buttons. Play, pause and stop are sent to the service as intents;
     * previous and next fall back to moving only the local cursor when the service is on another
     * list.
     */
    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the activity's list to the service and asks it to start at the list's
                // current index, or at 0 when there is no list. Player type 0 is sent with it.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventAction();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // While the service plays this list, the service performs the skip. Otherwise only the
            // local current index moves and the rows redraw; no audio starts.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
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
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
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
        else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast that
            // names the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast at each
            // step.
            switch (getRepeatMode()) {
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
     * Dispatches context-menu choices. The item id is the row position and the group id is the
     * action. Groups 1–4 and 6 are added by onCreateItemContextMenu; groups 11–19 are cache and
     * playback actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();
        // As an int, 0xFFFFFFFF is -1, the id of an item without a row position. Such items go to
        // the base class.
        if (position == 0xFFFFFFFF) {
            return super.onContextItemSelected(item);
        }

        // Handlers that need a service command store it in intent, which is started once after the
        // switch. reportEvent marks the actions that start playback.
        Intent intent = null;
        boolean reportEvent = false;

        switch (item.getGroupId()) {
            case 1:
                // For a system-sound choice, the flow first makes sure the app can write system
                // settings, then handles storage permission in requestSoundSetting. Without
                // settings access, requestWriteSettings detours through the system settings screen
                // and onActivityResult resumes afterwards.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSoundSetting(1, position);
                    }
                    else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestSoundSetting(2, position);
                    }
                    else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestSoundSetting(3, position);
                    }
                    else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    int errorId = 0;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = describeTrack(audioItem);
                            // If describeTrack produced empty text, the share text names the app
                            // instead, resolved from defaultTitleIndex.
                            if (text.length() == 0) {
                                String name = AppInfo.getAppName(this, defaultTitleIndex);
                                text = getString(R.string.listening_to, name);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            errorId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else {
                        errorId = R.string.error_no_playlist;
                    }
                    if (errorId != 0) {
                        Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Stores the item for the progress dialog. showDialog(3) triggers
                        // onPrepareDialog, which starts the metadata fetch.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(position);
                    // Download-and-play accepts only remote items that are not live streams, since
                    // a live stream has no finite file to cache.
                    if (audioItem == null || !audioItem.isRemote() || audioItem.type.isLiveStream()) {
                        break;
                    }

                    // Each PendingIntent gets its own request code from IdGenerator.
                    // PendingIntents that differ only in extras and share a request code would be
                    // treated as the same intent, so two downloads could otherwise overwrite each
                    // other's play request.
                    int requestId = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;

                    Intent playIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null,
                        this, AudioService.class);

                    playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", currentPlaylist.id);
                    }

                    playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio71238_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
                    }

                    // A PendingIntent that loads this screen's saved playlist file travels inside
                    // the play intent under PLAYLIST_LOAD_INTENT, together with the manager prefix
                    // and playlist id.
                    Intent loadIntent = Audio71238_PlaylistManager.createLoadIntent(this, "Audio71238_playlist.json");
                    PendingIntent loadPending = PendingIntent.getService(this, IdGenerator.next(), loadIntent,
                        0);
                    playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT", loadPending);

                    PendingIntent playPending = PendingIntent.getService(this, requestId, playIntent, 0);
                    if (playPending != null) {
                        // With the cache service bound, the download is requested directly and
                        // carries the play PendingIntent. Otherwise an explicit DOWNLOAD intent
                        // carries the same URI, autoplay flag and PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, playPending);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", playPending);
                            startService(downloadIntent);
                        }
                        reportEvent = true;
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                            .show();
                    }

                }
                break;
            case 12:
                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(position);
                    // Download-only has the same remote and non-live requirement. When the cache
                    // service is unbound, the DOWNLOAD intent is left in intent and started after
                    // the switch.
                    if (audioItem == null || !audioItem.isRemote() || audioItem.type.isLiveStream()) {
                        break;
                    }

                    if (audioCacheService != null) {
                        audioCacheService.downloadSimple(audioItem.uri);
                    }
                    else {
                        intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                    }
                }
                break;
            case 13:
                // Cancelling a download needs the bound cache service. Without it the choice does
                // nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            // Groups 14 and 15 both simply play the row.
            case 15:
                playTrackAt(position);
                reportEvent = true;
                break;
            case 16:
                if (audioService != null) {
                    // Pause acts only when the row is the current track of a service playlist that
                    // matches this list. Choosing it on any other row sends nothing.
                    if (playlist != null && playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    }
                }
                break;
            case 17:
                if (audioService != null) {
                    if (playlist != null && playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    }
                }
                break;
            // Restart from the beginning. For the current track of this list, the service seeks to
            // 0 and the stored progress is zeroed. For any other row, only the cache's stored
            // progress is zeroed. The rows redraw only if something was reset.
            case 18:
                if (audioService != null) {
                    boolean handled = false;
                    if (playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(position), 0);
                            }
                            handled = true;
                        }
                        else if (audioCacheService != null) {
                            handled = true;
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletes the cached file for the row, calling the service directly when
                        // bound and otherwise sending a DELETE intent after the switch.
                        if (audioCacheService == null) {
                            intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                        }
                        else {
                            audioCacheService.delete(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        if (intent != null) {
            startService(intent);
        }

        if (reportEvent) {
            getEventAction();
            getActivityTitleForAnalytics();
        }

        // Every handled group returns true, including cases whose preconditions failed and did
        // nothing.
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {return getString(R.string.Audio71238_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    /**
     * Receives colours picked from the toolbar image. A color of -1 means none was found, and the
     * controls bar then keeps its background.
     */
    @Override
    protected void onToolbarSwatchReady(final int color, final int vibrantColor) {

        // Align the controls color with the toolbar.
        if(color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // vibrantColor may be -1, in which case applyThemeColors falls back to the toolbar theme's
        // primary colour.
        applyThemeColors(vibrantColor);
    }

    /**
     * Builds a share line from an item's fields and wraps it in the listening_to format string.
     * For example, title "T", artist "A" and year "Y" with no album gives "T (A, Y)", and a remote
     * item then gets " " plus its URI appended.
     */
    private String describeTrack(AudioItem audioItem) {

        String result = "";
        if (audioItem != null) {
            String title = audioItem.title;
            // An item without a title is described by its URI alone, and the album, artist and
            // year are ignored. With no URI either, an empty string is wrapped.
            if (title == null || title.length() <= 0) {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    result = audioItem.uri;
                }
            }
            else {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                result = title;
                // The parentheses appear only if at least one of album, artist or year is
                // non-empty, and the fields are joined with ", " in that fixed order.
                if (hasAlbum || hasArtist || hasYear) {
                    result += " (";
                    if (hasAlbum) {
                        result += album;
                        if (hasArtist) {
                            result += ", " + artist;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        result += artist;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                }

                if (audioItem.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * statusText records the displayed title so it can be saved and restored, and other code
     * compares it with the no-track placeholder. The view is looked up lazily because onStop and
     * playTrackAt null trackTitleView.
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
     * Finds the view on first use and tolerates layouts that lack it.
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

    // Request codes: 1 = ringtone, 2 = notification sound, 3 = alarm sound.
    private void requestSoundSetting(int requestCode, int position) {

        // The request is recorded before any asynchronous step, so a permission callback or a
        // settings-screen return can resume the same sound type and row.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        // Storage permission is requested with the sound code (1–3) as the request code, so
        // onRequestPermissionsResult can map the answer back to a sound type. When the system asks
        // for a rationale, a confirm dialog comes first.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialogInterface, final int i) {
                            switch (i) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio71238.this,
                                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                // Any button other than OK discards the pending request so a later
                                // result cannot act on it.
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    return;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dialogInterface) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else {
                ActivityCompat.requestPermissions(this,
                    new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
        else {
            // With permission already granted, the code maps straight to a RingtoneManager type (1
            // ringtone, 2 notification, 3 alarm) and the pending state is cleared at once.
            switch(requestCode) {
                case 1:
                    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user to allow this app to modify system settings, which is needed to change system
     * sounds. On OK it opens the system page with request code 50, which onActivityResult matches.
     */
    private void requestWriteSettings(int requestCode, int position) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialogInterface, final int i) {
                    switch (i) {
                        case DialogInterface.BUTTON_POSITIVE:

                            // If the user agrees, send the user to the settings page.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI scopes the settings page to this application.
                            intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            return;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialogInterface) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Finishes a storage-permission request by applying the pending track to the sound type chosen
     * by the request code. An empty grantResults array means the request was cancelled and nothing
     * is set.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Uses pendingTrackIndex from requestSoundSetting, because the permission
                    // callback itself carries no row position.
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Pending state is cleared after every outcome, including request codes passed to the base
        // class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks apply in order: mounted storage, a playlist, a valid item, not a live stream, and for
     * ringtones a phone-capable device. Only when all pass does SetRingtoneService receive the
     * item, the playlist folder and the sound type.
     */
    private void setTrackAsSound(int position, int soundType) {

        if (!isExternalStorageMounted()) {
            // soundTypeName throws for unknown types, but every call here passes one of the three
            // RingtoneManager constants.
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
            return;
        }
        else if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else if (audioItem.type.isLiveStream()) {
                Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            }
            else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Return from the write-settings screen. Permission is re-checked because the user may leave
     * without granting it. If granted, the stored request restarts at the storage-permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSoundSetting(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The base class still sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position and runs any pending autoplay.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio71238));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Mirrors the autoplay block in onServiceConnected. Autoplay needs both a playlist and a
        // service, and whichever arrives second triggers it.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.matches(servicePlaylist);
                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist. A paused session of this same list is not restarted. The autoplay
                // flags are cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.matches(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Scrolls to the row saved under "listIndex" in this activity's private preferences, or to row
     * 0 when nothing has been saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, the playlist's playback state and its current index. When
     * no row is fully visible, findFirstCompletelyVisibleItemPosition gives -1 and 0 is stored
     * instead.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets the local cursor first, then asks the service to play that index of the activity's
     * list. Without a service or an adapter item, only the cursor moves.
     */
    private void playTrackAt(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter, so a position outside its range yields no item and no
        // playback.
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", position);
            startService(intent);

            // Force refreshing of the title.
            trackTitleView = null;

            // The play intent also serves as the bind intent. When not bound, onServiceConnected
            // performs the UI refresh later; when bound, it happens now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio71238_activity_title);

        // Inflates the control bar into the stub. With NO_ID the inflated root keeps the id from
        // its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The control buttons route to onClick. Each lookup tolerates a layout that lacks the
        // button.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, because the view is used without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleIndex == -1) {
            defaultTitleIndex = AppInfo.getAppNameResId(this);
        }

        // Track info is being restored if the saved flag was set or a fetch was pending. In that
        // case the later playlist load passes a maximum age of 0 instead of 86400000 ms (24
        // hours).
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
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
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The "AutoPlayTrack" extra is honoured only on a fresh launch. After recreation
            // autoPlayTrack stays -1, so a rotation does not replay a track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else {
            fromNotification = false;
        }
        // A launch from the notification, or any recreation, does not autoplay the first track.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the playlist manager is idle, an expandable list is loaded asynchronously and arrives
        // through PlaylistManagerReceiver. A fixed list is built synchronously from the resource
        // arrays and shown immediately.
        if (!Audio71238_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio71238_track_types,
                R.array.Audio71238_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // The synchronous path builds the list from the files, titles, descriptions and
                // track-types arrays, with this screen's playlist id and the persisted modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio71238/playlist_496147_504518_71238";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                    R.array.Audio71238_track_files,
                    R.array.Audio71238_track_titles,
                    R.array.Audio71238_track_descriptions,
                    R.array.Audio71238_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else {
            // The manager is already busy, so this screen only recomputes the expandable flag on a
            // fresh start and shows the spinner if an expansion is running.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio71238_track_types, R.array.Audio71238_track_files);
            }
            if (Audio71238_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 takes the colours from the toolbar theme until a palette swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * Unbinding and receiver cleanup already happen in onStop. This cancels the metadata task,
     * stops blinking and drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        stopBlinking();
        audioService = null;
        super.onDestroy();
    }

    /**
     * color -1 takes the primary colour of the toolbar theme. Without a toolbar theme,
     * defaultColor keeps its previous value. iconTintColor is the theme's inactive variant of
     * defaultColor.
     */
    private void applyThemeColors(int color) {

        if (color == -1) {

            // Take the color from the toolbar theme.
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                defaultColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        }
        else {
            defaultColor = color;
        }
        iconTintColor = defaultColor;

        // If toolbar has tint specified, use it for icons.
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            iconTintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), defaultColor);
        }

        // Play, pause, previous, next and the time and title text use defaultColor. The shuffle
        // and repeat indicators start with iconTintColor, their inactive tint.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(defaultColor);
        }
    }

    /**
     * The share item is kept as an always-visible action, and the refresh item is removed unless
     * this playlist can be refreshed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is started now that refreshMenuItem is
            // known.
            if (startProgressPending) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the content ad again when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * result false lets the base class handle the item as well. Refresh saves the scroll row
     * before expanding so the list can return to it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                // Repeat choices from the menu need a playlist. Without one the item is passed to
                // the base class.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    result = false;
                }
                break;
            case R.id.share:
                String text = "";
                // The share text prefers the service's now-playing text, skipping the no-track
                // placeholder, and appends the URI of a remote item. Without a service track it
                // describes the list's current item, and the app name is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, name);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    String name = AppInfo.getAppName(this, defaultTitleIndex);
                    text = getString(R.string.listening_to, name);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            // Shuffle choices set the mode without a toast and return false, so the base class
            // also receives the item.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                result = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                result = false;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
                }
                break;
            default:
                result = false;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the visible row and playback position whenever the screen loses the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingConfig = false;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant. Back
     * or an outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    @Override
    protected void setContentView() {
       setContentView(R.layout.audio_main);
    }

    /**
     * Managed dialogs: id 2 is track info and id 3 is the fetch progress. Each is created once
     * until removeDialog, and onPrepareDialog refreshes it on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog theDialog;

        switch (id) {
            case 2:

                // The inflated view is kept so that onPrepareDialog and onSaveInstanceState can
                // reach its fields and scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                theDialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialogInterface, final int i) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes dialog 3, so the next
                // showDialog(3) builds a fresh dialog and starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                theDialog = (Dialog) progressDialog;
                break;
            default:
                theDialog = super.onCreateDialog(id);
                break;
        }

        return theDialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        // Dialog 2 shows each metadata section (artist, album, year, stream stats, description)
        // with its heading and divider only when its text is non-empty, and hides all three
        // otherwise.
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View titleView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (titleView != null) titleView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (titleView != null) titleView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    titleView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (titleView != null) titleView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (titleView != null) titleView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    titleView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (titleView != null) titleView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (titleView != null) titleView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    titleView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (titleView != null) titleView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (titleView != null) titleView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    titleView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (titleView != null) titleView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the
                                // description's height is known. An immediate scrollTo could not
                                // reach the saved offset.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (titleView != null) titleView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // Dialog 3 starts a fetch every time it is prepared. A live stream gets a
                // StreamInfoTask, an asset is opened through AssetManager, and any other item goes
                // to FileMetadataTask.
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A stream URI equal to lastBadHtml is not fetched again. Its info is
                        // shown right away with empty metadata.
                        if (isNewHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            StreamInfoTask.TrackListener callback = new Audio71238TrackMetadataListener(this, audioItem);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            currentTask = task;
                            task.execute(new String[]{ audioItem.uri });
                        }
                        else {
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    }
                    else {
                        pendingItem = audioItem;
                        TrackInfoCallback callback = new Audio71238TrackInfoLoadListener(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            currentTask = task;
                            try {
                                String uri = audioItem.uri;
                                // Asset paths are prefixed with the playlist folder when it is
                                // non-empty. For example, folder "audio" and uri "1.mp3" open
                                // "audio/1.mp3".
                                String uriFolder = playlist != null ? playlist.folder : null;
                                if (uriFolder != null && !"".equals(uriFolder)) {
                                    uri = uriFolder + "/" + uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                task.execute(new AssetFileDescriptor[]{ afd });
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Audio71238TrackInfoFallback(this, audioItem));
                                }
                            }
                        }
                        else {
                            FileMetadataTask task = new FileMetadataTask(callback);
                            currentTask = task;
                            task.execute(new String[]{ audioItem.uri });
                        }
                    }
                }
                else if (uiHandler != null) {
                    uiHandler.post(new TrackInfoErrorNotifier(this));
                }
                break;
            default:
                break;
        }
    }

    /**
     * A null URI counts as not new.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Completes a fetch. The callback may run off the UI thread, so the dialog swap is posted: the
     * progress dialog is removed and dialog 2 is shown with the fields below.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        currentTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // TrackMetadata.empty() is compared by identity. Real metadata puts the stream
                    // title under the item title after a blank line and builds a stats block of
                    // status, listeners, peak, maximum and bitrate.
                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                        String crlf = System.getProperty("line.separator");
                        String name = trackMetadata.getStreamTitle();
                        if (name.length() > 0) {
                            trackInfoTitle = audioItem.title + crlf + crlf + name;
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }
                        shoutcast = "";
                        shoutcast += getString(trackMetadata.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline);
                        shoutcast += crlf;
                        shoutcast += getString(R.string.metadata_current_listeners,
                            trackMetadata.currentListeners,
                            trackMetadata.uniqueListeners);
                        shoutcast += crlf;
                        shoutcast += getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners);
                        shoutcast += crlf;
                        shoutcast += getString(R.string.metadata_max_listeners, trackMetadata.maxListeners);
                        shoutcast += crlf;
                        shoutcast += getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so that values from an earlier item do
                    // not show in this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Reads the player type and binds to the service unless a bind is already done or in flight.
     * The START action is used as the bind intent.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null,
                this, AudioService.class);
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, so repeated onStart
        // calls never register twice. onStop unregisters them and clears the fields.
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71238.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71238.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71238.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71238.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71238.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Draws the controls immediately from the current state. If the service is not bound yet,
        // this shows the idle state.
        refreshPlaybackUi();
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
     * On return from the background, an expandable list is refreshed according to the manager's
     * saved status: EXPANDED re-expands it, and SAVED reloads the file with a maximum age of
     * 86400000 ms (24 hours).
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio71238_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog only while it is showing. Otherwise the key
     * is left out and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding it, then releases
     * the service and receivers. Nulling seekBar makes progressRunnable exit on its next tick.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio71238_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * If the menu has not been created yet, the request is remembered in startProgressPending for
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        }
        else {
            startProgressPending = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Repeat and shuffle modes live in this named preferences file, not in the activity-private
     * file used for the scroll row.
     */
    private SharedPreferences getPreferences3() {
        return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the activity's list, redraws the indicator and
     * persists the mode name. The toast appears only for non-empty text, so menu choices that pass
     * null stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getPreferences3();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shuffling reorders the activity's list immediately. Switching back to SEQUENTIAL changes
     * only the mode field and undoes no earlier reordering.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when hasSameOrder says it differs from the
            // activity's list, or there is no activity list. This avoids shuffling the shared list
            // twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getPreferences3();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The stored name is converted with valueOf, which throws IllegalArgumentException for a name
     * that is not a constant. With no stored value the result is OFF.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences preferences = getPreferences3();
        return preferences != null
            ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
            : null;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences preferences = getPreferences3();
        return preferences != null
            ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
            : null;
    }

    /**
     * The playlist and service fallbacks run only when loadRepeatPref returns null, that is when
     * no preferences object is available. Otherwise the stored value or OFF is used.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPref();
        if (repeatMode == null) {
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same precedence as getRepeatMode: the persisted value or SEQUENTIAL, then the playlist, then
     * the service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
        if (shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The single test the UI uses to decide whether service state belongs on this screen. Nearly
     * every service-driven update checks it first.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Resolves a cache file name to a path through the cache service and checks the disk.
     * CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
            && new File(audioCacheService.getFilePath(path)).exists();
    }

    // Hands the given playlist to the service, keeping the service's current track where it is the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service playlist, the new list is handed over as is. Otherwise, unless the
        // service list equals the activity's list, the hand-over is skipped when the lists do not
        // match, and the current track is carried over.
        if (audioService != null && newPlaylist != null) {
            Playlist lastServicePlaylist = audioService.getPlaylist();
            if (lastServicePlaylist != null) {
                Playlist.prepare();
                if (!lastServicePlaylist.isEqualTo(playlist)) {
                    if (!lastServicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int position = lastServicePlaylist.getCurrentIndex();
                    // If the service list's cursor is unset or points at a different item than the
                    // one playing, the playing item is searched in the new list, first as an item
                    // and then by URI. For example, a track at index 4 before a reorder and at 7
                    // after becomes index 7.
                    if (position == -1 || !AudioItem.areSame(lastServicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            position = newPlaylist.indexOf(audioItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The new list takes the service's playback state, so rows show playing or paused
                // correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Shows the pause button only while the service is playing this list, and the play button in
     * every other case. The two buttons are never visible together.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean showStop = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showStop) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showStop) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL resets the icon with the inactive tint. SHUFFLE keeps the current drawable and
     * switches it to the active defaultColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        ImageButton menuItem = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (menuItem != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    menuItem.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    menuItem.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    menuItem.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    menuItem.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    menuItem.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView menuItem = (ImageView)findViewById(R.id.indicator_repeat);
        if (menuItem != null) {
            // ONE_TRACK uses the repeat-one icon. ALL_TRACKS and OFF share the plain icon and
            // differ only in tint. In ALL_TRACKS the second setColorFilter replaces the first, so
            // the icon ends up tinted with defaultColor.
            switch (repeatMode) {
                case OFF:
                    menuItem.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    menuItem.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    menuItem.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    menuItem.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    menuItem.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    menuItem.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    menuItem.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    menuItem.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    menuItem.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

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
     * Before API 23 (M) there is no write-settings grant to check, so the answer is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE, for example
     * a Wi-Fi-only tablet, returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps the three RingtoneManager types to labels used in error toasts. Any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int soundType) {
        int labelId = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(labelId);
    }

    /**
     * Asks the playlist manager to read this screen's JSON file, passing the maximum acceptable
     * age in milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {

        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71238.PlaylistManager.action.LOAD", null,
            this, Audio71238_PlaylistManager.class);

        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71238_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist() {

        // The expansion runs in the manager service, and its result comes back as a
        // PLAYLIST_EXPANDED or ERROR broadcast.
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71238.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio71238_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio71238/playlist_496147_504518_71238";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The manager receives, through setLastPlaylist, a list built with this screen's id,
        // source, owner class and current modes before the EXPAND intent is sent.
        Audio71238_PlaylistManager.setLastPlaylist(expander.build());

        // Expand from the track resources and save the result afterwards.
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71238_track_files);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71238_track_titles);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71238_track_descriptions);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71238_track_types);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71238_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshProgress();
    }

    /**
     * Looks the seek bar up again each time because onStop nulls it. When the service is not on
     * this list, every control is reset to idle; otherwise they are filled from the service and
     * the progress loop starts if playing.
     */
    private void refreshPlaybackUi() {

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        } else if (audioService == null || !isPlayingThisPlaylist()) {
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
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The title is taken from the service only if no title is known yet or the placeholder
            // is showing, so an error message set earlier is not overwritten.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getCurrentPosition();
            String label = "0:00";
            // A position of -1 means none is known. The bar and label then show zero.
            if (position != -1) {
                seekBar.setProgress(position);
                label = TimeFormatter.format(position);
            }
            else {
                seekBar.setProgress(0);
                label = "0:00";
            }
            setCurrentTimeText(label);

            int duration = audioService.getDuration();
            setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
        else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek, and only while the service plays this list.
                // Programmatic setProgress calls arrive with fromUser false and are ignored.
                if (fromUser && audioService != null) {
                    if(isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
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
    }

    /**
     * The current list is handed to the manager through the static setLastPlaylist before the SAVE
     * intent, which names the file to write.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71238.PlaylistManager.action.SAVE", null,
            this, Audio71238_PlaylistManager.class);

        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71238_playlist.json");
        Audio71238_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * The label is forced visible after stopping, because the timer may have stopped while it was
     * hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the service's local broadcasts. Every action is ignored unless the service is
     * playing this list, so another screen's playback never updates these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {

                String stateText = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                // valueOf needs a state name that matches a PlaybackState constant. A null or
                // unknown extra throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;
                    // Paused shows the play button and starts blinking the time. Playing does a
                    // full refresh, which also restarts the progress loop.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Preparing:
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
                    // Stopped resets the bar and time and blanks the title, unless the title
                    // already shows the no-track placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so their playing and paused markers follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text shows the placeholder. While stopped, a real title is
                // replaced with blank text, which matches the Stopped branch above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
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

            if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            else if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Receives playlist-manager results. Loaded or expanded lists replace the activity's list,
     * NOT_LOADED falls back to expansion, and an expansion error ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.pridetia.quranaudiolengkap30juz.Audio71238.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the list is replaced, so it compares the service with the old
                // list. A service with no playlist counts as the same.
                boolean isSamePlaylistInService = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist lastPlaylist = Audio71238_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    // The manager's list becomes current and gets the persisted modes before it is
                    // synced, shown and saved back.
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();
                    // If the service held this list before the load, it is pointed at the new
                    // object with start index 0.
                    if (isSamePlaylistInService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71238.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71238.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean isSamePlaylistInService = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist lastPlaylist = Audio71238_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isSamePlaylistInService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71238.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71238.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The local statusText shadows the field and holds the manager's status name. Only
                // ERROR_EXPANDING changes the UI here.
                String statusText = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Reconciles the cache service's item states with the playlist and the current player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute. doInBackground reads the activity's playlist and services
         * from the worker thread.
         */
        Audio71238 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // When caching is disabled, every downloaded entry is treated as missing, whether
                // or not its file exists.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                AudioCacheService cache = activity.audioCacheService;
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another list, a placeholder item stands in for the
                    // current item, so no row is marked as the one playing.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks for cancellation on every row, so a cancel from onStop ends
                    // it promptly.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameAs(currentItem);
                        if (cache.contains(uri)) {
                            CacheItem cacheItem = cache.getItem(uri);
                            // An entry flagged as downloaded whose file is gone, or whose cache is
                            // disabled, loses its flag.
                            if (cacheItem.downloaded) {
                                if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    cache.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    cache.setDownloaded(uri, true);
                                }
                                else {
                                    cache.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState status = cacheItem.state;
                            // Queued entries are downloaded when auto-download is allowed, but
                            // only for remote items that are not live streams.
                            if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                    cache.downloadSimple(audioItem.uri);
                                }
                            }
                            else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                && (!isCurrentPlaylist || !isCurrentItem)) {
                                cache.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item's cache state follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. Any other state skips the row
                        // unchanged.
                        if (isCurrentPlaylist && isCurrentItem) {
                            CacheItem.CacheState newStatus;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newStatus = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    newStatus = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newStatus = CacheItem.CacheState.PAUSED;
                            }
                            cache.setStatus(uri, newStatus);
                            changed = true;
                        }
                    }
                }
                else {
                    // Without a service only the downloaded flags are reconciled, because there is
                    // no play state to mirror.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        if (cache.contains(uri)) {
                            CacheItem cacheItem = cache.getItem(uri);
                            if (cacheItem.downloaded) {
                                if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                cache.setDownloaded(uri, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    cache.setDownloaded(uri, true);
                                }
                                else {
                                    cache.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            // The boolean is autoboxed to the Boolean that onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the rows only if something changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

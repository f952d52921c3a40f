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
 * Acts as the click listener for the player buttons registered in onCreate and as the item-click
 * and context-menu listener of the PlaylistAdapter that refreshList creates, which is why
 * refreshList passes this activity to the adapter more than once.
 */
public class Audio71308 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    //////////////////////////////////////////////////////////////////////////////
    // constants
    //////////////////////////////////////////////////////////////////////////////

    static final String PLAYLIST_FILE = "Audio71308_playlist.json";

    /**
     * Preference keys in the player preference file: PLAYLIST_MODE holds a ShuffleMode name and
     * REPEAT_MODE a RepeatMode name, and both are read back with valueOf, so a stored string that
     * is not a constant name makes valueOf throw.
     */
    static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Context-menu group ids. onContextItemSelected tells the actions apart by group id, while
     * each item id carries the track position. Groups 1 to 3 also serve as runtime permission
     * request codes, which onRequestPermissionsResult maps back to a RingtoneManager sound type.
     */
    private final int otherPlaylistMenuGroupId = 6;
    private final int ringtoneContextMenuGroupId = 1;
    private final int notificationContextMenuItemGroupId = 2;
    private final int alarmContextMenuItemGroupId = 3;
    private final int sharingContextMenuItemGroupId = 4;
    private final int playNextContextMenuItemGroupId = 14;
    private final int playLaterContextMenuItemGroupId = 15;
    private final int pauseReminderContextMenuItemGroupId = 16;
    private final int stopReminderContextMenuItemGroupId = 17;
    private final int resumeReminderContextMenuItemGroupId = 18;
    private final int cacheContextMenuItemGroupId = 12;
    private final int autoCacheContextMenuItemGroupId = 11;
    private final int cancelContextMenuItemGroupId = 13;
    private final int removeCacheContextMenuItemGroupId = 19;
    /**
     * Dialog ids for showDialog. They are a separate namespace from the menu group ids, so
     * trackInfoDialogId sharing the value 2 with the notification group causes no clash.
     */
    private final int trackInfoDialogId = 2;
    private final int progressDialogId = 3;
    private int toolbarColor;
    /**
     * -1 marks the app name resource as not yet resolved; onCreate fills it from
     * AppInfo.getAppNameResId, and both share fallbacks pass it to AppInfo.getAppName.
     */
    int appLabel = -1;

    //////////////////////////////////////////////////////////////////////////////
    // methods
    //////////////////////////////////////////////////////////////////////////////

    private String describeTrack(AudioItem item)
    {
        // Builds share text for one track as title (artist, album, year), keeping only the
        // non-empty parts, comma separated, and appending the uri for remote items; an untitled
        // track falls back to its uri alone. For example title Intro, artist Choir, year 2001 and
        // no album give Intro (Choir, 2001), and a remote item adds a space and its uri. The
        // result always goes through R.string.listening_to, even when s stays empty.
        String s = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parenthesis is opened only when at least one of artist, album or year is
                // present, so a title with none of them stays bare.
                if (hasArtist || hasAlbum || hasYear)
                {
                    String newTitle = title + " (";

                    if (hasArtist)
                    {
                        newTitle += artist;
                        if (hasAlbum)
                        {
                            newTitle += ", " + album;
                        }

                        if (hasYear)
                        {
                            newTitle += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        newTitle += album;
                        if (hasYear)
                        {
                            newTitle += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasYear)
                        {
                            newTitle += year;
                        }
                    }

                    newTitle += ")";

                    title = newTitle;
                }

                // Inside this branch the title is non-empty, so the space before the uri is always
                // added.
                if (item.isRemote())
                {
                    s = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else
                {
                    s = title;
                }
            }
            else
            {
                // Untitled track: the text is the uri, or stays empty when the uri is null or
                // empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    s = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, s);
    }


    //////////////////////////////////////////////////////////////////////////////
    // broadcast receivers
    //////////////////////////////////////////////////////////////////////////////

    private SetRingtoneReceiver ringtoneReceiver;
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Receives the AudioService broadcasts registered in onStart and mirrors them into the seek
     * bar, time labels, title and play/pause buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is ignored unless a service is bound and plays a playlist matching
            // this activity's, so playback of any other playlist never changes these controls.
            if (!isPlayingPlaylist())
            {
                return;
            }

            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

                // valueOf needs the STATE extra to be present and to name a PlaybackState
                // constant; a null or unknown value throws here.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing: the title comes from the service, the pause button is shown and
                    // the position restarts at 0:00 before any POSITION_CHANGED arrives.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitleFromUri(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped: the bar and time are zeroed, and the title is cleared unless it
                    // already shows the no-track text, which is kept.
                    case Stopped:
                        resetProgress();
                        updateControls(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitleFromUri("");
                        }
                        break;
                    // Playing: updateTrackUi reloads duration and position and posts
                    // progressUpdater, which keeps polling once a second while the service plays.
                    case Playing:
                        updateTrackUi();
                        updateControls(true);
                        stopBlinking();
                        break;
                    // Paused: the play button comes back and the current time starts blinking
                    // until a later state calls stopBlinking.
                    case Paused:
                        updateControls(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change rebinds the list rows so they are drawn again against the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position uses the same units as the seek bar maximum, which updateTrackUi
                // takes from audioService.getDuration, and TimeFormatter turns it into the label.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes the no-track string. While the service is stopped and the
                // label shows anything other than the no-track text, the incoming text is dropped
                // and the title is cleared, matching the Stopped branch above.
                String text = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");

                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }

                setTrackTitleFromUri(text);
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action))
            {
                // A null message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitleFromUri(errorMessage);
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the
     * activity's list, a missing saved list triggers an expansion, and an expansion error stops
     * the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.pridetia.quranaudiolengkap30juz.Audio71308.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service with the old
                // list. Since && binds tighter than ||, it is true when a service is bound and
                // holds either no playlist or one matching the old list, and false when the
                // service plays some other playlist, which is then left alone.
                boolean updateService =
                        !(audioService == null
                                || audioService.getPlaylist() != null
                                && !audioService.getPlaylist().matches(playlist));

                // The user's current shuffle and repeat modes are read first and written onto the
                // loaded list, so the modes stored in the playlist file never override them.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio71308_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs after playlist already points at the loaded list,
                    // which its isEqualTo check relies on.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();
                    // The loaded list, now carrying the current modes, is written back through the
                    // manager.
                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // updateTrackUi and the blink check run only on a load; the expanded branch
                    // below leaves the player controls as they are.
                    updateTrackUi();

                    if (audioService != null
                            && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist: it is rebuilt from the resource arrays, and
                // expandPlaylist starts the spinner itself.
                expandPlaylist();
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71308.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same decision as in the loaded branch, taken against the list shown before the
                // expansion.
                boolean updateService =
                        !(audioService == null
                                || audioService.getPlaylist() != null
                                && !audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio71308_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // No savePlaylist call follows, because expandPlaylist already asked the
                    // manager to save after expanding.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when no expanded playlist is available, so the refresh
                // action does not stay busy.
                stopRefresh();
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71308.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71308.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String result = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if (result != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    // Only ERROR_EXPANDING needs handling, because an expansion is the only
                    // operation that starts the spinner.
                    PlaylistStatus playlistResult = PlaylistStatus.valueOf(result);
                    switch (playlistResult)
                    {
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
     * Shows a two-button message. Both buttons share one listener, which tells them apart by its
     * which argument, and dismissing with back runs only the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException. setAsSound receives only the ringtone, notification and alarm
     * types from requestSetSound and onRequestPermissionsResult.
     */
    private String soundTypeName(int type)
    {
        int resId;

        switch (type)
        {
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
     * Reports telephony from the phone type. When no TelephonyManager is available the answer
     * defaults to true, so the ringtone entry stays offered.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;

        TelephonyManager manager = ((TelephonyManager)getSystemService(TELEPHONY_SERVICE));
        if (manager != null)
        {
            hasTelephony = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasTelephony;
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED; setAsSound stops with a toast
     * otherwise.
     */
    private static boolean isStorageMounted()
    {
        boolean storageMounted = false;

        String state = Environment.getExternalStorageState();
        storageMounted = Environment.MEDIA_MOUNTED.equals(state);

        return storageMounted;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the answer is true; from
     * API 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
    }

    /**
     * Pending sound request: the menu group id (1 ringtone, 2 notification, 3 alarm) and track
     * index, kept across the write-settings screen and the storage permission prompt. -1 in either
     * means nothing is pending, and declining, cancelling or finishing the flow sets both back to
     * -1.
     */
    private int pendingRequest = -1;
    private int pendingTrack = -1;

    /**
     * Last text put into the title view. It is saved across recreation and compared with the
     * no-track string to decide whether an incoming title may replace it.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected; bindRequested keeps onStart from binding a
     * second time while a bind is under way, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Runs when the AudioService bind completes: picks up the service, refreshes the controls,
     * reconciles the two playlists and performs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service object comes from the binder's serviceRef; the code below tolerates it
            // being null.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updateTrackUi();
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // Reconciliation: a service with no playlist or an empty one receives this one with
            // auto-start off; a service already holding a matching list keeps it, and the activity
            // adopts that same object and hands it to the adapter, so both sides share one current
            // index.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.matches(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track index from the launching intent takes priority over the plain
                // start-at-track-0 request. Both are cleared here so a later reconnect does not
                // start playback again. If the playlist has not loaded yet, refreshList performs
                // the same auto-play once it arrives, under the same condition: the service is
                // stopped, or paused on some other playlist.
                boolean playing = playlist.matches(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playing);
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (canAutoPlay)
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Runs whether or not a playlist exists, so the shuffle and repeat icons match the
            // stored modes right after binding.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSession.Listener cacheListener;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            cacheService.load("audio_cache.dat");
            cacheService.mergeAndDelete("Audio71308_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Shared helper that isParentReachable asks whether the parent activity can be reached for the
     * material theme.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;

    private CacheSyncTask cacheSyncTask;

    /**
     * These flags gate the sound and share entries twice: when the context menu is built and again
     * when an entry is selected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    /**
     * True while the track info dialog should show its fields; onPrepareDialog fills the views
     * only when it is set, and both ways of closing that dialog clear it.
     */
    boolean showingTrackInfo;
    /**
     * Set when the resource arrays describe an expandable playlist, which is then loaded, expanded
     * and saved through the manager instead of being built directly in onCreate.
     */
    private boolean playlistExpandable;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Track index to start, taken from the launching intent, or -1 for none; autoPlayPending asks
     * for track 0 on a fresh launch that did not come from the notification. Whichever of
     * onServiceConnected and refreshList first has both a playlist and a service consumes these
     * requests.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    //////////////////////////////////////////////////////////////////////////////
    private LocalBroadcastManager localBroadcastManager;
    //////////////////////////////////////////////////////////////////////////////

    //////////////////////////////////////////////////////////////////////////////
    // activity overrides
    //////////////////////////////////////////////////////////////////////////////

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio71308_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        boolean reachable = themeHelper.isReachable(this, "material");
        return reachable;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int swatchAlternate)
    {
        // A swatch of -1 means none was found, so the controls bar keeps its background; the
        // alternate swatch still goes to applyColor, where -1 means derive the colors from the
        // toolbar theme.
        if (swatch != -1)
        {
            toolbarColor = swatch;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyColor(swatchAlternate);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Track waiting for metadata while the progress dialog is up, and the task fetching it. Both
     * are cleared when results arrive, when an asset cannot be opened, when the dialog is
     * cancelled, and in onDestroy.
     */
    AudioItem pendingInfoItem;
    TrackInfoTask metadataTask;
    /**
     * Root of the inflated track info layout; onPrepareDialog fills it, and onSaveInstanceState
     * reads the scroll offset of its scroll view.
     */
    private View trackInfoView;

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Builds each dialog on its first showDialog. The track info dialog inflates its layout
        // once and keeps it in trackInfoView. The progress dialog is indeterminate, and cancelling
        // it while a task runs aborts the task and removes the dialog, so the next request creates
        // a fresh one.
        Dialog result = null;

        switch (id)
        {
            case trackInfoDialogId:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                result = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }
                        )
                        .create();
                break;
            case progressDialogId:
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingInfoItem = null;
                            removeDialog(progressDialogId);
                        }
                    }
                });
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs before every showing: for track info it fills the views from the trackInfo fields,
        // and for the progress dialog it starts the metadata fetch for pendingInfoItem.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case trackInfoDialogId:
                // Each optional row (artist, album, year, stream status, description) shows its
                // heading, divider and text only when its value is non-empty and is set to GONE
                // otherwise; the title falls back to the no-title string.
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        TextView textView;
                        View heading;
                        View line;

                        textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (textView != null)
                        {
                            String text = (trackInfoTitle != null && trackInfoTitle.length() > 0
                                    ? trackInfoTitle
                                    : getString(R.string.track_has_no_title));
                            textView.setText(text);
                        }

                        heading = trackInfoView.findViewById(R.id.artist_heading);
                        line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0)
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // The scroll is posted so it runs after this prepare pass with the
                                // new text in place, restoring the offset saved across recreation
                                // or the 0 set by showTrackInfoWrapper.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
                                    scrollView.post(new Runnable() {

                                        @Override
                                        public final void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case progressDialogId:
                final AudioItem item = pendingInfoItem;
                if (item != null)
                {
                    // Live streams: metadata is fetched from the stream URL unless that URL equals
                    // lastBadHtml, in which case the dialog is shown at once with empty metadata.
                    if (item.type.isLiveStream())
                    {
                        String urlString = item.uri;
                        if (isNewHtml(urlString))
                        {
                            pendingInfoItem = item;

                            // The fetch runs in the background; its listener is given this
                            // activity and the item.
                            StreamInfoTask fetchTask = new StreamInfoTask(new Audio71308MetadataListener(this, item));
                            metadataTask = fetchTask;

                            fetchTask.execute(urlString);
                            return;
                        }

                        showTrackInfoWrapper(item, TrackMetadata.empty());
                        return;
                    }

                    // metadata for tracks
                    pendingInfoItem = item;
                    // Asset and local tracks share one callback that is given this activity and
                    // the item.
                    TrackInfoCallback callback = new Audio71308TrackInfoLoadedCallback(this, item);

                    // Asset paths are resolved under the playlist folder when one is set: folder
                    // audio with uri 001.mp3 opens audio/001.mp3, while a null or empty folder
                    // uses the uri as it is.
                    if (item.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        metadataTask = assetTask;

                        try
                        {
                            String filePath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                filePath = folder + "/" + filePath;
                            }

                            assetTask.execute(getAssets().openFd(filePath));
                        }
                        catch (IOException e)
                        {
                            // An unreadable asset clears the pending state; the dialog removal and
                            // the empty metadata are posted so they run after this prepare call
                            // returns.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(progressDialogId);
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                        // Returning skips the removal at the end of this case, which runs only
                        // when there is no pending item.
                        return;
                    }

                    // Any other track is read as a file from its uri.
                    FileMetadataTask localTask = new FileMetadataTask(callback);
                    metadataTask = localTask;

                    localTask.execute(item.uri);
                    return;
                }

                // No pending item, as after recreation without a saved fetch: the progress dialog
                // just prepared is removed once this call returns.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(progressDialogId);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Finishes a metadata fetch: clears the pending task and item at once, then on the main
     * handler removes the progress dialog, fills the info fields, resets the saved scroll to 0 and
     * shows the info dialog. showingTrackInfo must be set before showDialog, because
     * onPrepareDialog fills the views only when it is true, and the scroll reset must precede it
     * because onPrepareDialog posts a scroll to trackInfoScrollY.
     */
    void showTrackInfoWrapper(AudioItem item, TrackMetadata metadata)
    {
        final AudioItem itemFinal = item;
        final TrackMetadata metadataFinal = metadata;

        metadataTask = null;
        pendingInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(progressDialogId);

                    showTrackInfo(itemFinal, metadataFinal);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(trackInfoDialogId);

                    isNewHtml(itemFinal.uri);
                }
            });
        }
    }

    /**
     * Values shown by the track info dialog and saved in onSaveInstanceState, so an open dialog
     * comes back after recreation with the same text and scroll offset.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Fills the info fields from the item and stream metadata. Artist, album and year are always
     * set to empty, so those rows stay hidden, and the description comes from the item.
     */
    private void showTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        String shoutcastText;
        // TrackMetadata.empty() is compared by identity, so only that exact instance counts as no
        // metadata; any other object fills the stream status text.
        if (metadata != null && metadata != TrackMetadata.empty())
        {
            String lineSeparator = System.getProperty("line.separator");

            if (metadata.getStreamTitle().length() > 0)
            {
                // A non-empty stream title goes below the item title after a blank line: title
                // Station A and stream title Show B give Station A, an empty line, then Show B.
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getStreamTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // One line each for online state, current and unique listeners, peak listeners,
            // maximum listeners and bitrate; a non-zero online value selects the online string.
            shoutcastText =
                    getString((metadata.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)) + lineSeparator
                            + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
                            + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
                            + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
                            + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private int lastRotation = -1;

    //////////////////////////////////////////////////////////////////////////////
    // implement interfaces
    //////////////////////////////////////////////////////////////////////////////

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored; any other position goes straight to playTrack.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        eventName();
        getActivityTitleForAnalytics();
    }

    //////////////////////////////////////////////////////////////////////////////

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // A menu is built only for a valid index of the current playlist; every entry carries the
        // position as its item id and its action as its group id.
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null)
        {
            menu.setHeaderTitle(item.title);

            // The track info entry uses group 6 and is offered only when the item exists.
            menu.add(otherPlaylistMenuGroupId, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony; notification, alarm and share depend only on
        // their flags.
        if (ringtoneAllowed && hasTelephony())
        {
            menu.add(ringtoneContextMenuGroupId, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed)
        {
            menu.add(notificationContextMenuItemGroupId, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed)
        {
            menu.add(alarmContextMenuItemGroupId, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed)
        {
            menu.add(sharingContextMenuItemGroupId, position, 0, R.string.audio_context_menu_share);
        }
    }

    //////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // An item id of -1 carries no track position and goes to the base class, as do unknown
        // groups through the default case.
        int position = menuItem.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();

        Intent intent;
        PendingIntent pendingIntent;
        Intent newIntent;
        int requestCode;
        String shareMessage;

        AudioItem item;
        switch (groupId)
        {
            default:
                return super.onContextItemSelected(menuItem);
            // Track info: the item is parked in pendingInfoItem, and showDialog(progressDialogId)
            // makes onPrepareDialog start the fetch.
            case otherPlaylistMenuGroupId:
                if (playlist != null)
                {
                    item = playlist.getItem(position);
                    if (item != null)
                    {
                        pendingInfoItem = item;
                        showDialog(progressDialogId);
                    }
                }
                break;
            // Sound entries go straight to requestSetSound when system settings are writable;
            // otherwise they pass through the write-settings screen first, and onActivityResult
            // resumes the request.
            case ringtoneContextMenuGroupId:
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestSetSound(ringtoneContextMenuGroupId, position);
                    }
                    else
                    {
                        requestWriteSettings(ringtoneContextMenuGroupId, position);
                    }
                }
                break;
            case notificationContextMenuItemGroupId:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestSetSound(notificationContextMenuItemGroupId, position);
                    }
                    else
                    {
                        requestWriteSettings(notificationContextMenuItemGroupId, position);
                    }
                }
                break;
            case alarmContextMenuItemGroupId:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestSetSound(alarmContextMenuItemGroupId, position);
                    }
                    else
                    {
                        requestWriteSettings(alarmContextMenuItemGroupId, position);
                    }
                }
                break;
            case sharingContextMenuItemGroupId:
                if (shareAllowed)
                {
                    // errorResourceId picks the toast text when no share intent could be built: no
                    // playlist, or no item at the position.
                    int errorResourceId = -1;

                    intent = null;

                    if (playlist != null)
                    {
                        AudioItem pendingItem = playlist.getItem(position);
                        if (pendingItem != null)
                        {
                            shareMessage = describeTrack(pendingItem);

                            if (shareMessage.length() == 0)
                            {
                                shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, appLabel));
                            }

                            // A plain text ACTION_SEND lets the system offer any app that accepts
                            // shared text.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        }
                        else
                        {
                            errorResourceId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else
                    {
                        errorResourceId = R.string.error_no_playlist;
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                    else
                    {
                        Toast.makeText(this, errorResourceId, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Auto-cache: downloads the track together with a PendingIntent that starts
            // AudioService with the PLAY action, the track index, player type 0, the playlist id,
            // the manager's preference prefix, the title and a nested PendingIntent for loading
            // the playlist file. Live streams and items that are not downloadable are skipped.
            case autoCacheContextMenuItemGroupId:
                if (playlist != null)
                {
                    item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        // Request codes from IdGenerator.next are used so these PendingIntents are
                        // not matched to earlier ones that differ only in extras, which flags of 0
                        // would return unchanged with their old extras.
                        requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String playlistTitle = item.title;

                        newIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, this, AudioService.class);
                        newIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", position);
                        newIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null)
                        {
                            newIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        newIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio71308_PlaylistManager.getPrefsName());

                        // The title extra is added only when the item has a non-empty title.
                        if (playlistTitle != null && !playlistTitle.isEmpty())
                        {
                            newIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", playlistTitle);
                        }

                        // The nested PendingIntent wraps a LOAD request for PLAYLIST_FILE as built
                        // by the manager.
                        Intent loadIntent = Audio71308_PlaylistManager.newLoadIntent(this, PLAYLIST_FILE);
                        newIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        pendingIntent = PendingIntent.getService(this, requestCode, newIntent, 0);

                        if (pendingIntent != null)
                        {
                            // With a bound cache service the download is requested directly;
                            // otherwise a DOWNLOAD intent starts AudioCacheService with the same
                            // autoplay PendingIntent and AUTOPLAY set to true.
                            if (cacheService != null)
                            {
                                cacheService.download(item.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", item.uri);
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(intent);
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain cache download with AUTOPLAY false; live streams and non-downloadable items
            // are skipped, and the service call is used instead of an intent when a cache service
            // is bound.
            case cacheContextMenuItemGroupId:
                if (playlist != null)
                {
                    item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        if (cacheService == null)
                        {
                            intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", item.uri);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                        else
                        {
                            cacheService.downloadSimple(item.uri);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one nothing happens.
            case cancelContextMenuItemGroupId:
                if (playlist != null && cacheService != null)
                {
                    item = playlist.getItem(position);
                    if (item != null)
                    {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Both the play-next and play-later entries start the chosen track at once through
            // playTrack.
            case playNextContextMenuItemGroupId:
            case playLaterContextMenuItemGroupId:
                playTrack(position);

                eventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when this track is the current one of the playlist the
            // service is playing; auto-start is turned off before the action is sent.
            case pauseReminderContextMenuItemGroupId:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case stopReminderContextMenuItemGroupId:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Restart from the beginning: for the current track the service seeks to 0 and the
            // stored cache progress is reset; for any other track only the stored progress is
            // reset, which needs a cache service. The list is redrawn only when something changed.
            case resumeReminderContextMenuItemGroupId:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress2(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case removeCacheContextMenuItemGroupId:
                if (playlist != null)
                {
                    item = playlist.getItem(position);
                    if (item != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.delete(item.uri);
                        }
                        else
                        {
                            intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", item.uri);

                            startService(intent);
                        }
                    }
                }
                break;
        }

        // Every recognised group consumes the event, even when its preconditions failed and
        // nothing was done.
        return true;
    }

    //////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // Refresh stores the scroll position first, then rebuilds the playlist from resources
            // through the manager, which starts the spinner.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();

                handled = true;

                break;
            // This entry always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat entries count as handled only when a playlist exists; otherwise handled stays
            // false and the item goes on to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Stop is sent only with a bound service but is consumed either way.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Sharing prefers the service's now-playing text, plus the uri when the playing item
            // is remote; without a loaded track it describes the playlist's current item, and with
            // nothing at all it names the app.
            case R.id.share:
                Intent intent;

                String shareMessage = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track)))
                    {
                        shareMessage = getString(R.string.listening_to, title);
                    }

                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote())
                    {
                        if (shareMessage.length() > 0)
                        {
                            shareMessage += " ";
                        }

                        shareMessage += playingItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareMessage = describeTrack(playlist.getCurrentItem());
                }

                if (shareMessage.length() == 0)
                {
                    shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, appLabel));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);

                startActivity(intent);

                handled = true;

                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    //////////////////////////////////////////////////////////////////////////////

    private boolean retainingConfig;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Receivers registered in onStart go through this local manager, so they only receive
        // broadcasts sent within this app process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio71308_activity_title);

        // The controls layout is inflated into the stub; setInflatedId(NO_ID) leaves the inflated
        // root with the id from its own layout instead of the stub's.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause buttons are kept in fields because updateControls toggles them; the other
        // buttons only need the click listener.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
        if (previousButton != null)
        {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view is used here without a null check, so audio_main must provide
        // R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabel == -1)
        {
            appLabel = AppInfo.getAppNameResId(this);
        }

        boolean gettingTrackInfo;
        // Restores dialog flags, the pending fetch item, the info fields, the title and the
        // refresh-action flags. A restored pendingInfoItem counts as a fetch in progress even when
        // the dialog flag was false.
        if (savedInstanceState != null)
        {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // getParcelable yields null when no fetch item was saved, which leaves
            // gettingTrackInfo as the saved dialog flag.
            pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
            {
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
            if (statusText != null)
            {
                // The saved title is put back into the label at once; binding to the service may
                // replace it later.
                setTrackTitleFromUri(statusText);
            }

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            gettingTrackInfo = false;
        }

        boolean fromNotification;
        Intent intent = getIntent();
        if (intent != null)
        {
            // A missing extra, or a recreated activity, gives -1: no specific track was requested.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            // fromNotification only suppresses the track-0 request; an explicit AutoPlayTrack from
            // the same intent still plays.
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else
        {
            fromNotification = false;
        }

        // Track 0 is requested only on a fresh launch that did not come from the notification; a
        // recreated activity never asks for it.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // When the manager is idle this chooses between loading asynchronously and building
        // directly; when it is already loading or expanding, its broadcast will deliver the
        // playlist, so nothing new is started.
        if (!Audio71308_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio71308_track_types, R.array.Audio71308_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // A saved playlist up to 86,400,000 ms (24 hours) old is accepted; while track
                // info is shown or being fetched the limit passed is 0.
                long maxAgeMillis = (!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the stored shuffle and repeat modes and shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio71308/playlist_496147_504518_71308";
                playlistExpander = playlistExpander.fromResources(this, R.array.Audio71308_track_files, R.array.Audio71308_track_titles, R.array.Audio71308_track_descriptions, R.array.Audio71308_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();

                playlist = playlistExpander.build();
                refreshList();
            }
        }
        else
        {
            // Only a fresh start recomputes the expandable flag; after recreation the restored
            // flags stay. The spinner is restarted when an expansion is running.
            if (savedInstanceState == null)
            {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio71308_track_types, R.array.Audio71308_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio71308_PlaylistManager.isExpanding(this))
            {
                startRefresh();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 makes applyColor take colors from the toolbar theme until a palette swatch arrives in
        // onToolbarSwatchReady.
        this.applyColor(-1);
    }

    //////////////////////////////////////////////////////////////////////////////

    private boolean isPlayingPlaylist()
    {
        // True only with a bound service and a loaded playlist that matches the service's; the
        // receiver, the controls and the prev and next buttons all depend on it.
        boolean result =
                (audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist()));
        return result;
    }

    //////////////////////////////////////////////////////////////////////////////

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    //////////////////////////////////////////////////////////////////////////////

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    //////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    //////////////////////////////////////////////////////////////////////////////

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Keys mirror the reads in onCreate. The dialog scroll offset is stored only while the
        // info dialog is showing; otherwise onCreate's getInt falls back to 0.
        super.onSaveInstanceState(outState);

        // A pending fetch item is saved so the recreated activity can prepare the progress dialog
        // again and restart the request.
        if (pendingInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    //////////////////////////////////////////////////////////////////////////////

    @Override
    public void onResume()
    {
        super.onResume();
    }

    //////////////////////////////////////////////////////////////////////////////

    @Override
    public void onPause()
    {
        super.onPause();

        // The first fully visible row, the playback state and the current index are stored on
        // every pause.
        saveListPosition();
        retainingConfig = false;
    }

    //////////////////////////////////////////////////////////////////////////////

    protected LinearLayoutManager layoutManager;
    /**
     * The activity's playlist. After onServiceConnected, a load or an expansion it can be the same
     * object as the service's, so index and mode changes show on both sides.
     */
    protected RecyclerView recyclerView;
    private Playlist playlist;
    /**
     * Flipped by each blink tick so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Main-thread handler used to post dialog work out of onPrepareDialog and
     * showTrackInfoWrapper.
     */
    private final Handler handler = new Handler();

    /**
     * Blink tick for the paused state: flips the current-time label, and does nothing until
     * currentTimeView has been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service while it plays: a position of -1 is passed to setProgress, which clamps it
     * to the bar minimum, and the label shows 0:00. The runnable reposts itself after 1000 ms only
     * while isPlaying stays true, so pausing or stopping ends the loop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    //////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // An expandable playlist is refreshed on return: EXPANDED status reruns the expansion,
        // SAVED reloads the file with a one-day limit, and any other status leaves the list alone.
        if (playlistExpandable)
        {
            AdHelper.reset();
            PlaylistStatus status = Audio71308_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////

    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start; BIND_AUTO_CREATE creates the service when needed, and onStop
        // undoes the bind.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters it and nulls the field, so every start registers each receiver once.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71308.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71308.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71308.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71308.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The controls are refreshed even before the bind completes; without a service they show
        // the disabled no-track state.
        updateTrackUi();
    }

    //////////////////////////////////////////////////////////////////////////////

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio71308_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding and clearing bindRequested lets the next onStart bind again.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the lazy lookups find them again after a restart.
        trackTitleView = null;
        seekBar = null;

        // stopRefresh also clears startProgressWhenActionReady, so a restart does not resume a
        // spinner by itself.
        stopRefresh();
    }

    //////////////////////////////////////////////////////////////////////////////

    @Override
    public void onDestroy()
    {
        // A running metadata fetch is cancelled and its item dropped, and blinking is stopped,
        // before the base class tears down.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingInfoItem = null;

        audioService = null;

        stopBlinking();

        super.onDestroy();
    }

    //////////////////////////////////////////////////////////////////////////////

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    //////////////////////////////////////////////////////////////////////////////

    private void applyColor(int color)
    {
        // -1 asks for the toolbar theme's primary color; if the theme attribute cannot be
        // resolved, primaryColor keeps its previous value. The secondary color is the theme's
        // inactive shade of the primary, or the primary itself when no theme is found.
        if (color == -1)
        {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));

                primaryColor = color;
            }
        }
        else
        {
            primaryColor = color;
        }

        secondaryColor = primaryColor;

        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
        }

        // Play, pause, previous, next, the title and both time labels use the primary color; the
        // shuffle and repeat indicators start in the secondary color, and their update methods
        // switch them to the primary color while a mode is active.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView artistView = (TextView)findViewById(R.id.track_title);
        if (artistView != null)
        {
            artistView.setTextColor(primaryColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(primaryColor);
        }
        ImageView previousView = (ImageView)findViewById(R.id.prev);
        if (previousView != null)
        {
            previousView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView skipView = (ImageView)findViewById(R.id.next);
        if (skipView != null)
        {
            skipView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    //////////////////////////////////////////////////////////////////////////////

    private void requestWriteSettings(int type, int trackIndex)
    {
        // Records the request, then asks the user to open the system write-settings screen for
        // this package; the result arrives in onActivityResult with REQUEST_CODE_WRITE_SETTINGS.
        // Declining or cancelling resets the request.
        pendingRequest = type;
        pendingTrack = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            // A package: URI opens this app's own entry on the write-settings
                            // screen.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            Uri uri = Uri.parse("package:" + getPackageName());
                            intent.setData(uri);
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequest = -1;
                            pendingTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialogInterface)
                {
                    pendingRequest = -1;
                    pendingTrack = -1;
                }
            });
    }

    private void requestSetSound(int type, int trackIndex)
    {
        // Records the request, then applies the sound when WRITE_EXTERNAL_STORAGE is granted.
        // Otherwise it asks for the permission, first showing an explanation when Android says one
        // is due; the request code is the menu group id, which onRequestPermissionsResult turns
        // back into a sound type.
        pendingRequest = type;
        pendingTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String permissionMessage = getString(R.string.file_save_permission_request);
                showPermissionDialog(permissionMessage,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequest equals type here, so the explained and
                                        // the direct requests use the same code.
                                        ActivityCompat.requestPermissions(Audio71308.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequest = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                pendingRequest = -1;
                                pendingTrack = -1;
                            }
                        });
            }
            else
            {
                // Without an explanation the system prompt appears directly, with the group id as
                // request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // Permission already held: the group id becomes a RingtoneManager type and the request
            // is cleared. Group 2 for track 5 becomes setAsSound(5, TYPE_NOTIFICATION).
            switch (type)
            {
                case ringtoneContextMenuGroupId:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case notificationContextMenuItemGroupId:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case alarmContextMenuItemGroupId:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequest = -1;
            pendingTrack = -1;
        }
    }

    //////////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View view)
    {
        // A null view is ignored; each control is recognised by its view id.
        if (view == null)
        {
            return;
        }
        int id = view.getId();
        if (id == R.id.play)
        {
            // Play hands the whole playlist to the service and starts it at the playlist's current
            // index, or 0 without a playlist.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", index);
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                startService(intent);

                eventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // Previous and next go to the service only when it plays this playlist; otherwise they
            // move this playlist's cursor and redraw the list without playing anything.
            if (isPlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    // previous and advance(MANUAL) move only this list's cursor here; without a
                    // playlist a toast reports the missing list.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new state with a
            // toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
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

    //////////////////////////////////////////////////////////////////////////////
    // playback control
    //////////////////////////////////////////////////////////////////////////////

    private PlayerType playerType = PlayerType.STREAM;

    //////////////////////////////////////////////////////////////////////////////

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Looked up lazily; updateTrackUi reassigns it on every call and onStop clears it.
     */
    private SeekBar seekBar;

    /**
     * Control tints; both start with this fixed value until applyColor replaces them.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Shows the pause button only when playing is requested and the service plays this playlist;
     * in every other case the play button shows, so a Playing state for another playlist still
     * shows play.
     */
    private void updateControls(boolean playing)
    {
        if (playing && isPlayingPlaylist())
        {
            playing = true;
        }
        else
        {
            playing = false;
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Both indicators follow getShuffleMode and getRepeatMode, which prefer the stored
     * preferences.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    //////////////////////////////////////////////////////////////////////////////
    // track display
    //////////////////////////////////////////////////////////////////////////////

    private TextView trackTitleView;
    /**
     * Time labels are found on first use and kept in fields.
     */
    private TextView totalTimeView;
    private TextView currentTimeView;

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the title view is missing, so the saved state and the
     * no-track comparisons still see the latest text.
     */
    private void setTrackTitleFromUri(String text)
    {
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Stopping also forces the current time back to visible, since a blink tick may have left it
     * hidden; nothing happens until the label has been looked up.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the player controls from the service. Without a bound service playing this playlist
     * it shows a disabled, zeroed bar and the no-track title and redraws the list; otherwise it
     * loads duration and position, posts the one-second poll while playing and installs the seek
     * listener.
     */
    private void updateTrackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService == null || !isPlayingPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updateControls(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleFromUri(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());

                // The title is taken from the service only when no title view is cached, nothing
                // was shown yet or the label still reads no-track; playTrack nulls trackTitleView
                // to force this.
                if (trackTitleView == null
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitleFromUri(audioService.getNowPlayingText());
                }
                // A position of -1 from the service shows as 0 and 0:00; a duration of -1 likewise
                // gives a 0:00 total.
                int sp = audioService.getCurrentPosition();
                String currentTimeString;
                if (sp != -1)
                {
                    seekBar.setProgress(sp);
                    currentTimeString = TimeFormatter.format(sp);
                }
                else
                {
                    seekBar.setProgress(0);
                    currentTimeString = "0:00";
                }
                setCurrentTimeText(currentTimeString);

                int totalTime = audioService.getDuration();
                String totalTimeString;
                if (totalTime != -1)
                {
                    totalTimeString = TimeFormatter.format(totalTime);
                }
                else
                {
                    totalTimeString = "0:00";
                }
                setTotalTimeText(totalTimeString);

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // User drags seek the service only while it plays this playlist, but the time label
            // follows the thumb in any case; updates made in code are ignored through fromUser.
            SeekBar.OnSeekBarChangeListener listener =
                new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int newPosition, boolean fromUser)
                    {
                        if (!fromUser || audioService == null)
                        {
                            return;
                        }
                        if (isPlayingPlaylist())
                        {
                            audioService.seekTo(newPosition);
                        }

                        setCurrentTimeText(TimeFormatter.format(newPosition));
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                };
            seekBar.setOnSeekBarChangeListener(listener);

            updateControls(audioService.isPlaying());
        }
    }

    //////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the current modes; a repeat mode other than
        // ONE_TRACK and ALL_TRACKS checks the off entry.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuItemId =
                        (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);

                MenuItem item = subMenu.findItem(menuItemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem item = subMenu.findItem(menuItemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    //////////////////////////////////////////////////////////////////////////////

    private Playlist.RepeatMode savedRepeatMode()
    {
        // Reads the stored repeat mode name with OFF as the default when none is stored; returns
        // null only when getPlayerPrefs yields null.
        SharedPreferences playerPrefs = getPlayerPrefs();
        return (playerPrefs != null
                ? Playlist.RepeatMode.valueOf(playerPrefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
                : null);
    }

    //////////////////////////////////////////////////////////////////////////////

    private Playlist.ShuffleMode savedShuffleMode()
    {
        // Reads the stored shuffle mode name with SEQUENTIAL as the default; returns null only
        // when getPlayerPrefs yields null.
        SharedPreferences playerPrefs = getPlayerPrefs();
        return (playerPrefs != null
                ? Playlist.ShuffleMode.valueOf(playerPrefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null);
    }

    //////////////////////////////////////////////////////////////////////////////

    private SharedPreferences getPlayerPrefs()
    {
        // One private preference file holds both modes, so every read and write of shuffle and
        // repeat in this class goes through the same store.
        return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", MODE_PRIVATE);
    }

    //////////////////////////////////////////////////////////////////////////////

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText)
    {
        // Applies the mode to the service, the activity playlist and the indicator, stores it
        // synchronously with commit and shows the optional toast; the stored value is what
        // getRepeatMode returns later.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences musicPrefs = getPlayerPrefs();
        if (musicPrefs != null)
        {
            SharedPreferences.Editor prefsEdit = musicPrefs.edit();
            if (prefsEdit != null)
            {
                prefsEdit.putString(REPEAT_MODE, repeatMode.name());
                prefsEdit.commit();
            }
        }

        if (statusText != null && statusText.length() > 0)
        {
            showToast(statusText);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
     * primary color, and ALL_TRACKS the plain icon in the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            int color;

            switch (repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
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
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    //////////////////////////////////////////////////////////////////////////////

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusText)
    {
        // SHUFFLE reorders the activity playlist at once. The service playlist also gets the mode
        // but is shuffled only when it is not isEqualTo the activity playlist, so a list shared
        // with the activity is not shuffled twice. SEQUENTIAL only changes the mode field here.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null
                ? audioService.getPlaylist()
                : null);

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !servicePlaylist.isEqualTo(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences musicPrefs = getPlayerPrefs();
        if (musicPrefs != null)
        {
            SharedPreferences.Editor prefsEdit = musicPrefs.edit();
            if (prefsEdit != null)
            {
                prefsEdit.putString(PLAYLIST_MODE, shuffleMode.name());
                prefsEdit.commit();
            }
        }

        if (statusText != null && statusText.length() > 0)
        {
            showToast(statusText);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the secondary color; SHUFFLE keeps the current icon and
     * tints it with the primary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            int color;

            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    //////////////////////////////////////////////////////////////////////////////

    private Toast toast = null;

    /**
     * One Toast object is reused, so repeated messages replace its text rather than creating a new
     * toast each time; empty text shows nothing.
     */
    private void showToast(String statusText)
    {
        if (statusText != null && statusText.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(statusText);
                toast.show();
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////

    private void playTrack(int trackIndex)
    {
        // Moves the playlist to trackIndex and then reads the item through the adapter, so the
        // index must be valid there; without an item or a bound service nothing is sent. The
        // service receives the whole playlist and a PLAY intent carrying the index.
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null
                ? (AudioItem)adapter.getItem(trackIndex)
                : null);

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes updateTrackUi take the title from the service.
            trackTitleView = null;

            // When the bind was lost, the same intent is used to bind again and onServiceConnected
            // refreshes the controls.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateTrackUi();
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////

    private void setAsSound(int trackIndex, int type)
    {
        // Checks in order: mounted storage, a playlist, a valid track, not a live stream, and
        // telephony for ringtones, each failing with its own toast. The copying and assignment are
        // left to SetRingtoneService, which receives the item, the playlist folder and the type.
        if (!isStorageMounted())
        {
            String typeName = soundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem currentItem = (playlist.isValidIndex(trackIndex)
                ? playlist.getItem(trackIndex)
                : null);

        if (currentItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (currentItem.type.isLiveStream())
        {
            String typeName = soundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        String audioFolder = playlist.folder;
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", currentItem);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", audioFolder);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    //////////////////////////////////////////////////////////////////////////////

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Return from the write-settings screen: if writing is now allowed, the stored request
        // resumes; if not, it is dropped. A ringtone request for track 4 resumes as
        // requestSetSound(1, 4), which may still have to ask for storage permission.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequest != -1 && pendingTrack != -1)
                {
                    requestSetSound(pendingRequest, pendingTrack);
                }
            }
            else
            {
                pendingRequest = -1;
                pendingTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    //////////////////////////////////////////////////////////////////////////////

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the menu group id given to requestPermissions; a grant applies the
        // matching sound type to pendingTrack, and the pending request is cleared whatever the
        // outcome.
        switch (requestCode)
        {
            case ringtoneContextMenuGroupId:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case notificationContextMenuItemGroupId:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case alarmContextMenuItemGroupId:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequest = -1;
        pendingTrack = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    //////////////////////////////////////////////////////////////////////////////

    private static final String PREF_LIST_POSITION = "listIndex";
    /**
     * Keys in this activity's own preferences: the list scroll index, the playlist's playback
     * state name and its current track, all written by saveListPosition.
     */
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Scrolls back to the stored first row, 0 when nothing is stored; only the list index is read
     * back.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt(PREF_LIST_POSITION, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager == null)
        {
            return;
        }

        // -1 means no row is fully visible, as with an empty list, and is stored as 0.
        int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleItem == -1)
        {
            firstVisibleItem = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt(PREF_LIST_POSITION, firstVisibleItem);

                if (playlist != null)
                {
                    editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////

    private boolean needRefreshAction;
    /**
     * needRefreshAction keeps the refresh item in the options menu; startProgressWhenActionReady
     * remembers a spinner request made before that menu existed. Both survive recreation through
     * the saved state.
     */
    private boolean startProgressWhenActionReady;

    /**
     * Publishes a playlist shell with id, modes and owner to the manager, then asks it to expand
     * the four resource arrays into PLAYLIST_FILE and save afterwards. The result returns as
     * PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71308.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio71308_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio71308/playlist_496147_504518_71308";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        // The shell is stored before the service starts, since the EXPAND intent carries only
        // resource ids, the file name and the save flag.
        Audio71308_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71308_track_files);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71308_track_titles);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71308_track_descriptions);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71308_track_types);

        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);

        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefresh();
    }

    //////////////////////////////////////////////////////////////////////////////

    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Background check of the activity's playlist against the cache records. activity must be
         * set before execute, because doInBackground and onPostExecute read it without a null
         * check.
         */
        Audio71308 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // For each playlist item the cache knows, a downloaded flag is cleared when caching is
            // off or the file is gone, and a DOWNLOADED state without the flag is either confirmed
            // or reset to NONE depending on the file. The returned flag says whether any row needs
            // redrawing.
            Playlist playlist = activity.playlist;
            boolean updateAdapter = false;

            if (playlist != null && activity.cacheService != null)
            {
                boolean cacheAllowed = CacheSettings.isCacheEnabled();
                boolean canDownload = CacheSettings.isAutoDownloadEnabled();

                // With a player bound, queued items are downloaded when auto-download is on,
                // PLAYING or STREAMING states left on items other than the current one become
                // STOPPED, and the current item takes STREAMING, PLAYING or PAUSED from the
                // service.
                if (activity.audioService != null)
                {
                    boolean playerRelated = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays a different playlist, the placeholder from
                    // AudioItem.empty is compared instead of a real current item.
                    AudioItem currentItem = (playerRelated
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty());
                    int count = activity.playlist.size();
                    // The loop stops early once the task is cancelled, which onStop does.
                    for (int index = 0; index < count && !isCancelled(); ++index)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                        {
                            continue;
                        }
                        String uri = item.uri;
                        // isSameAs against the current item decides which row receives the
                        // player's state.
                        boolean relatedToCurrent = item.isSameAs(currentItem);
                        if (activity.cacheService.contains(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.downloaded)
                            {
                                if (!(cacheAllowed && activity.isCachedFilePresent(cacheItem.fileName)))
                                {
                                    activity.cacheService.setDownloaded(uri, false);
                                    updateAdapter = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheAllowed && activity.isCachedFilePresent(cacheItem.fileName))
                                {
                                    activity.cacheService.setDownloaded(uri, true);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updateAdapter = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Auto-download applies only to QUEUED items that are downloadable and
                            // not live streams.
                            if (canDownload && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    activity.cacheService.downloadSimple(item.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!playerRelated || !relatedToCurrent))
                            {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                updateAdapter = true;
                            }
                        }
                        if (playerRelated && relatedToCurrent)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                updateAdapter = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                updateAdapter = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a player only the downloaded flags and states are reconciled.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                        {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.cacheService.contains(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.downloaded)
                            {
                                if (!(cacheAllowed && activity.isCachedFilePresent(cacheItem.fileName)))
                                {
                                    activity.cacheService.setDownloaded(uri, false);
                                    updateAdapter = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheAllowed && activity.isCachedFilePresent(cacheItem.fileName))
                                {
                                    activity.cacheService.setDownloaded(uri, true);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updateAdapter = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.cacheService;
            }

            return updateAdapter;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The result is the boxed flag from doInBackground; a cancelled task or a missing list
            // skips the redraw.
            Boolean updateAdapter = (Boolean)result;

            if (!isCancelled() && updateAdapter && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    //////////////////////////////////////////////////////////////////////////////

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Precedence: stored preference, then the activity playlist, then the service, then
        // SEQUENTIAL. The stored value already defaults to SEQUENTIAL, so the later choices apply
        // only when getPlayerPrefs yields null.
        Playlist.ShuffleMode result;

        Playlist.ShuffleMode savedShuffleMode = savedShuffleMode();
        result = (savedShuffleMode != null
                ? savedShuffleMode
                : (playlist != null
                ? playlist.shuffleMode
                : (audioService != null
                ? audioService.getShuffleMode()
                : Playlist.ShuffleMode.SEQUENTIAL)));

        return result;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Same precedence for repeat: stored preference (default OFF), then the activity playlist,
        // then the service, then OFF.
        Playlist.RepeatMode result;

        Playlist.RepeatMode savedRepeatMode = savedRepeatMode();
        result = (savedRepeatMode != null
                ? savedRepeatMode
                : (playlist != null
                ? playlist.repeatMode
                : (audioService != null
                ? audioService.getRepeatMode()
                : Playlist.RepeatMode.OFF)));

        return result;
    }

    //////////////////////////////////////////////////////////////////////////////

    private void loadPlaylist(long expiration)
    {
        // Asks the manager to load PLAYLIST_FILE if it is no older than expiration milliseconds;
        // the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71308.PlaylistManager.action.LOAD", null, this, Audio71308_PlaylistManager.class);

        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
        startService(intent);
    }

    //////////////////////////////////////////////////////////////////////////////

    private void savePlaylist()
    {
        // The playlist is placed in the manager's shared slot before SAVE starts, since the intent
        // carries only the file name.
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71308.PlaylistManager.action.SAVE", null, this, Audio71308_PlaylistManager.class);

        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio71308_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    //////////////////////////////////////////////////////////////////////////////

    private void refreshList()
    {
        // Binds the playlist to the list: the first call creates the adapter with this activity as
        // its listeners, later calls swap the playlist in. It then restores the scroll position
        // and, once both a playlist and a service exist, performs the same pending auto-play as
        // onServiceConnected.
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio71308));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playing = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // With neither an explicit track nor a pending track-0 request there is nothing to
                // play.
                if (!autoPlayPending)
                {
                    return;
                }

                boolean playing = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing))
                {
                    playTrack(0);
                }
            }
            // Reached after either branch; consumes the request so a later refresh does not start
            // playback again.
            autoPlayPending = false;
        }
    }

    //////////////////////////////////////////////////////////////////////////////

    private void stopRefresh()
    {
        // Collapses the refresh action view and drops any spinner request deferred until the menu
        // exists.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenActionReady = false;
    }

    private void startRefresh()
    {
        // With the menu item available, expanding its action view shows the busy state at once.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenActionReady = false;
        }
        else
        {
            // the refresh action is started once the options menu exists
            startProgressWhenActionReady = true;
        }
    }

    //////////////////////////////////////////////////////////////////////////////

    private MenuItem refreshItem;

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Share is placed on the action bar with its icon, or removed when shareVisible is false.
        // The refresh item is kept only when needRefreshAction is set, and a spinner requested
        // earlier starts now that the item exists.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady)
            {
                startRefresh();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean created = super.onCreateOptionsMenu(inflater, menu, false);

        return created;
    }

    //////////////////////////////////////////////////////////////////////////////

    volatile String lastBadHtml;

    /**
     * True when currentSource is non-null and differs from lastBadHtml, so a stream URL recorded
     * there is not fetched again; lastBadHtml is volatile, so a value written on another thread is
     * seen here.
     */
    private boolean isNewHtml(String currentSource)
    {
        boolean result =
                (currentSource != null && !currentSource.equals(lastBadHtml));

        return result;
    }

    /**
     * Yields audio_event.
     */
    private static String eventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    //////////////////////////////////////////////////////////////////////////////

    // hands the loaded playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Called after playlist already points at newPlaylist. When the service's list isEqualTo
        // it, only the playback state is copied; when the service's list merely matches, the
        // current track is carried over; a service list that matches neither is left in place and
        // the method returns before setPlaylist. A service with no playlist simply receives
        // newPlaylist.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    // The service list's own index is kept when its item is the one playing;
                    // otherwise the playing item is looked up in newPlaylist by identity, then by
                    // uri. Example: index 3 in the service list but the playing item sits at 5 in
                    // the new list, so areSame fails, indexOf finds 5 and newPlaylist moves to 5.
                    // An index of -1 or outside newPlaylist leaves its index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state before being handed to the
                // service.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service builds from that name.
     */
    private boolean isCachedFilePresent(String filePath)
    {
        return cacheService != null
                && filePath != null
                && filePath.length() > 0
                && new File(cacheService.getFilePath(filePath)).exists();
    }

    /**
     * Request code for the write-settings screen, checked in onActivityResult; storage permission
     * requests use the menu group ids instead.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    //////////////////////////////////////////////////////////////////////////////
}

/*
 * Shows an audio playlist in a RecyclerView under a bar of play, pause, previous, next, shuffle
 * and repeat controls, and drives playback by sending action intents to AudioService while also
 * binding to it to read its state directly. The playlist is either built at once from resource
 * arrays or, when those arrays describe an expandable list, loaded or expanded in the background
 * by Audio71288_PlaylistManager, which reports back through local broadcasts that
 * PlaylistManagerReceiver turns into a new adapter and a synced service playlist.
 * AudioServiceReceiver turns playback broadcasts into seek bar, time and title updates; the bind
 * and all three receivers are set up in onStart and torn down in onStop. A per-track context menu
 * offers track info, setting the track as ringtone, notification or alarm sound after the needed
 * permissions, sharing, and audio cache actions. Shuffle and repeat modes are kept in shared
 * preferences and copied into both the activity's playlist and the service's.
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

import java.io.File;
import java.io.IOException;

/**
 * Activity that hosts an audio playlist with playback controls.
 */
public class Audio71288 extends AndromoActivity
		implements
            View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener {

    // Checks whether the parent activity can be reached
    private static ParentChecker parentChecker = new ParentChecker();

    // Enabled flag
    private static boolean enabled = true;

    // Track info dialog view
    private View trackInfoView;

    // Track info currently showing
    int trackInfoScrollY;
    /**
     * Together with the fields that follow, these hold the text shown in the track info dialog (id
     * 2); showTrackInfoDialog fills them, onPrepareDialog copies them into the views, and
     * onSaveInstanceState and onCreate carry them across recreation under the "TrackInfo*" keys so
     * the dialog can be rebuilt after a rotation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * True from showTrackInfoDialog's showDialog(2) until the dialog's OK button or cancel; it is
     * saved with the instance state, and when restored true, onCreate loads the playlist with a
     * maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;

    // Track info currently being retrieved
    AudioItem pendingTrackItem;
    /**
     * The metadata task currently running for pendingTrackItem: a StreamInfoTask,
     * AssetMetadataTask or FileMetadataTask started in onPrepareDialog(3). Cancelling the progress
     * dialog and onDestroy cancel it, and showTrackInfoDialog clears it once a result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml with a live stream URI; when they are equal, onPrepareDialog skips the
     * stream lookup and shows empty metadata at once. It is saved and restored under
     * "LastBad7Html" so the comparison survives recreation.
     */
    volatile String lastBadHtml;

    // Track title currently showing for the stream
    private String statusText;

    // Audio service connection, playlist and current player type
    private AudioService audioService;
    /**
     * The activity's own playlist; null until built from resources or delivered by the playlist
     * manager. onServiceConnected may swap it for the service's instance when the two match, so
     * after that both sides can share one object.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Audio cache service connection and session
    private AudioCacheService cacheService;
    /**
     * Set by cacheConnection; while cacheService is null the cache context actions fall back to
     * sending intents to AudioCacheService, and the cancel action does nothing.
     */
    private boolean cacheServiceBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheSession;

    // Set ringtone receiver
    private SetRingtoneReceiver setRingtoneReceiver;

    // Audio service receiver
    private AudioServiceReceiver audioServiceReceiver;

    // Playlist manager receiver
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Local broadcast manager
    private LocalBroadcastManager localBroadcastManager;

    // Cache session synchronization
    private CacheSyncTask cacheTask;

    // Retaining instance state
    private boolean retainingInstance;

    // Toolbar color
    private int toolbarColor;

    // Recycler views
    protected RecyclerView recyclerView;
    /**
     * Used by saveListState and restoreListScroll to store and restore the first fully visible row
     * under "listIndex".
     */
    protected LinearLayoutManager layoutManager;

    // Refresh menu item
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation and consumes the flag. It is also saved with the
     * instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is set for expandable playlists and
     * saved across recreation, because onCreateOptionsMenu removes the item when it is false.
     */
    private boolean needRefreshAction;

    // Playlist expansion
    private boolean playlistExpandable;

    // If true, automatically start playback the next time we start up
    private boolean autoPlayOnStart;

    // Theme
    int themeColor = -1;

    // Playback controls
    private SeekBar seekBar;
    /**
     * These view references are looked up lazily through findViewById on first use; onStop nulls
     * seekBar and trackTitleView so they are found again after the activity restarts.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Request code for requesting external storage permission
    private int pendingRequestCode = -1;
    /**
     * With pendingRequestCode, remembers which context action (1 ringtone, 2 notification, 3
     * alarm) and which row are waiting while permission dialogs or the system settings screen are
     * showing; -1 in either means nothing is pending, and every exit path resets both.
     */
    private int pendingTrackIndex = -1;

    // Toast for mode changes
    private Toast toast = null;
    /**
     * Starting tints for the controls; applyColorTheme replaces both, first in onCreate and again
     * when the toolbar swatch is ready.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    // Service-related
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and before the connection arrives, so onStart does not bind a
     * second time; onStop resets it along with serviceBound after unbinding.
     */
    private boolean serviceBindRequested = false;

    // Context menu and share options
    private boolean ringtoneMenuEnabled = true;
    /**
     * These flags are all initialised true; onCreateItemContextMenu checks them when building the
     * menu and onContextItemSelected checks them again before acting, while shareActionEnabled
     * decides whether the toolbar share action is shown or removed.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // Time blinker
    private boolean blinkVisible = false;

    // Handler
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track to play from the "AutoPlayTrack" intent extra on a fresh launch; -1 means none.
     * Whichever of onServiceConnected and refreshPlaylistAdapter first runs with both a service
     * and a playlist tries the playback and resets this to -1.
     */
    private int autoPlayTrackIndex = -1;

    // Service connections
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; reading it through serviceRef.get()
            // can give null, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // If this playlist is the service's and it is paused, the current time starts
            // blinking, matching what AudioServiceReceiver does on a Paused broadcast.
            if (audioService != null && isCurrentPlaylistPlaying())
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                    if (progressBlinker != null)
                        progressBlinker.start();
            if (playlist != null) {
                if (audioService != null) {
                    // Synchronize playlist with service
                    Playlist p = audioService.getPlaylist();
                    // An empty service takes this activity's list; if the service already holds a
                    // matching list, the activity adopts the service's instance and hands it to
                    // the adapter so both show the same current index and state. A non-matching
                    // list in the service is left untouched.
                    if (p == null || p.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    } else if (playlist.matches(p)) {
                        playlist = p;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
                        if (adapter != null)
                            adapter.setPlaylist(p);
                    }

                    // Initiate track playback if we're supposed to start
                    // from a specific track or if we just started. As in
                    // refreshPlaylistAdapter, it plays only when the service is stopped, or
                    // paused on a different playlist.
                    boolean mayPlay = audioService.isStopped() ||
                            (audioService.isPaused() &&
                                    !playlist.matches(audioService.getPlaylist()));
                    // An explicit track index wins over the plain start-up flag, and both are
                    // cleared even when mayPlay is false, so a later reconnect does not start
                    // playback. For example, with the service paused on this same playlist,
                    // mayPlay is false, nothing plays, and the flags are still reset.
                    if (autoPlayTrackIndex >= 0) {
                        if (mayPlay)
                            playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        autoPlayOnStart = false;
                    } else if (autoPlayOnStart) {
                        if (mayPlay)
                            playTrack(0);
                        autoPlayOnStart = false;
                    }
                }
            }
            // Indicators are redrawn from the saved modes after any playlist swap above.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The shared cache file is loaded first so that the activity-specific file can then be
            // passed to mergeAndDelete against the loaded data.
            cacheService.load("audio_cache.dat");
            cacheService.mergeAndDelete("Audio71288_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // A lost cache connection also drops the session tied to it.
            cacheSession = null;
        }
    };

    // Time blinker
    private BlinkTimer progressBlinker = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    // Each tick flips the time label between visible and invisible; because
                    // blinkVisible starts false, the first tick hides the label. stopTimeBlink
                    // stops the timer and forces the label visible again.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(
                                blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    // Progress state
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs on the seek bar's message queue; position -1 from the service is shown as
            // "0:00". It reposts itself every 1000 ms only while the service reports playing, so
            // the chain ends by itself after a pause or stop.
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Builds "title (album, artist, year)" using only the non-empty parts, then appends the URI
     * for remote items, and wraps the result in the listening_to string. For example, title "T",
     * empty album, artist "A", year "Y" gives "T (A, Y)"; with no title, the URI alone is used.
     */
    private String getNowPlayingText(final AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean bAlbum = album != null && album.length() > 0;
                boolean bArtist = artist != null && artist.length() > 0;
                boolean bYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of album, artist or year is
                // non-empty; otherwise the bare title is used.
                if (bAlbum || bArtist || bYear) {
                    nowPlayingText = name + " (";
                    if (bAlbum) {
                        nowPlayingText += album;
                        if (bArtist) nowPlayingText += ", " + artist;
                        if (bYear) nowPlayingText += ", " + year;
                    } else if (bArtist) {
                        nowPlayingText += artist;
                        if (bYear) nowPlayingText += ", " + year;
                    } else if (bYear) nowPlayingText += year;
                    nowPlayingText += ")";
                } else nowPlayingText = name;
                // Remote items get their URI after a single space so a shared message carries a
                // playable link.
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) nowPlayingText += " ";
                    nowPlayingText += item.uri;
                }
            } else {
                name = item.uri;
                if (name != null && name.length() > 0)
                    nowPlayingText = item.uri;
            }
        }
        // The formatting happens even when nowPlayingText is still empty, as for a null item.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Entry point for setting a track as ringtone (1), notification (2) or alarm (3) sound once
     * writing system settings is allowed. It first records the pending action, then checks
     * external storage write permission: without it, it shows a rationale dialog or asks directly,
     * and the answer arrives in onRequestPermissionsResult with the same request code; with it, it
     * calls setTrackAudio at once.
     */
    private void setTrackAudioWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // A rationale is shown only when the system reports that one is due, for example after
            // an earlier denial; otherwise the system permission prompt is shown directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field at click time;
                                        // it is the value stored when this method was entered
                                        // unless another request replaced it in the meantime.
                                        ActivityCompat.requestPermissions(Audio71288.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes other than 1, 2 or 3 match no case and only clear the pending state below.
            switch (requestCode) {
                case 1:
                    setTrackAudio(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAudio(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAudio(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared here because, with the permission already granted, no asynchronous answer
            // will follow.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onItemClick(int trackIndex) {
        // A negative index, such as a row with no adapter position, is ignored.
        if (trackIndex < 0)
            return;
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Each entry's group id encodes the action and its item id encodes the track index;
        // onContextItemSelected decodes both. The info entry (group 6) is added only for a
        // non-null item, and the ringtone entry also needs telephony support.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneMenuEnabled && hasPhoneService())
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio71288_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected boolean isParentReachable() {
		// Reachability is checked with the "material" key through the shared static checker.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the system write-settings screen opened by
        // requestWriteSettingsPermission. On return the permission is checked again through
        // canWriteSettings rather than through resultCode; if it is allowed, the stored action
        // restarts in setTrackAudioWithPermission, which may still ask for storage permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Try again
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    setTrackAudioWithPermission(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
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
	public void onClick(View view) {
        // Play pushes this playlist into the service and starts its current index with player type
        // 0; pause and stop send the matching service actions. Previous and next control the
        // service only while it holds this playlist; otherwise they just move the local cursor and
        // redraw the rows without playing anything.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Setting the playlist first makes the TRACK_INDEX extra below refer to this
                    // list rather than to whatever the service held before.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // isCurrentPlaylistPlaying is true only when audioService is non-null, so the
                // dereference inside this branch cannot hit null.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    // Moving the local cursor changes which row is marked current, so every row is
                    // redrawn.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast confirming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, one step
                // per tap.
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
                }
            }
        }
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Check if we have the correct menu item
        int position = item.getItemId();
        // An item id of -1 cannot name a track, so such an item is passed to the base class.
        if (position == -1)
            return super.onContextItemSelected(item);

        // Groups 1 to 4 and 6 come from onCreateItemContextMenu; groups 11 to 19 are cache and
        // playback actions handled with the same position encoding.
        switch (item.getGroupId()) {
            case 1: // Set ringtone
                // Check we have permissions to set ringtone
                if (ringtoneMenuEnabled) {
                    // Writing system settings is checked first; if it is missing, the settings
                    // screen is opened and the flow resumes in onActivityResult. If it is allowed,
                    // setTrackAudioWithPermission goes on to the storage permission check.
                    if (canWriteSettings())
                        setTrackAudioWithPermission(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                }
                break;
            case 2: // Set notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        setTrackAudioWithPermission(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                }
                break;
            case 3: // Set alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        setTrackAudioWithPermission(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }
                break;
            case 4: // Share
                if (shareMenuEnabled) {
                    // The share chooser opens only when an item's text was built; a missing
                    // playlist or item gives an error toast instead.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlayingText = getNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0)
                                nowPlayingText =
                                        getString(R.string.listening_to,
                                                AppInfo.getAppName(this, themeColor));
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            case 6: // Get track info
                if (this.playlist != null) {
                    AudioItem clickedItem = this.playlist.getItem(position);
                    if (clickedItem != null) {
                        // onPrepareDialog(3) reads this item to decide which metadata task to
                        // start for the progress dialog.
                        this.pendingTrackItem = clickedItem;
                        this.showDialog(3);
                    }
                }
                break;
            case 11: // Download to cache and play
                if (this.playlist != null) {
                    AudioItem clickedItem = this.playlist.getItem(position);
                    if (clickedItem != null &&
                            clickedItem.isDownloadable() &&
                            !clickedItem.type.isLiveStream()) {
                        // Builds a deferred play request: an AudioService PLAY intent carrying the
                        // track index, player type, playlist id, manager action prefix and title,
                        // plus a PendingIntent that reloads the saved playlist JSON. The cache
                        // download then fires this intent once it completes. Each PendingIntent
                        // gets a fresh IdGenerator request code so it is not merged with an
                        // earlier one.
                        int startPlayingRequestCode = IdGenerator.next();
                        Playlist tempPlaylist = this.playlist;
                        String name = clickedItem.title;
                        Intent intentService =
                                new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null,
                                        this, AudioService.class);
                        intentService.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", position);
                        intentService.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                        if (tempPlaylist != null)
                            intentService.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID",
                                    tempPlaylist.id);
                        intentService.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio71288_PlaylistManager.getActionPrefix());
                        if (name != null && !name.isEmpty())
                            intentService.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", name);
                        // The nested load intent lets the playing side reload this activity's
                        // playlist file through the playlist manager.
                        Intent loadIntent = Audio71288_PlaylistManager.createLoadIntent(this,
                                "Audio71288_playlist.json");
                        PendingIntent playlistLoadIntent = PendingIntent.getService(this,
                                IdGenerator.next(),
                                loadIntent,
                                0);
                        intentService.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
                                playlistLoadIntent);
                        PendingIntent pendingStartPlayingIntent =
                                PendingIntent.getService(this,
                                        startPlayingRequestCode,
                                        intentService,
                                        0);
                        if (pendingStartPlayingIntent != null) {
                            // A bound cache service is called directly; otherwise the same
                            // download request goes out as a DOWNLOAD intent with AUTOPLAY true
                            // and the pending play intent attached.
                            if (cacheService != null)
                                cacheService.download(clickedItem.uri, false, true,
                                        pendingStartPlayingIntent);
                            else {
                                final Intent downloadIntent =
                                        new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
                                        clickedItem.uri);
                                downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT",
                                        pendingStartPlayingIntent
                                );
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 12: // Download to cache
                if (this.playlist != null) {
                    AudioItem clickedItem = this.playlist.getItem(position);
                    if (clickedItem != null &&
                            clickedItem.isDownloadable() &&
                            !clickedItem.type.isLiveStream()) {
                        // Same eligibility as the download-and-play action (downloadable and not a
                        // live stream), but with no autoplay intent.
                        if (cacheService != null)
                            cacheService.downloadSimple(clickedItem.uri);
                        else {
                            final Intent downloadIntent =
                                    new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
                                    clickedItem.uri);
                            downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13: // Cancel download from cache
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if (this.playlist != null && cacheService != null) {
                    AudioItem clickedItem = this.playlist.getItem(position);
                    if (clickedItem != null) {
                        cacheService.cancelDownload(clickedItem.uri);
                    }
                }
                break;
            case 14: // Play track
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause playback
                if (audioService != null &&
                        this.playlist != null) {
                    // Pause and stop act only when this row is the service's current track on this
                    // playlist; for any other row the selection is ignored.
                    boolean currentlyPlaying =
                            this.playlist.matches(audioService.getPlaylist()) &&
                                    this.playlist.isCurrentIndex(position);
                    if (currentlyPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17: // Stop playback
                if (audioService != null &&
                        this.playlist != null) {
                    boolean currentlyPlaying =
                            this.playlist.matches(audioService.getPlaylist()) &&
                                    this.playlist.isCurrentIndex(position);
                    if (currentlyPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18: // Clear track position.
                if (audioService != null &&
                        this.playlist != null) {
                    boolean currentlyPlaying =
                            this.playlist.matches(audioService.getPlaylist()) &&
                                    this.playlist.isCurrentIndex(position);
                    // Resets a track's saved position: if it is the current track, the service
                    // seeks to 0 and the cache progress is zeroed; otherwise only the cache
                    // progress is zeroed, which needs the bound cache service. The rows are
                    // redrawn only if something changed. For example, a non-current row with no
                    // cache service leaves updated false, so no redraw happens.
                    boolean updated = false;
                    if (currentlyPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(
                                    this.playlist.getUri(position),
                                    0);
                        }
                        updated = true;
                    } else {
                        if(cacheService != null) {
                            cacheService.setProgress2(
                                    this.playlist.getUri(position),
                                    0);
                            updated = true;
                        }
                    }
                    if(updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19: // Delete from cache
                if (this.playlist != null) {
                    AudioItem clickedItem = this.playlist.getItem(position);
                    if (clickedItem != null) {
                        if (cacheService != null)
                            cacheService.delete(clickedItem.uri);
                        else {
                            final Intent deleteCacheItemIntent =
                                    new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                            deleteCacheItemIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
                                    clickedItem.uri);
                            startService(deleteCacheItemIntent);
                        }
                    }
                }
                break;
            // Unknown groups go to the base class. Every handled group returns true below, even
            // when a guard inside skipped the action.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {

        // The base class runs first, so the layout is in place before the lookups below.
        super.onCreate(savedInstanceState);

        // Local broadcastmanager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio71288_activity_title);

        // The control bar is inflated from its stub; passing NO_ID means the stub does not impose
        // its own id on the inflated root. If inflation gives nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Handle play button click
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        // Play and pause buttons are kept in fields because updatePlayPauseButtons swaps their
        // visibility; the other buttons only need their click listener.
        if (playButton != null)
            playButton.setOnClickListener(this);

        // Handle pause button click
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Handle previous button click
        ImageButton ib = (ImageButton)findViewById(R.id.prev);
        if (ib != null)
            ib.setOnClickListener(this);

        // Handle next button click
        ib = (ImageButton)findViewById(R.id.next);
        if (ib != null)
            ib.setOnClickListener(this);

		// Handle shuffle indicator click
        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null)
            ib.setOnClickListener(this);

        // Handle repeat indicator click
		ib = (ImageButton) findViewById(R.id.indicator_repeat);
		if (ib != null)
			ib.setOnClickListener(this);

		// Get recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The recycler view is used later without null checks, for example in playTrack and
		// updatePlaybackUi, so the layout must contain R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        // -1 marks themeColor as not yet set; it then receives AppInfo.getAppNameResId and is only
        // passed on to AppInfo.getAppName when building share text.
        themeColor =
                themeColor == -1 ?
                        AppInfo.getAppNameResId(this) : themeColor;

        // Whether track info was being retrieved
        boolean showingInfo = false;

		// Restore saved instance state, if any.
		if (savedInstanceState != null) {

            // Whether metadata dialog is showing
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // Last html caused error
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// Getting track info for stream
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means the info progress dialog was open; showingInfo then makes
			// the playlist load below use a maximum age of 0.
			if (pendingTrackItem != null)
			    showingInfo = true;

            // Track info showing
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Status text
            statusText = savedInstanceState.getString("StatusText");
            // The restored now-playing text is shown at once, before the service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);

			// Whether to start animation
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Playlist
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // See if we are started from a notification
        boolean fromNotification = false;
        // Automatically play
        Intent i = getIntent();
        if (i != null) {
            // The auto-play track is read only on a fresh start, so recreating the activity after
            // a rotation does not replay the requested track.
            autoPlayTrackIndex = savedInstanceState == null ? i.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = i.getBooleanExtra("fromNotification", false);
        }
        // Auto-play also starts only on a fresh launch that did not come from the playback
        // notification; for example, opening from the notification leaves autoPlayOnStart false.
        autoPlayOnStart =
                savedInstanceState == null && !fromNotification;

        // If the manager is idle, the list is either expandable, so it is requested from the
        // manager and arrives later through PlaylistManagerReceiver, or it is built right here
        // from resource arrays. If the manager is already busy, no second request is sent; the
        // broadcast it will send is still received once onStart registers the receiver.
        if (!Audio71288_PlaylistManager.isLoadingOrExpanding(this)) {

            // Check if playlist is expandable
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio71288_track_types,
                            R.array.Audio71288_track_files);

            if (playlistExpandable) {

                // Expandable lists get the refresh action so the user can request a new expansion.
                needRefreshAction = true;

                // A maximum age of 0 when track info was involved, otherwise
                // DateUtils.DAY_IN_MILLIS (86,400,000 ms), so a saved playlist older than a day is
                // not reused.
                loadPlaylist(
                        showingTrackInfo || showingInfo ?
                                0 : DateUtils.DAY_IN_MILLIS);

            } else { // Playlist is straight from the list of audio files

                // Same id string as in expandPlaylist, so playlists built either way carry the
                // same id.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.id = "Audio71288/playlist_496147_504518_71288";
                Playlist.PlaylistExpander tracks =
                        expander.fromResources(this,
                                R.array.Audio71288_track_files,
                                R.array.Audio71288_track_titles,
                                R.array.Audio71288_track_descriptions,
                                R.array.Audio71288_track_types);
                // Shuffle and repeat come from the saved preferences, so a rebuilt list keeps the
                // user's last modes.
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();

                // Set adapter
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start during a manager run, the expandable flag and refresh action are
            // derived again; after recreation they come from the saved state instead.
            if (savedInstanceState == null) {
                // Check if playlist is expandable
                playlistExpandable = needRefreshAction =
                        Playlist.isExpandable(this,
                                R.array.Audio71288_track_types,
                                R.array.Audio71288_track_files);
            }

            // During a running expansion the refresh animation shows at once, or is deferred until
            // the menu exists.
            if (Audio71288_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Handle volume correctly
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Handle ad layout
        AdHelper.loadAd(this,
                (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay();
        // The rotation is remembered when a display is available; otherwise lastRotation stays -1.
        if (display != null)
            lastRotation = display.getRotation();

        // Apply theme
        applyColorTheme(-1);
	}

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleTextColor) {
        // -1 means the swatch gave no primary color, so the bar keeps its color; titleTextColor is
        // passed on as the main tint, and -1 there makes applyColorTheme fall back to the toolbar
        // theme.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyColorTheme(titleTextColor);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Dialog 2 shows metadata from the track* fields; it is created once and refilled in
            // onPrepareDialog each time it is shown. Its OK button and cancel both clear
            // showingTrackInfo so it is not restored again.
            case 2: // Track info
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                                null);
                dialog =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(R.string.audio_context_menu_track_info)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();
                break;

            // Dialog 3 is an indeterminate progress spinner shown while onPrepareDialog's metadata
            // task runs.
            case 3: // Getting track info
                ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
                dialog = gettingTrackInfoDialog;
                gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingTrackInfoDialog.setIndeterminate(true);
                gettingTrackInfoDialog
                        .setOnCancelListener(
                                new android.content.DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        // Cancelling stops the task and removes the dialog, so the
                                        // next showDialog(3) creates it again and onPrepareDialog
                                        // starts a new task.
                                        if (trackInfoTask != null) {
                                            trackInfoTask.cancel(true);
                                            trackInfoTask = null;
                                            pendingTrackItem = null;
                                            removeDialog(3);
                                        }
                                    }
                                }
                        );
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
        // When sharing is enabled, the share item is forced onto the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Create refresh action if needed
        if (needRefreshAction) {
            // Keeping a reference lets startRefreshAnimation expand the item's action view; a
            // start requested earlier, before the menu existed, is applied now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		// Menu creation is finished by the base class's three-argument overload.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {

        // Base-class handling
        super.onDelayedAdLoad();

        // Handle delayed load of ad layout
        AdHelper.loadAd(this,
                (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

	@Override
	public void onDestroy() {

        // Dismiss track info task
        if (trackInfoTask != null) {
            // The metadata task is cancelled with interruption and the pending item dropped so no
            // callback reopens a dialog on a finished activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        // Release audio service
        audioService = null;

        // Stop the time blink
        stopTimeBlink();

        // Finish
        super.onDestroy();
	}

    // Respond to menu selection
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Starts true; only branches that decline the item set it false, which sends the item to
        // the base class at the end.
        boolean itemHandled = true;

		switch (item.getItemId()) {

            // Go to the current track
            case R.id.goto_current_track:
                // Jumping to the current track is not implemented here; it only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Manually refresh the playlist
            case R.id.refresh:
                // The scroll position is saved before expanding so the list can return to it when
                // the new adapter data arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Repeat mode
            case R.id.repeat_mode_off:
                // Repeat menu choices need a playlist; without one the item is treated as
                // unhandled.
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    itemHandled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    itemHandled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    itemHandled = false;
                break;

            // Shuffle mode
            case R.id.shuffle_mode_off:
                // Shuffle choices are applied and then still passed to the base class because
                // itemHandled is set false.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemHandled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemHandled = false;
                break;

            // Stop playback
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Share list
            case R.id.share:

                // The share text prefers the service's now-playing text, skipping the no_track
                // placeholder and adding the URI for remote items. Otherwise it uses the local
                // current item, and as a last resort the app name, so the shared text is never
                // empty.
                String nowPlayingText = "";
                // Now Playing Text
                if (audioService != null && audioService.hasTrack()) {

                    // Fetch text
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, title);

                    // Also add URI
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += audioItem.uri;
                    }

                } else {

                    // Fetch audio item
                    int position = playlist != null ? playlist.getCurrentIndex() : -1;
                    // An index of -1 means no current track, leaving the text empty for the
                    // app-name fallback below.
                    if (position != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlayingText = getNowPlayingText(audioItem);
                    }
                }

                // If we don't have proper text, just use the app name
                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, themeColor));

                // Share intent
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                break;

            default:
                // If we got here, the user's action was not recognized.
                itemHandled = false;
                break;
		}
        // Handled items return true; everything else gets the base class's answer.
        return itemHandled || super.onOptionsItemSelected(item);
    }

	@Override
	public void onPause() {
	
		// Base class handling.
		super.onPause();

		// Save scroll position
		saveListState();

		// Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again during a
		// configuration change.
		retainingInstance = false;
	}

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each optional section (artist, album, year, stream status, description) is shown with
        // its heading and divider line only when its text is non-empty, and hidden entirely
        // otherwise.
        if (id == 2) { // Track info
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView)
                        trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(trackTitle != null && trackTitle.length() > 0 ?
                            trackTitle : getString(R.string.track_has_no_title));
                }
                // The same visible or gone pattern repeats below for each section, using its own
                // view ids.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)
                        trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)
                        trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)
                        trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)
                        trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)
                        trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restore scroll position of the scrollview
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the dialog's views have been laid
                        // out, restoring the position saved in onSaveInstanceState.
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) { // Getting track info
            // Preparing dialog 3 starts the metadata task for pendingTrackItem; the task's
            // listener or callback later calls back into this activity with the result.
            final AudioItem trackItem =
                    pendingTrackItem;
            if (trackItem != null) {
                // Live streams are queried with StreamInfoTask unless their URI equals
                // lastBadHtml, in which case empty metadata is shown at once.
                if (trackItem.type.isLiveStream()) {
                    if (isNewHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        StreamInfoTask.TrackListener trackInfoTaskListener =
                                new Audio71288MetadataListener(this, trackItem);
                        StreamInfoTask streamInfoTask =
                                new StreamInfoTask(trackInfoTaskListener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(trackItem.uri);
                    } else {
                        showTrackInfoDialog(trackItem, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = trackItem;
                    TrackInfoCallback listener = new Audio71288TrackInfoLoadedCallback(this, trackItem);

                    // Launch appropriate task to retrieve metadata
                    if (trackItem.isAsset()) {

                        // Asset files are opened by name within the playlist folder; for example,
                        // folder "audio" and URI "a.mp3" open "audio/a.mp3", and with no folder
                        // the URI is used as it is.
                        AssetMetadataTask amt =
                                new AssetMetadataTask(listener);
                        trackInfoTask = amt;
                        try {
                            String fileName = trackItem.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            if (folderName != null && !"".equals(folderName))
                                fileName = folderName + "/" + fileName;
                            AssetFileDescriptor afd =
                                    getAssets().openFd(fileName);
                            amt.execute(afd);
                        } catch (IOException e) {
                            // When the asset cannot be opened, the pending state is cleared and
                            // dialog 3 is removed in a posted runnable, so the removal happens
                            // after the current showDialog call returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                        }

                    } else {

                        // Any other item is read as a file by URI.
                        FileMetadataTask fileMetadataTask =
                                new FileMetadataTask(listener);
                        trackInfoTask = fileMetadataTask;
                        fileMetadataTask.execute(trackItem.uri);
                    }
                }
            } else {
                // With no pending item, for example a dialog restored without its track, the
                // spinner is removed on the next loop turn.
                if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
            }
        }
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

        // Check the correct shuffle mode.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        // The submenu item that matches the current mode is checked; the repeat switch below
        // defaults to OFF.
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on;
                MenuItem smi = subMenu.findItem(id);
                if (smi != null)
                    smi.setChecked(true);
            }
        }

		// Check the correct repeat mode.
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem smi = subMenu.findItem(id);
				if (smi != null)
					smi.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {

        // Codes 1 to 3 come from the storage permission request in setTrackAudioWithPermission;
        // the stored pendingTrackIndex names the row. The first grant result decides, and an empty
        // result, as when the request is interrupted, counts as a denial.
        switch (requestCode) {
            case 1: // Set ringtone
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAudio(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // Set notification sound
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAudio(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // Set alarm sound
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAudio(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared after every result, whether granted, denied or handled by the
        // base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {

        // Base class handling.
        super.onRestart();

        // Check playlist status
        if (playlistExpandable) {
            // For expandable lists the ad helper is reset, then the manager's status decides what
            // to do: EXPANDED starts a new expansion, SAVED reloads the file if it is at most a
            // day old, and any other status changes nothing.
            AdHelper.reset();
            PlaylistStatus playlistStatus =
                    Audio71288_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED) {
                // Load playlist with a maximum age of one day
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // Base class handling
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {

        // Base class handling
        super.onResume();
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that a configuration change is retaining the instance; onPause resets the flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

        // Base class handling
        super.onSaveInstanceState(savedInstanceState);

        // Getting track info for stream
        if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);

        // Last html caused error
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

		// Metadata dialog
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Retain scroll position of the scrollview
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read from the live dialog view so onPrepareDialog can restore
            // it after recreation.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Keys here must match the ones onCreate reads back.
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);

        // Status text on Now Playing bar
        savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {

        super.onStart();

        // Get current player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Service
        if (!serviceBound && !serviceBindRequested) {
            // The bind uses the START action with player type 0 and auto-create; playerConnection
            // then syncs playlists and the UI.
            serviceBindRequested = true;
            Intent playIntent =
                    new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null,
                            this, AudioService.class);
            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            bindService(playIntent,
                    playerConnection,
                    BIND_AUTO_CREATE);
        }

        // Create audio service receiver if necessary
        if (audioServiceReceiver == null) {
            // Receivers are created only when null, so a repeated onStart does not register twice;
            // onStop unregisters them and nulls the fields. All of them listen on the local
            // broadcast manager.
            IntentFilter intentFilter =
                    new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Create set ringtone receiver if necessary
        if (setRingtoneReceiver == null) {
            // Ringtone results from SetRingtoneService arrive here.
            IntentFilter intentFilter =
                    new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Create playlist manager receiver if necessary
        if (playlistManagerReceiver == null) {
            // Load, expand, save and error results from Audio71288_PlaylistManager arrive here.
            IntentFilter intentFilter =
                    new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71288.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71288.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71288.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71288.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes controls at once; before the service connects this shows the idle state.
        updatePlaybackUi();
	}

    @Override
    public void onStop() {

        super.onStop();

        // Save playlist if it needs to be saved
        if (playlistExpandable) {
            // An expandable list is written back through the manager unless the manager is already
            // saving or expanding.
            if (!Audio71288_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Stop cache sync task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind service
        if (serviceBound) {
            // Unbinding only when bound; both flags are reset so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Remove receivers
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

        // Clear control pointers
        trackTitleView = null;
        // Views are found again on the next use, since updatePlaybackUi and the setters look them
        // up lazily.
        seekBar = null;

        // Stop refresh animation
        stopRefreshAnimation();
    }

    @Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    /**
     * Null URIs and the URI stored in lastBadHtml count as not new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Package-private so metadata callbacks can deliver results; the work is posted to the
     * handler, which was created with the activity, so it runs on the main thread whatever thread
     * calls it.
     */
    void showTrackInfoDialog(final AudioItem trackAudioItem, final TrackMetadata trackMetadata) {

        // Prepare dialog
        trackInfoTask = null;
        pendingTrackItem = null;

        // Launch track info if we can
        if (handler != null) {
            // Order matters: the spinner (dialog 3) is removed before the fields are filled and
            // the info dialog (2) is shown.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Null or the shared empty instance (compared by identity) gives the title
                    // alone and no stream status.
                    if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
                        trackTitle = trackAudioItem.title;
                        trackShoutcast = "";
                    } else {
                        // With metadata, the title gets two line breaks and then the stream title;
                        // the status block lists online or offline, current and unique listeners,
                        // peak, maximum and bitrate, one per line.
                        final String EOL = System.getProperty("line.separator");
                        trackTitle =
                                trackMetadata.getStreamTitle().length() > 0 ?
                                        trackAudioItem.title + EOL + EOL + trackMetadata.getStreamTitle() :
                                        trackAudioItem.title;
                        String statusText = "";
                        if (trackMetadata.online == 0) {
                            statusText += getString(R.string.metadata_status_offline) + EOL;
                        } else {
                            statusText += getString(R.string.metadata_status_online) + EOL;
                        }
                        statusText += getString(R.string.metadata_current_listeners,
                                        trackMetadata.currentListeners, trackMetadata.uniqueListeners) + EOL;
                        statusText += getString(R.string.metadata_peak_listeners,
                                        trackMetadata.peakListeners) + EOL;
                        statusText += getString(R.string.metadata_max_listeners,
                                        trackMetadata.maxListeners) + EOL;
                        statusText += getString(R.string.metadata_bitrate,
                                        trackMetadata.bitrate);
                        trackShoutcast = statusText;
                    }

                    // Artist, album and year are cleared for every result, so their sections are
                    // hidden and only the description comes from the item.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = trackAudioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Scroll is reset to the top and showingTrackInfo set before showDialog, since
                    // onPrepareDialog fills the views only when that flag is true.
                    showDialog(2);

                    isNewHtml(trackAudioItem.uri);
                }
            });
        }
    }

    /**
     * The view is found lazily and kept; if it is absent, the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void stopTimeBlink() {
        // The blinker is stopped only when the time view is known, and then the label is forced
        // visible.
        if (progressBlinker != null) {
            if (currentTimeView != null) {
                progressBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib == null)
            return;
        // SHUFFLE keeps the current icon and applies the active tint; SEQUENTIAL and any other
        // mode reset the icon and apply the inactive tint.
        switch (shuffleMode) {
            case SHUFFLE:
                ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
                ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv == null)
            return;
        // OFF shows the plain repeat icon in the inactive tint, ONE_TRACK shows the repeat-one
        // icon in the active tint, and ALL_TRACKS shows the plain icon in the active tint.
        switch (repeatMode) {
            case OFF:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                int activeRepeatColor =
                        ThemeUtils
                                .resolveColor(this,
                                        R.attr.colorPrimary);
                iv.setColorFilter(activeRepeatColor);
                iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies the mode to the service, the local playlist and the indicator, then stores it under
     * "REPEAT_MODE" with a synchronous commit so getRepeatMode sees it at once. Menu choices pass
     * null text and show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String responseText) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (responseText != null && responseText.length() > 0) {
            showToast(responseText);
        }
    }

    /**
     * Shuffles the local list, then shuffles the service's list only if there is no local list or
     * the two orders differ. When the service holds the same object as playlist, as after
     * onServiceConnected adopts it, hasSameOrder is true and the list is not shuffled a second
     * time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String responseText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        if (audioService != null) {
            Playlist p = audioService.getPlaylist();
            if (p != null) {
                p.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    if (playlist == null || !p.hasSameOrder(playlist))
                        p.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (responseText != null && responseText.length() > 0) {
            showToast(responseText);
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the button constant; back or
        // an outside tap goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible: pause shows only when playing is true and the
     * service holds this playlist, so playback of another activity's list still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {

        // Show the pause button only while the current playlist is playing
        boolean showPauseButton =
                playing && isCurrentPlaylistPlaying();

        // Update play button
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPauseButton)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        // Update pause button
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPauseButton)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Records the pending action, then asks before opening the system write-settings screen for
     * this package with request code 50; onActivityResult resumes the action. Declining or
     * cancelling clears the pending state.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "com.pridetia.quranaudiolengkap30juz"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * One Toast is reused, so rapid shuffle or repeat taps replace its text instead of queuing
     * separate toasts.
     */
    private void showToast(String responseText) {
        if (responseText != null && responseText.length() > 0 ) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(responseText);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    // Apply color theme
    private void applyColorTheme(int mainColor) {

        // Use the toolbar theme color unless a color was given
        if (mainColor == -1) {
            // With -1, the active tint comes from the toolbar theme's primary color when that
            // theme attribute resolves; otherwise the given color is used.
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                activeColor =
                        ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        } else
            activeColor = mainColor;
        // The inactive tint defaults to the active tint and is derived from it only when a toolbar
        // theme exists.
        inactiveColor = activeColor;

        // Handle inactive color for shuffle and repeat indicators
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            inactiveColor =
                    ThemeUtils.getInactiveColor(
                            ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);

        // Set play button tint
        ImageView iv = (ImageView) findViewById(R.id.play);
        // Playback buttons, title and time labels take the active tint; the shuffle and repeat
        // indicators start inactive until updateShuffleIndicator and updateRepeatIndicator tint
        // them by mode.
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Set pause button tint
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Set track title color
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(activeColor);

        // Set Time text color
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(activeColor);

        // Set previous button tint
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Set next button tint
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Set shuffle button tint
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Set repeat button tint
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Set Time total text color
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(activeColor);
    }

    /**
     * Checks external storage, a playlist, a valid index, that the item is not a live stream, and
     * telephony support for ringtones, with a toast explaining each failure. It then hands the
     * item, folder and type to SetRingtoneService, whose outcome comes back as a broadcast to
     * SetRingtoneReceiver.
     */
    private void setTrackAudio(int itemPosition, int audioType) {
        if (isExternalStorageMounted()) {
            // Create a set ringtone request
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(itemPosition))
                    audioItem = playlist.getItem(itemPosition);
                else
                    audioItem = null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) { // streaming
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(audioType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only ringtones need telephony; notification and alarm sounds go ahead on
                        // devices without a phone.
                        boolean hasCallingFeature = hasPhoneService();
                        if (!hasCallingFeature && audioType == RingtoneManager.TYPE_RINGTONE)
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        else { // Just start service and let it do all the work!
                            Intent ringtoneServiceIntent =
                                    new Intent(this, SetRingtoneService.class);
                            ringtoneServiceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            ringtoneServiceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            ringtoneServiceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE",
                                    audioType);
                            startService(ringtoneServiceIntent);
                        }
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(audioType)), Toast.LENGTH_LONG).show();
    }

    private void setTrackTitle(String title) {

        // The text is stored even if the view is missing, so onSaveInstanceState keeps it and
        // onCreate can show it again.
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Moves the playlist cursor, then reads the item from the adapter; with a service, it pushes
     * the playlist and sends PLAY with the index. trackTitleView is nulled so updatePlaybackUi
     * takes the title from the service. Without a bound service it binds using the play intent,
     * and playerConnection refreshes the UI on connect.
     */
    private void playTrack(int position) {

        // Set current item and initiate play when service is attached to activity
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Play track
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem =
                adapter != null ? (AudioItem) adapter.getItem(position) : null;
        // Without a service nothing is played, but the cursor move above still stands.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", position);
            // Start the service
            startService(intent);
            // Clear track title so that it is set by service
            trackTitleView = null;
            // Bind to service
            if (!serviceBound) {
                // Marked as requested so onStart does not bind a second time before the connection
                // arrives.
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else // Update view
                updatePlaybackUi();
        }
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException, so callers must pass one of these three.
     */
    private String getSoundTypeName(int audioType) {
        int resId;
        switch (audioType) {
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
                throw new IllegalArgumentException("Invalid type: " + audioType);
        }
        return getString(resId);
    }

    /**
     * Seeds the manager with an empty playlist that carries this list's id, modes and owner, then
     * sends EXPAND with the resource array ids, the JSON file name and a request to save after
     * expanding. The result comes back as PLAYLIST_EXPANDED, which stops the animation started
     * here.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71288.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio71288_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.id = "Audio71288/playlist_496147_504518_71288";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio71288_PlaylistManager.setLoadedPlaylist(expander.build());
        i.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio71288_track_files);
        i.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio71288_track_titles);
        i.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio71288_track_descriptions);
        i.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio71288_track_types);
        i.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                "Audio71288_playlist.json");
        // Saving after expanding lets the next launch load the file instead of expanding again.
        i.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        startRefreshAnimation();
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as click and menu listener; later calls
        // swap in the new playlist and keep the adapter.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this,
                            playlist,
                            R.layout.audio_list_row_audio71288));
        else {
            PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Restores the saved scroll row after new data arrives.
        restoreListScroll();
        // Same auto-play rule as onServiceConnected: play only if the service is stopped, or
        // paused on a different playlist. The flags are cleared either way, so only one of the two
        // paths ever triggers it.
        if (playlist != null) {
            if (audioService != null) {
                // Initiate track playback if we're supposed to start
                // on a specific track or if we just started
                if (autoPlayTrackIndex >= 0) {
                    boolean isSamePlaylist =
                            playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() &&
                                    !isSamePlaylist))
                        playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    boolean isSamePlaylist =
                            playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() &&
                                    !isSamePlaylist))
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }
    }

    /**
     * A named preferences file holds the shuffle and repeat modes; the list scroll uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.pridetia.quranaudiolengkap30juz.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved value wins; since loadSavedRepeatMode substitutes "OFF" when nothing is stored,
     * the playlist and service fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if(audioService != null){
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if(audioService != null){
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences sharedPrefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (sharedPrefs != null) {
            // The stored name is turned back into the enum by valueOf, which throws
            // IllegalArgumentException for a name that is not a constant.
            String value = sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences sharedPrefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (sharedPrefs != null) {
            // Same scheme for shuffle, defaulting to SEQUENTIAL.
            String value = sharedPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }
        return shuffleMode;
    }

    /**
     * Asks the manager to load the saved JSON if it is no older than maxAgeMillis; it answers with
     * PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver expand from scratch.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent i = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71288.PlaylistManager.action.LOAD", null,
                Audio71288.this, Audio71288_PlaylistManager.class);
        i.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                "Audio71288_playlist.json");
        i.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    private void restoreListScroll() {
        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
        if (sharedPrefs != null) {
            // Defaults to the top row when nothing was saved.
            int index = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    private void saveListState() {
        int index = -1;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list, and is stored as 0 so
            // restoreListScroll gets a valid position.
            index = index == -1 ? 0 : index;
            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The playback state name and current index are written alongside the
                        // scroll row.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist matching this one, whether it is playing, paused
     * or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 writing system settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

	private boolean hasPhoneService() {
        TelephonyManager tm =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager is treated as having a phone; otherwise any phone type other
        // than NONE counts.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Whether the cached file for the given name exists
    private boolean isCachedFileAvailable(String fileName) {
        // Needs a bound cache service and a non-empty name, then checks the cache service's path
        // for that name on disk.
        return cacheService != null &&
                fileName != null &&
                fileName.length() > 0 &&
                new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Expanding the refresh item's action view shows progress; with no menu item yet, the request
     * is stored and applied in onCreateOptionsMenu.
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
     * The pending flag is cleared even when there is no item to collapse, so a stopped animation
     * does not start later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void updatePlaybackUi() {

        // Update seekbar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // When the service holds this playlist, the bar is enabled with the duration as maximum,
        // the current position and both times are shown, and the one-second updater starts if
        // playing. Otherwise the bar is disabled and reset to 0:00 with the no_track title.
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                // millis holds the position first, then the duration. -1 from either shows 0:00.
                int millis = -1;
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is used only when no title view is cached or the status is
                    // missing or is the no_track placeholder, so a title set by a broadcast is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    // millis holds the position here; -1 shows as 0:00 with progress 0.
                    millis = audioService.getCurrentPosition();
                    String currentTime;
                    if (millis != -1) {
                        seekBar.setProgress(millis);
                        currentTime = TimeFormatter.format(millis);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    // The same variable is reused for the duration; for example, a duration of -1
                    // shows a total of 0:00.
                    millis = audioService.getDuration();
                    String totalTime;
                    if (millis != -1) {
                        totalTime = TimeFormatter.format(millis);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTimeText(totalTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener acts only on user drags and only seeks while this playlist is the
                // service's; the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int seekPosition, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isCurrentPlaylistPlaying())
                                        audioService.seekTo(seekPosition);
                                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Update other buttons
                seekBar.setEnabled(false);
                // Idle state: the stopped blink and the rows are redrawn so no track stays marked
                // as current.
                seekBar.setProgress(0);
                // Show play, hide pause
                updatePlayPauseButtons(false);
                // Update current time
                setCurrentTimeText("0:00");
                // Update total time
                setTotalTimeText("0:00");
                // Reset track title
                setTrackTitle(getString(R.string.no_track));
                // Stop blinking
                stopTimeBlink();
                // Update item state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist() {
        Intent i = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71288.PlaylistManager.action.SAVE", null,
                Audio71288.this, Audio71288_PlaylistManager.class);
        i.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                "Audio71288_playlist.json");
        // The manager reads the playlist from this static hand-off, so it is set before the SAVE
        // intent is sent.
        Audio71288_PlaylistManager.setLoadedPlaylist(playlist);
        startService(i);
    }

    // Re-syncs the service's current item into the given playlist and pushes it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Makes newPlaylist the service's list while keeping the service's current track. If the
        // service's list differs but matches, the current index is carried over; if it does not
        // match, the method returns without touching the service. In every other case the
        // service's playback state is copied and newPlaylist is pushed to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // Callers assign the playlist field to newPlaylist first, so this compares the
                // service's list with the new one.
                if (!serviceList.isEqualTo(playlist)) {

                    // Only re-sync the current item if it's the same list
                    if (!serviceList.matches(newPlaylist))
                        return;

                    // Get current service item & index if any
                    int index = serviceList.getCurrentIndex();
                    // The service list's own index is used unless it is -1 or its item differs
                    // from the service's current item; then the item is found in the new list by
                    // equality, then by URI. For example, if one item is inserted ahead of the
                    // playing one, index 4 becomes 5.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                        } else
                            index = -1;
                    }

                    // An index that is invalid, such as -1 when the item is absent, leaves the new
                    // list's cursor as it was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Always update activity playlist state to that of service
                newPlaylist.playbackState = audioService.getState();
            }

            // Pushing the list here also happens when the service had no playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both ringtone outcomes are received without any UI change.
            if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No action now
            } else if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action)) {
                // No action now
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service holds this playlist, so another activity's
            // playback does not change these controls.
            String action = intent.getAction();
            // Bail if not current playlist
            if (!isCurrentPlaylistPlaying())
                return;
            // Player state changed (playing/paused/stopped)
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name an AudioService.PlaybackState constant for the valueOf
                // in the switch below.
                String state =
                        intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button and resets the position
                    // and time; the blink is stopped.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Playing does a full refresh, which also starts the progress updater.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused shows play and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null)
                            progressBlinker.start();
                        break;
                    // Stopped resets the bar and time and clears a real title to an empty string,
                    // leaving the no_track placeholder unchanged.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Rows are redrawn after any state change so the current row's indicator follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar and time only while a seek bar is known.
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; text arriving while the service is
                // stopped and a real title is showing is replaced by an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing yet
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line.
                String errorMessage =
                        intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Notify user
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // updateService is computed before the playlist is replaced: it is true when the
            // service has no list or its list matches the activity's old list. The loaded list
            // then gets the saved modes, is synced with the service, shown, written back, and
            // pushed to the service if updateService is set.
            if ("com.pridetia.quranaudiolengkap30juz.Audio71288.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the result over through a static accessor rather than the
                // broadcast intent.
                Playlist p = Audio71288_PlaylistManager.getLoadedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync the service with the loaded playlist
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    // Update indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save this updated playlist
                    savePlaylist();

                    if (updateService){
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update play state
                    updatePlaybackUi();
                    // After the refresh, a paused service on this playlist resumes the blinking
                    // time, as in onServiceConnected.
                    if (audioService != null && isCurrentPlaylistPlaying())
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                            if (progressBlinker != null)
                                progressBlinker.start();
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so a full expansion is requested.
                expandPlaylist();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71288.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except there is no save here, since expandPlaylist asked
                // the manager to save after expanding; the refresh animation stops whatever the
                // result.
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio71288_PlaylistManager.getLoadedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync the service with the expanded playlist
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    // Update indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stop the refresh animation
                stopRefreshAnimation();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71288.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing yet
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71288.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Get status
                String statusText = intent.getStringExtra(
                        "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                // changes the UI, by stopping the refresh animation.
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:

                            // Remove refresh animation
                            stopRefreshAnimation();

                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings each playlist item's cache record in line with the files on disk
     * and the service's playback. Its result tells onPostExecute whether to redraw the rows.
     */
    final class CacheSyncTask extends
            AsyncTask<Void, String, Boolean> {

        Audio71288 activity;

        @Override
        protected Boolean doInBackground(Void... args) {
            Playlist playlist = activity.playlist;
            boolean updated = false;
            if (playlist != null && activity.cacheService != null) {
                // Both settings are read once per run, so a change during the run takes effect on
                // the next run.
                final boolean config_cacheTrack =
                        CacheSettings.isCacheEnabled();
                final boolean config_queueTrack =
                        CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentList =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another list, the current item is a placeholder and
                    // isCurrentList is false, so no row gets a live playback status.
                    AudioItem currentItem = isCurrentList ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // The downloaded flag stays set only if caching is on and the file
                                // exists; a DOWNLOADED state without the flag is promoted when the
                                // file exists and reset to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(config_cacheTrack && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (config_cacheTrack && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.cacheService.setDownloaded(uri, true);
                                    else
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    updated = true;
                                }

                                // Start queued downloads, stop stale playing/streaming states
                                CacheItem.CacheState itemState = cacheItem.state;
                                // With auto-download on, QUEUED downloadable, non-live items start
                                // downloading; PLAYING or STREAMING records on anything but the
                                // service's current item become STOPPED.
                                if (config_queueTrack && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.cacheService.downloadSimple(item.uri);
                                } else if ((itemState == CacheItem.CacheState.PLAYING ||
                                        itemState == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentList || !isCurrentItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // If this is the currently playing/paused item, update the status
                            if (isCurrentList && isCurrentItem) {
                                // The current item gets STREAMING or PLAYING while playing and
                                // PAUSED while paused; a stopped current item is skipped by the
                                // continue and keeps its record.
                                CacheItem.CacheState itemState;
                                if (activity.audioService.isPlaying()) {
                                    itemState = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    itemState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(uri, itemState);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and no playback status is
                    // touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record counts as updated only when it was changed; items whose
                                // files match their flags are skipped by the continue statements.
                                if (cacheItem.downloaded) {
                                    if (config_cacheTrack && activity.isCachedFileAvailable(cacheItem.fileName))
                                        continue;
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (config_cacheTrack && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.cacheService.setDownloaded(uri, true);
                                    else
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected void onCancelled() {}

        @Override
        protected void onPostExecute(Boolean updated) {
            // The rows are redrawn only if the task was not cancelled, something changed and the
            // list view still exists.
            if (!isCancelled() &&
                    updated &&
                    activity.recyclerView != null) {
                // Notify item to redraw
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}

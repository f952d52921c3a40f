/*
 * Drives a playlist screen: a RecyclerView of tracks plus transport controls (play, pause,
 * previous, next, shuffle, repeat and a seek bar) that act on AudioService through a bound
 * connection and started-service intents. The playlist is either built straight from the
 * Audio71263 resource arrays or, when Playlist.isExpandable says so, loaded, expanded and saved by
 * Audio71263_PlaylistManager, which answers with local broadcasts handled by
 * PlaylistManagerReceiver. AudioServiceReceiver turns the service's state, position, now-playing
 * and error broadcasts into UI updates. Shuffle and repeat choices are written to shared
 * preferences and pushed to both this screen's playlist and the service's. onCreate must set
 * localBroadcastManager before onStart registers the receivers; onStart binds and registers, and
 * onStop unbinds and unregisters. The row context menu routes by group id to ringtone setting
 * behind two permission steps, sharing, track-info dialogs and cache commands.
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

public class Audio71263 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it
     * whether the "material" parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Holds -1 until onCreate fills it with the app-name resource id from AppInfo. The share paths
     * pass it to AppInfo.getAppName for the fallback "listening to" text when a track yields no
     * description.
     */
    int defaultTitleId = -1;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance, which the platform calls when the
     * activity is being recreated for a configuration change. It is reset to false in onPause.
     */
    private boolean configChanging;

    /**
     * Taken from the binder's serviceRef in onServiceConnected and nulled in onDestroy. Most
     * playback actions check it for null and skip the service call when it is missing. Some
     * transport branches in onClick instead fall back to moving only the local playlist cursor.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set just before bindService and cleared in onStop. It keeps onStart from issuing a second
     * bind while the first one is still waiting for onServiceConnected.
     */
    private boolean serviceStartRequested = false;
    private boolean cacheBound;
    /**
     * The three receivers are created and registered in onStart when null, then unregistered and
     * nulled in onStop. The null check is what lets the next onStart register fresh ones.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheService cacheService;
    /**
     * Cleared when the cache service disconnects; nothing else in this class assigns it.
     */
    private CacheSession cacheSession;
    /**
     * Cancelled and dropped in onStop so a background sync cannot write into a stopped screen's
     * list.
     */
    private CacheSyncTask cacheTask;

    /**
     * The refresh action item. It is kept only while needRefreshAction is true and is needed to
     * expand or collapse its action view as the refresh animation.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    /**
     * Records that startRefreshAnimation ran before the options menu existed. onCreateOptionsMenu
     * replays the animation, and the flag survives rotation through the
     * "StartProgressWhenActionReady" bundle key.
     */
    private boolean refreshAnimating;

    /**
     * The inflated track-info dialog content, set in onCreateDialog(2); onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 shows. It is saved as a
     * Parcelable so a recreated activity can restart the fetch in onPrepareDialog.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask infoLoadTask;
    /**
     * volatile because it may be touched off the main thread. isDifferentFromLastBadHtml compares
     * a track URI against it so a live-stream lookup for that URI can be skipped.
     */
    volatile String lastBadHtml;

    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;

    /**
     * Left null to force refreshPlaybackUi to re-read the now-playing text. playTrack and onStop
     * null it for that reason, and setTrackTitle looks the view up again lazily.
     */
    private TextView trackTitleText = null;
    /**
     * Mirrors the last text given to setTrackTitle even when the view is missing. It is compared
     * with the no_track string to decide whether a real title is showing.
     */
    private String statusText;

    private Playlist playlist;
    /**
     * True when the track arrays describe a playlist that the manager must load or expand. It
     * decides whether onStop saves the file and onRestart reloads it, and it is kept across
     * rotation.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once both a playlist and a bound service exist. It is set on a
     * fresh launch that did not come from a notification, and cleared once it has been acted on.
     */
    private boolean autoPlayPending;
    /**
     * Ringtone flow state, -1 meaning nothing pending. The code holds the menu group (1 ringtone,
     * 2 notification, 3 alarm), which also serves as the permission request code; the index is the
     * track to use once permission arrives.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Default colours used until applyThemeColors replaces them from the toolbar swatch or the
     * theme.
     */
    private int primaryColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    private int toolbarColor;

    /**
     * These flags gate both the context-menu entries that onCreateItemContextMenu adds and the
     * handling in onContextItemSelected. A disabled group's click is consumed without doing
     * anything.
     */
    private boolean menuRingtoneEnabled = true;
    private boolean menuNotificationEnabled = true;
    private boolean menuAlarmEnabled = true;
    private boolean menuShareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Also read by CacheSyncTask through its activity field, which is why it is not private.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Flips on each blinker tick so currentTimeText alternates between visible and invisible while
     * playback is paused.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Started when the service reports Paused on this playlist and stopped through stopTitleBlink,
     * which also forces the time text visible again. The runnable does nothing until
     * currentTimeText has been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public final void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(TextView.VISIBLE);
                } else {
                    currentTimeText.setVisibility(TextView.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Display rotation captured at the end of onCreate, -1 if no display was returned.
     */
    private int rotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read on a fresh launch only.
     * It takes priority over autoPlayPending and is reset to -1 once handled.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs on the main thread after bindService succeeds. It reconciles this screen's playlist
     * with the one the service already holds, then fires any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service rather than the service itself; a
            // cleared reference leaves audioService null, and the null checks below then skip the
            // playlist work.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refresh before the playlist reconciliation below, so the controls reflect whatever
            // the service was already doing.
            refreshPlaybackUi();
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Service has no tracks: give it this screen's playlist, reset startIndex and turn
                // autostart off so nothing begins playing just because of the bind.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Autoplay may interrupt a stopped service or one paused on another playlist. A
                // service paused on this playlist is left paused. Example: autoPlayTrack 3,
                // service stopped, so playTrack(3) runs.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    // Both flags are cleared whether or not playback started, so a later reconnect
                    // does not replay the request. If playlist is still null they are kept for
                    // refreshPlaylistAdapter.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Run after the reconciliation so the indicators reflect the saved preference, or the
            // adopted playlist's mode if no preference exists.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps pointing at the old object until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, loads the shared cache index from "audio_cache.dat" and then merges the
     * per-screen "Audio71263_cache.dat" into it and deletes it, in that order.
     * onServiceDisconnected also drops the cache session.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.load("audio_cache.dat");
            cacheService.mergeAndDelete("Audio71263_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent screen classes come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onClick(View view) {
        // The buttons wired in onCreate all route here; the view id picks the action.
        if (view == null) {
            return;
        }
        int id = view.getId();
        Intent intent;
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the service this screen's playlist first, so the intent's TRACK_INDEX
                // refers to these tracks. The index is the playlist's current index, or 0 with no
                // playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                // getClass targets the intent at the concrete class of the bound service object.
                Class serviceClass = audioService.getClass();
                intent = new Intent(audioService.getPlayAction(), null, this, serviceClass);
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                startService(intent);
                String eventAction = getEventAction();
                String screenTitle = getActivityTitleForAnalytics();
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
            // When the service holds this playlist, previous is sent to the service. Otherwise
            // only the local cursor moves and the rows redraw so the highlight follows. With no
            // playlist a toast reports the error.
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
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches to
            // SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, and back to OFF, with a toast naming
            // the new mode.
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
     * Asks the playlist manager service to rebuild the playlist from the track resource arrays.
     * The result comes back as PLAYLIST_EXPANDED, or as ERROR with status ERROR_EXPANDING, to
     * PlaylistManagerReceiver, which stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71263.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio71263_PlaylistManager.class);
        // The manager reads the playlist through a static handoff, so setCurrentPlaylist must run
        // before the EXPAND intent is sent. The shell carries the same id as the one onCreate
        // builds, along with the current shuffle and repeat modes.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio71263/playlist_496147_504518_71263";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist currentPlaylist = expander.build();
        Audio71263_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71263_track_files);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71263_track_titles);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71263_track_descriptions);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71263_track_types);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71263_playlist.json");
        // Asks the manager to write the expanded result to Audio71263_playlist.json, the file
        // later LOAD requests read back.
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist. Then it restores
     * the saved scroll position and fires a pending autoplay when a service is bound.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio71263);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        // Pending autoplay fires only when the service isStopped(), or is paused on a different
        // playlist. A service paused on this same playlist stays paused. Without a bound service
        // the flags are kept for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsAreSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreSame)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not playback started, so a later adapter refresh does not
                // replay the launch request.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistsAreSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreSame)) {
                    playTrack(0);
                }
            } else return;
            autoPlayPending = false;
        }
    }

    /**
     * Every screen opening this file name shares the same shuffle and
     * repeat settings.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of sources: saved preference, then playlist, then service, then OFF.
     * getSavedRepeatMode returns null only when the preference object is null, since a missing key
     * yields OFF; the later fallbacks apply only in that case.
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
     * Same precedence as getRepeatMode: saved preference, playlist, service, SEQUENTIAL. A missing
     * preference key yields SEQUENTIAL, so the fallbacks apply only when the preference object is
     * null.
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

    @Override
    public void onStart() {
        super.onStart();
        // The player type is re-read on each start so a change made in the settings is picked up.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding happens once per started period; both flags are reset in onStop so the next
        // onStart binds again.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running. audioService stays null
            // until onServiceConnected runs later on the main thread.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // localBroadcastManager must already be set by onCreate. The audio receiver covers state,
        // now-playing text, position, track changes and errors; TRACK_CHANGED is filtered but has
        // no branch in AudioServiceReceiver.
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Playlist manager results for this screen's action prefix. PLAYLIST_SAVED is filtered but
        // has no branch in PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71263.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71263.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71263.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71263.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Updates the controls with what is known now; onServiceConnected refreshes again once the
        // bind completes.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saving is skipped while the manager is still saving or expanding, so that work is not
        // overlapped with a SAVE request.
        if (playlistExpandable && !Audio71263_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding here resets both bind flags so onStart rebinds from scratch.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these view references makes the next refreshPlaybackUi look them up again and
        // rewrite the title. Clearing seekBar also ends the progressUpdater loop, which checks it
        // for null.
        trackTitleText = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the system write-settings screen opened by
        // requestWriteSettingsPermission. If the permission is now granted, the stored group and
        // track resume the ringtone flow; otherwise the pending pair is cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkStoragePermissionAndSetRingtone(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Persists the first fully visible row, the playback state and the current track so
        // restoreListScroll can return to them.
        saveListState();
        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist the manager's status decides how to resume: EXPANDED rebuilds
        // from resources; SAVED reloads the file with an age limit of 86400000 ms, which is 24
        // hours.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Audio71263_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The track-info state is written here and read back in onCreate under the same keys;
        // "LastBad7Html" is spelled as the read side expects.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read from the live dialog view, so a rotated track-info dialog
            // reopens at the same place.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Refresh flags and playlistExpandable are kept so a recreated activity restores the
        // refresh action and its animation without asking the manager again.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Cancels a pending metadata load so its callback does not try to show a dialog on a
        // destroyed activity.
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingTrackInfoItem = null;
        stopTitleBlink();
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Moves the playlist cursor first so the adapter and the service both see the new index. The
     * item is then fetched through the adapter; if the adapter, item or service is missing, only
     * the cursor moves.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(track) : null;
        if (item != null && audioService != null) {
            // The service gets this screen's playlist with autostart off; the explicit play intent
            // below is what starts playback at the given index.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Class serviceClass = audioService.getClass();
            Intent intent = new Intent(audioService.getPlayAction(), null, this, serviceClass);
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", track);
            startService(intent);
            // Forces refreshPlaybackUi to re-read the now-playing text for the new track.
            trackTitleText = null;
            if (!serviceBound) {
                serviceStartRequested = true;
                // If not bound yet, the play intent doubles as the bind intent, and
                // onServiceConnected refreshes the UI when the bind completes.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * True when the service's playlist matches this screen's, whether it is playing, paused or
     * stopped. Many handlers use it to ignore a service busy with another screen's playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index, such as a row with no adapter position, is ignored.
        if (index < 0) return;
        playTrack(index);
        String eventAction = getEventAction();
        String screenTitle = getActivityTitleForAnalytics();
    }

    /**
     * Hands the live playlist to the manager through its static setter, then asks it to write
     * Audio71263_playlist.json.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71263.PlaylistManager.action.SAVE", null, this, Audio71263_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71263_playlist.json");
        Audio71263_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver expand from resources. The age limit is passed on to the manager as given.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71263.PlaylistManager.action.LOAD", null, this, Audio71263_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71263_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Write-settings is a runtime grant from Android 6.0 (API 23); below that the check reports
     * true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Stored before the dialog so onActivityResult can resume the same group and track after
        // the user returns from system settings.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The OK button opens the system page for changing system settings, scoped
                        // to this package with a "package:" URI. The result comes back to
                        // onActivityResult with request code 50.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.pridetia.quranaudiolengkap30juz");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and, for a ringtone, a device with telephony. Each failure shows its own toast. Only then
     * does SetRingtoneService get the item, folder and type.
     */
    private void startSetRingtone(int trackIndex, int type) {
        if (!isExternalStorageMounted()) {
            // getSetTypeLabel throws for a type other than ringtone, notification or alarm; the
            // callers here pass only those three RingtoneManager constants.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", selectedItem);
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * With the menu item present, its action view is expanded at once; otherwise refreshAnimating
     * records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Rebuilds the whole control area from the service. Controls are live when the service holds
     * this playlist. The seek bar is looked up fresh, and a null seek bar skips everything.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar works in the service's own position units, so getDuration sets
                    // the maximum and getCurrentPosition the progress.
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when there is no cached view, no status text, or
                    // the status is the "no track" text. This keeps an error message shown by the
                    // receiver from being overwritten.
                    if (trackTitleText == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    // A position of -1 means the service has none yet, shown as progress 0 and
                    // "0:00"; the duration below uses the same -1 rule.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    seekPosition = audioService.getDuration();
                    String totalTimeString = seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00";
                    setTotalTimeText(totalTimeString);
                    if (audioService.isPlaying()) {
                        // Starts the once-per-second progressUpdater loop while playing; the loop
                        // ends itself when playback stops.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on each refresh. Only user drags seek the service, and
                // only while the service still holds this playlist; the time label follows the
                // drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar s) {
                    }

                    public final void onStopTrackingTouch(SeekBar s) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Polls the service every 1000 ms while it is playing. The loop ends when the service reports
     * not playing, audioService is null, or seekBar has been nulled by onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int seekPos = audioService.getCurrentPosition();
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    String time = TimeFormatter.format(seekPos);
                    setCurrentTimeText(time);
                } else {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Stops the pause blink and forces the time visible so it is not left hidden mid-blink.
     */
    private void stopTitleBlink() {
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(TextView.VISIBLE);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows when playing is true and the service
     * holds this playlist, so a service playing another screen's list leaves play visible here.
     */
    private void updatePlayButtons(boolean playing) {
        boolean show = false;
        if (playing && isCurrentPlaylistPlaying()) {
            show = true;
        }
        // Buttons are looked up lazily, since onCreate may run before the controls stub is
        // inflated.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * statusText is updated even if the view cannot be found, so later checks against the "no
     * track" text still see the intended state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleText == null) {
            trackTitleText = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(title);
        }
    }

    private void setCurrentTimeText(String absolute) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(absolute);
        }
    }

    private void setTotalTimeText(String absolute) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(absolute);
        }
    }

    /**
     * A colour of -1 means none was supplied. The primary colour is then resolved from the toolbar
     * theme attribute; if that attribute is missing, the previous primaryColor is kept.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor != -1) {
            this.primaryColor = primaryColor;
        } else {
            int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attr));
                this.primaryColor = primaryColor;
            }
        }
        // tintColor is the theme's inactive variant of the primary colour. It marks shuffle and
        // repeat as off, while the primary colour marks them on and colours the transport buttons
        // and texts.
        tintColor = this.primaryColor;
        int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attr), this.primaryColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * The item id carries the track index, set as the menu item id in onCreateItemContextMenu, and
     * the group id selects the action. An id of -1 belongs to no track and goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                // Groups 1 to 3 set the ringtone, notification or alarm sound. A disabled group
                // consumes the click; otherwise write-settings is checked first and storage
                // permission second, each possibly asking the user.
                if (!menuRingtoneEnabled) return true;
                if (canWriteSettings()) {
                    checkStoragePermissionAndSetRingtone(1, trackIndex);
                } else {
                    requestWriteSettingsPermission(1, trackIndex);
                }
                break;
            case 2:
                if (!menuNotificationEnabled) return true;
                if (canWriteSettings()) {
                    checkStoragePermissionAndSetRingtone(2, trackIndex);
                } else {
                    requestWriteSettingsPermission(2, trackIndex);
                }
                break;
            case 3:
                if (!menuAlarmEnabled) return true;
                if (canWriteSettings()) {
                    checkStoragePermissionAndSetRingtone(3, trackIndex);
                } else {
                    requestWriteSettingsPermission(3, trackIndex);
                }
                break;
            case 4:
                // Share builds a plain-text "listening to" line from the track's metadata, falling
                // back to the app name when the description is empty, and hands it to the system
                // chooser through ACTION_SEND.
                if (!menuShareEnabled) return true;
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        String text = buildTrackDescription(selectedItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            // Track info stores the item, then shows progress dialog 3; onPrepareDialog for that
            // dialog starts the metadata load.
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        pendingTrackInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    // Download-then-play applies to downloadable, non-live items. The play intent
                    // names the track, playlist id and manager prefix, plus a PendingIntent that
                    // can reload the playlist file.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = selectedItem.title;
                        Intent playIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX", Audio71263_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio71263_PlaylistManager.createLoadIntent(this, "Audio71263_playlist.json");
                        int loadRequestCode = IdGenerator.next();
                        // Each PendingIntent gets its own code from IdGenerator.next().
                        // PendingIntent matching ignores extras, so reusing a code with an equal
                        // intent would return an earlier PendingIntent carrying old extras.
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service gets the download call directly with the play
                            // PendingIntent. Otherwise a DOWNLOAD intent carries the same
                            // PendingIntent with AUTOPLAY set to true.
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getEventAction();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download without playing; same downloadable and non-live checks as group 11,
                // with AUTOPLAY false on the intent path.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", selectedItem.uri);
                            cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            cacheService.downloadSimple(selectedItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; without one the click is consumed and
                // nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both play the chosen track.
                playTrack(trackIndex);
                getEventAction();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop only act when the service holds this same playlist and the index
                // is its current track. Otherwise the click does nothing.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    // startIndex is reset and autostart turned off before the pause intent, as in
                    // other paths that send the service commands.
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Restart from the beginning. For the current track of the same playlist, the service
            // seeks to 0 and the stored cache progress is zeroed. For other tracks only the stored
            // progress is zeroed, which needs a bound cache service. Rows redraw when something
            // changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        }
                        refresh = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached copy, through the bound service when available, else through
                // a DELETE intent to AudioCacheService.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.delete(selectedItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // No playlist or an invalid position leaves the menu empty.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem selectedItem = playlist.getItem(position);
        if (selectedItem != null) {
            menu.setHeaderTitle(selectedItem.title);
            // The position becomes each entry's item id so onContextItemSelected knows which track
            // was chosen. The ringtone entry also requires telephony, matching the check in
            // startSetRingtone.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (menuRingtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (menuNotificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (menuAlarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (menuShareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio71263_activity_title);
        // The controls come from a ViewStub. NO_ID keeps the stub's own id on the inflated layout,
        // which is how onToolbarSwatchReady later finds music_controls as a LinearLayout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        ImageButton indicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }
        indicatorButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultTitleId == -1) {
            defaultTitleId = AppInfo.getAppNameResId(this);
        }
        boolean needRestore = false;
        // Restores the track-info state written in onSaveInstanceState. needRestore becomes true
        // when the info dialog was showing or a metadata fetch was in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            needRestore = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                needRestore = true;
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
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean isNotificationIntent = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh launch, so a rotation does not restart
            // playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            isNotificationIntent = intent.getBooleanExtra("fromNotification", false);
        }
        // True only on a fresh launch that did not come from a notification. Example: opened from
        // the playback notification, fromNotification is true, so nothing autoplays.
        autoPlayPending = (savedInstanceState == null && !isNotificationIntent) ? true : false;
        // While the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so this screen only sets its flags and waits.
        boolean isPlaylistManagerActive = Audio71263_PlaylistManager.isLoadingOrExpanding(this);
        if (!isPlaylistManagerActive) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio71263_track_types, R.array.Audio71263_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // An age limit of 86400000 ms (24 hours) is passed normally, and 0 when the
                // track-info dialog is being restored.
                long maxAgeMillisecs = 0;
                if (!showingTrackInfo && !needRestore) {
                    maxAgeMillisecs = 86400000L;
                }
                loadPlaylist(maxAgeMillisecs);
            } else {
                // A non-expandable playlist is built synchronously from the four track arrays with
                // the saved modes, and the adapter is filled at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio71263/playlist_496147_504518_71263";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio71263_track_files, R.array.Audio71263_track_titles,
                        R.array.Audio71263_track_descriptions, R.array.Audio71263_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio71263_track_types, R.array.Audio71263_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Resumes the refresh animation for an expansion still running from before recreation.
            if (Audio71263_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display d = windowManager.getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * A missing TelephonyManager counts as telephony-capable; PHONE_TYPE_NONE, as on devices
     * without a phone radio, counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static String getEventAction() {
        // Evaluates to "audio_event".
        String action = "Audio".toLowerCase() + "_event";
        return action;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71263_activity_title);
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
     * Saves the first completely visible row; -1, when no row is fully visible or the list is
     * empty, is stored as 0. The playback state and current index are added when a playlist
     * exists, and commit writes synchronously.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int saveIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (saveIndex == -1) {
                saveIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", saveIndex);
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
     * Scrolls back to the row saved by saveListState, or to row 0 when nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int restoreIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(restoreIndex);
            }
        }
    }

    /**
     * This screen's playlist takes the mode and is reshuffled when shuffle turns on. The service's
     * playlist takes the mode too, and is shuffled only when there is no local playlist or
     * hasSameOrder reports a different order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved under PLAYLIST_MODE in the shared player preferences, which
                // getSavedShuffleMode reads and which take priority over the playlist's own mode.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * On shows the shuffle icon in the primary colour; off, or any other mode, shows it in the
     * inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is updated before the local playlist, then the choice is saved under REPEAT_MODE
     * and the indicator redrawn.
     */
    private void setRepeatMode(Playlist.RepeatMode playMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(playMode);
        }
        if (playlist != null) {
            playlist.repeatMode = playMode;
        }
        updateRepeatIndicator(playMode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", playMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK uses its own icon. ALL_TRACKS shares the OFF icon and is told apart by the primary
     * colour against the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A missing key yields SEQUENTIAL. Enum.valueOf throws IllegalArgumentException if a stored
     * name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String shuffleName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
        }
        return shuffleMode;
    }

    /**
     * A missing key yields OFF; a stored name that is not a RepeatMode constant makes valueOf
     * throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String repeatName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatName);
        }
        return repeatMode;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the action bar with its icon, or removed when sharing is
        // off.
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for an expandable playlist. A refresh requested before the
        // menu existed is replayed here now that the item can be expanded.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Saves the scroll position before expanding, so the rebuilt list can return to it
            // through restoreListScroll.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                String eventAction = getEventAction();
                String screenTitle = getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle items leave handled false, so after the mode changes the base class also
            // receives the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_all:
                // Repeat changes need a playlist; without one the item falls through to the base
                // class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text plus the URI of a remote
                // current item. Without a loaded track it uses the playlist's current item, and
                // the app-name line when both yield nothing.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem current = playlist.getCurrentItem();
                    text = buildTrackDescription(current);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.goto_current_track:
                // This entry only shows a "no current track" toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current shuffle and repeat modes each time the
        // menu opens.
        MenuItem shuffleGroupItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleGroupItem != null) {
            SubMenu shuffleSubMenu = shuffleGroupItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int selectedId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleSubMenu.findItem(selectedId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatGroupItem = menu.findItem(R.id.repeat_mode);
        if (repeatGroupItem != null) {
            SubMenu shuffleSubMenu = repeatGroupItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = shuffleSubMenu.findItem(selectedId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The same listener serves both buttons and tells them apart by the button id; a back-press
     * cancel goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The group number (1, 2 or 3) doubles as the storage permission request code, which
     * onRequestPermissionsResult switches on. The pending pair is stored first so the result
     * callback knows the track.
     */
    private void checkStoragePermissionAndSetRingtone(int ringtoneType, int trackIndex) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;
        boolean hasPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);
        if (!hasPermission) {
            // When the platform asks for a rationale, an explanation dialog comes first and OK
            // then requests the permission; otherwise the system prompt appears directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio71263.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface di) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Maps the group to its RingtoneManager type: 1 ringtone, 2 notification, 3 alarm.
            // Other values do nothing; the pending pair is cleared after handling.
            switch (ringtoneType) {
                case 1:
                    int type = RingtoneManager.TYPE_RINGTONE;
                    startSetRingtone(trackIndex, type);
                    break;
                case 2:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    startSetRingtone(trackIndex, type);
                    break;
                case 3:
                    type = RingtoneManager.TYPE_ALARM;
                    startSetRingtone(trackIndex, type);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int type = RingtoneManager.TYPE_RINGTONE;
                    startSetRingtone(pendingTrackIndex, type);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int type = RingtoneManager.TYPE_NOTIFICATION;
                    startSetRingtone(pendingTrackIndex, type);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int type = RingtoneManager.TYPE_ALARM;
                    startSetRingtone(pendingTrackIndex, type);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Turns a RingtoneManager type into the label used in error toasts; other values throw
     * IllegalArgumentException.
     */
    private String getSetTypeLabel(int type) {
        String setTypeLabel;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                setTypeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                setTypeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                setTypeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return setTypeLabel;
    }

    /**
     * Reuses one Toast, updating its text, so repeated toggles refresh the message shown. Null or
     * empty text is ignored.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    // Carries the service's current track and playback state over to a newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new playlist nothing happens. A service holding no playlist still
        // receives the new one below.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // A different but matching object: the service's index is kept when it points at
                // the service's current item; otherwise the item is searched in the new list,
                // first as an item and then by URI. Example: current item now at position 5 gives
                // index 5.
                if (servicePlaylist != newPlaylist) {
                    // A non-matching service playlist belongs elsewhere, so the method returns
                    // before anything is copied or handed over.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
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
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's playback state so the rows show playing or paused
                // correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True when the cache service is bound, the name is non-empty and the file it maps to exists
     * on disk.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Applies the playlist manager's results to this screen. LOADED and EXPANDED install the
     * manager's playlist, NOT_LOADED triggers an expansion, and ERROR with ERROR_EXPANDING ends
     * the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean prepareAudioService = true;
            if ("com.pridetia.quranaudiolengkap30juz.Audio71263.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated against the old playlist before it is replaced. && binds tighter than
                // ||, so prepareAudioService is false when there is no service, or when the
                // service holds a playlist that does not match this screen's.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    prepareAudioService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio71263_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The manager's playlist takes the screen's saved modes, so a reload does not
                    // reset the user's shuffle and repeat choice.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved back to the file right after it is installed.
                    savePlaylistFile();
                    if (prepareAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // A service paused on this playlist gets the paused blink back after the
                    // reload.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: rebuild from the track resources instead.
                expandPlaylist();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71263.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    prepareAudioService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio71263_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (prepareAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71263.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus name; valueOf throws for a name that is
                // not one of its constants.
                String statusName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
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
     * Brings the cache service's per-track records in line with files on disk and with what the
     * player is doing, off the main thread. The activity field must be assigned before execute,
     * since doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask<Void,Integer,Boolean> {
        Audio71263 activity;

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Rows are redrawn only when the background pass changed a record and the task was not
            // cancelled.
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service holds another playlist, the comparison item is
                    // AudioItem.empty(), so the playing-item checks apply to this list only when
                    // sameAs is true.
                    boolean sameAs = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem servicePlayingItem = sameAs ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    // The loop also stops as soon as the task is cancelled, for example by onStop.
                    for (int j = 0; j < n && !isCancelled(); ++j) {
                        AudioItem uriPlaylistItem = activity.playlist.getItem(j);
                        if (uriPlaylistItem != null) {
                            final String streamUri = uriPlaylistItem.uri;
                            final boolean uriPlaylistItemPlaying = uriPlaylistItem.isSameAs(servicePlayingItem);
                            if (activity.cacheService.contains(streamUri)) {
                                CacheItem streamInfo = activity.cacheService.getItem(streamUri);
                                // A record marked downloaded whose file is gone, or with caching
                                // turned off, loses the flag. A record in state DOWNLOADED without
                                // the flag gains it when the file exists, and is reset to NONE
                                // otherwise.
                                if (streamInfo.downloaded) {
                                    if (!(cacheEnabled && activity.cachedFileExists(streamInfo.fileName))) {
                                        activity.cacheService.setDownloaded(streamUri, false);
                                        changed = true;
                                    }
                                } else if (streamInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(streamInfo.fileName)) {
                                        activity.cacheService.setDownloaded(streamUri, true);
                                    } else {
                                        activity.cacheService.setStatus(streamUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState downloadState = streamInfo.state;
                                // With auto-download on, a QUEUED downloadable non-live track
                                // starts downloading. A track still marked PLAYING or STREAMING
                                // that is not the one playing is set to STOPPED.
                                if (autoDownloadEnabled && downloadState == CacheItem.CacheState.QUEUED) {
                                    if (uriPlaylistItem.isDownloadable() && !uriPlaylistItem.type.isLiveStream()) {
                                        activity.cacheService.downloadSimple(uriPlaylistItem.uri);
                                    }
                                } else if ((downloadState == CacheItem.CacheState.PLAYING || downloadState == CacheItem.CacheState.STREAMING)
                                        && (!sameAs || !uriPlaylistItemPlaying)) {
                                    activity.cacheService.setStatus(streamUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // PAUSED while paused; a stopped service leaves it unchanged through
                            // continue.
                            if (sameAs && uriPlaylistItemPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(streamUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(streamUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setStatus(streamUri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the downloaded flag and file existence are
                    // reconciled, by the same rules as above.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String streamUri = item.uri;
                            if (activity.cacheService.contains(streamUri)) {
                                CacheItem streamInfo = activity.cacheService.getItem(streamUri);
                                if (streamInfo.downloaded) {
                                    if (cacheEnabled && activity.cachedFileExists(streamInfo.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(streamUri, false);
                                } else {
                                    if (streamInfo.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(streamInfo.fileName)) {
                                        activity.cacheService.setDownloaded(streamUri, true);
                                    } else {
                                        activity.cacheService.setStatus(streamUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }
    }

    /**
     * Maps AudioService broadcasts onto the controls. Every action is ignored while the service
     * holds another playlist, so another screen's playback does not show here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                String serviceStateName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                // The STATE extra holds a PlaybackState name; valueOf throws for a name that is
                // not one of its constants.
                switch (AudioService.PlaybackState.valueOf(serviceStateName)) {
                    case Stopped:
                        // Stopped resets the seek bar and time, shows play, ends the blink and
                        // blanks a real title; the "no track" text is left as is.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing does a full refresh, which also restarts the once-per-second
                    // progress loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Preparing already shows the pause button and a zero position while the track
                    // loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after each state change so the playing row's indicator follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes "no track". While the service is stopped and a
                // real title is showing, the new text is blanked instead, matching the Stopped
                // branch above.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a missing message leaves the title
                // unchanged.
                String error = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts and the brackets when all
     * three are empty. Example: title "T", album "B", artist "C" gives "T (B, C)". Remote items
     * append the URI; with no title the URI alone is used. The result is wrapped in the
     * listening_to string.
     */
    private String buildTrackDescription(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    trackDescription = title + " (";
                    if (haveAlbum) {
                        trackDescription += album;
                        if (haveArtist) trackDescription += ", " + artist;
                        if (haveYear) trackDescription += ", " + year;
                    } else if (haveArtist) {
                        trackDescription += artist;
                        if (haveYear) trackDescription += ", " + year;
                    } else if (haveYear) {
                        trackDescription += year;
                    }
                    trackDescription += ")";
                } else {
                    trackDescription = title;
                }
                if (item.isRemote()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackDescription = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackDescription);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while it
        // loads. Other ids go to the base class.
        Dialog dialog = null;
        switch (dialogId) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this);
                dialog = trackInfoBuilder.setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the load task, clears the pending item
                // and removes the dialog, so a reopened dialog is built fresh.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        // Fills the info dialog from the trackInfo fields. Each optional field's heading, divider
        // and text are hidden when empty and shown otherwise; a missing title shows the "no title"
        // text.
        if (2 == dialogId) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = trackInfoTitle;
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                String artist = trackInfoArtist;
                if (artist != null && artist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(artist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                String album = trackInfoAlbum;
                if (album != null && album.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(album);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                String year = trackInfoYear;
                if (year != null && year.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(year);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                String shoutcast = trackInfoShoutcast;
                if (shoutcast != null && shoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(shoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                String description = trackInfoDescription;
                if (description != null && description.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(description);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved scroll offset is applied after the new
                            // description has been laid out.
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (3 == dialogId) {
            AudioItem trackInfoItem = pendingTrackInfoItem;
            if (trackInfoItem != null) {
                boolean isLive = trackInfoItem.type.isLiveStream();
                if (isLive) {
                    // A live stream whose URI equals lastBadHtml skips the network lookup and
                    // shows the info dialog with empty metadata.
                    if (isDifferentFromLastBadHtml(trackInfoItem.uri)) {
                        pendingTrackInfoItem = trackInfoItem;
                        StreamInfoTask.TrackListener callback = new Audio71263MetadataListener(this, trackInfoItem);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        infoLoadTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{trackInfoItem.uri});
                    } else {
                        showTrackInfo(trackInfoItem, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = trackInfoItem;
                    TrackInfoCallback callback = new Audio71263TrackInfoLoadedCallback(this, trackInfoItem);
                    // Assets are opened through the AssetManager, prefixed with the playlist
                    // folder when one is set. Example: folder "audio" and URI "x.mp3" open
                    // "audio/x.mp3". Other items go to FileMetadataTask with the raw URI.
                    boolean isAsset = trackInfoItem.isAsset();
                    if (isAsset) {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callback);
                        infoLoadTask = assetMetadataTask;
                        try {
                            String path = trackInfoItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            path = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            assetMetadataTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoLoadTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask fileMetadataTask = new FileMetadataTask(callback);
                        infoLoadTask = fileMetadataTask;
                        fileMetadataTask.execute(new String[]{trackInfoItem.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * The load callbacks end here. The task and pending item are cleared, and the dialog work is
     * posted to the main thread to close progress dialog 3 and open info dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoLoadTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String shoutcast;
                    // Empty metadata is detected by identity with TrackMetadata.empty(); then the
                    // title is the item's own and the stream block is empty.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        String lineSep = System.getProperty("line.separator");
                        String description = metadata.getStreamTitle();
                        // A non-empty stream title is appended under the track title after a blank
                        // line.
                        if (description.length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + description;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stream block lists, one per line: online or offline status, current
                        // and unique listeners, peak, maximum, and bitrate.
                        StringBuilder sbShoutcast = new StringBuilder();
                        int resId = metadata.online != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline;
                        String status = getString(resId);
                        sbShoutcast.append(status).append(lineSep);
                        String listenerMessage = getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);
                        sbShoutcast.append(listenerMessage).append(lineSep);
                        listenerMessage = getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners);
                        sbShoutcast.append(listenerMessage).append(lineSep);
                        listenerMessage = getString(R.string.metadata_max_listeners,
                                metadata.maxListeners);
                        sbShoutcast.append(listenerMessage).append(lineSep);
                        listenerMessage = getString(R.string.metadata_bitrate, metadata.bitrate);
                        sbShoutcast.append(listenerMessage);
                        shoutcast = sbShoutcast.toString();
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so onPrepareDialog hides those rows for
                    // this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Scroll starts at the top for a newly loaded description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * A null URI counts as not different, so a null URI never starts a stream lookup.
     */
    private boolean isDifferentFromLastBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A swatch of -1 means no toolbar colour was found, and the controls keep their background.
     * The contrasting colour is then applied, with -1 again meaning "resolve from the theme" in
     * applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchContrastingRgb) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchContrastingRgb);
    }

}

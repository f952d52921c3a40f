/*
 * Runs one audio playlist screen: it builds or loads the track list, shows it in a RecyclerView,
 * and controls a bound AudioService by sending it start-service intents for play, pause, stop,
 * next and previous. The playlist comes either straight from resource arrays or, for expandable
 * lists, from the playlist manager service, whose local broadcasts replace the playlist field,
 * resync the service and redraw the list. Playback news flows back through AudioServiceReceiver
 * and a one-second self-reposting progress runnable, while shuffle and repeat modes are kept in
 * shared preferences, in the playlist and in the service together. onStart binds the service and
 * registers the receivers, onStop undoes both, and most view lookups are repeated lazily after
 * each restart. Context-menu actions chain write-settings and storage permission requests before
 * handing a track to the ringtone service, and track-info lookups run through two managed dialogs,
 * a progress dialog and a result dialog.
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
 * The activity itself is the click listener of the transport buttons and the adapter's item-click
 * and context-menu listener, so one instance handles all list and control input and shares its
 * fields across those paths.
 */
public class Audio71234
extends AndromoActivity
implements View.OnClickListener,
PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener {
    /**
     * Background colour taken from the toolbar swatch and painted onto the inflated music_controls
     * layout in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Text last written to the track title by setTrackTitle. Other code compares it with the
     * no_track string to decide whether the service's now-playing text may replace it, and it is
     * saved in the bundle under StatusText.
     */
    private String statusText;
    /**
     * Set only from the binder in onServiceConnected and cleared in onDestroy. Binding is
     * asynchronous, so nearly every playback path checks it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Mirrors the cache connection's state as reported by cacheConnection's callbacks.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background pass that reconciles cache records with the playlist; onStop cancels it and drops
     * the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and searched by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text. onSaveInstanceState reads it from the live scroll
     * view, onPrepareDialog reapplies it after layout, and showTrackInfo resets it to 0 for each
     * new track.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track-info dialog sections. fillTrackInfo writes them, onPrepareDialog shows
     * or hides each section by whether its text is empty, and the bundle carries them across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being looked up. It is non-null while a lookup runs and is
     * parcelled into the bundle, so a recreated activity treats the info dialog as still being
     * restored.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * URI compared by isNewBadHtml against a live stream's URI; volatile, so a value written on
     * another thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays need the playlist manager to expand them; it turns on the load,
     * expand and save cycle and the refresh action. Saved in the bundle as PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both playlist and service exist. onCreate sets it only on a
     * fresh launch not opened from a notification, and it is cleared after the first attempt.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu entry whose action view doubles as a spinner; null while no menu exists or when
     * the refresh entry is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Spinner wanted but not yet shown. startRefreshAnimation sets it when the menu item is
     * missing, onCreateOptionsMenu replays the spinner when it finds it true, and the bundle keeps
     * it as StartProgressWhenActionReady.
     */
    private boolean progressActive;
    /**
     * Whether the options menu keeps the refresh entry; set together with playlistExpandable and
     * saved in the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be visible, so it can be restored after recreation;
     * the dialog's OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. After onServiceConnected adopts the service's matching list it
     * is the same object the service holds, so setting its fields also affects playback.
     */
    private Playlist playlist;
    private CacheSession serviceHandle;
    /**
     * Replaced from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * String resource id of the app name, looked up once in onCreate and used in share texts when
     * nothing else describes the track; -1 means not looked up yet.
     */
    int fallbackTitle = -1;
    /**
     * Request code and track index of a ringtone-type action that waits for a permission answer.
     * Both are -1 when nothing waits, and each outcome of the permission flows sets them back to
     * -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Single reused toast; see showToast.
     */
    private Toast toast = null;
    /**
     * Starting colours until applyToolbarTheme replaces them. The accent paints active controls
     * and text, the tint paints the inactive shuffle and repeat icons.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    private static boolean enabled = true;
    /**
     * serviceBound follows the player connection callbacks. serviceStartRequested marks a bind
     * already sent, so onStart and playTrack do not bind a second time before the callback
     * arrives; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * Switches for the optional context-menu entries and the share action-bar item. They start
     * true, and onContextItemSelected checks the entry's switch again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the blink runnable applies on its next tick; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts onto the main thread; lookup results use it to touch
     * dialogs and toasts.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Static checker used by isParentReachable, created in the static initializer.
     */
    private static AndromoActivity.ParentChecker parentChecker;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh launch. It
     * takes precedence over autoPlayFirst and is set back to -1 after one attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to the player service. Binding is asynchronous, so work that needs both the
     * service and the playlist is repeated here once the binder arrives.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the running service; unwrapping it lets the
            // activity call service methods directly instead of only sending intents.
            Audio71234.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio71234.this.serviceBound = true;
            // The controls are refreshed before any playlist changes, so they first show whatever
            // the service is already doing.
            Audio71234.this.updatePlaybackState();
            // A service paused on this screen's list makes the time label blink at once.
            if (Audio71234.this.audioService != null && Audio71234.this.isPlayingCurrentPlaylist()
                    && Audio71234.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio71234.this.startBlinkingText();
            }
            // Lists are reconciled here. A non-empty service list that matches this one is
            // adopted, so both sides share one object and its current index; an empty or missing
            // service list is replaced by this one; a non-empty, non-matching service list is left
            // alone.
            if (Audio71234.this.playlist != null && Audio71234.this.audioService != null) {
                Playlist servicePlaylist = Audio71234.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio71234.this.playlist.matches(servicePlaylist)) {
                        Audio71234.this.playlist = servicePlaylist;
                        // startIndex 0 and auto-start off keep the service from beginning playback
                        // merely because it received a playlist.
                        Audio71234.this.audioService.startIndex = 0;
                        Audio71234.this.audioService.setAutoStart(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio71234.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio71234.this.audioService.setPlaylist(Audio71234.this.playlist);
                    Audio71234.this.audioService.startIndex = 0;
                    Audio71234.this.audioService.setAutoStart(false);
                }
                // Same rule and operator precedence as in refreshPlaylistView: a stopped service,
                // or one paused on a different list, may be started.
                boolean canAutoPlay = Audio71234.this.audioService.isStopped() || Audio71234.this.audioService.isPaused() && !Audio71234.this.playlist.matches(Audio71234.this.audioService.getPlaylist());
                // Example: a launch with AutoPlayTrack 3 and a stopped service plays index 3. If
                // the service is already playing, nothing starts, but both auto-play flags are
                // still cleared, so a later reconnect starts nothing either.
                if (Audio71234.this.autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Audio71234.this.playTrack(Audio71234.this.autoPlayTrack);
                    }
                    Audio71234.this.autoPlayTrack = -1;
                    Audio71234.this.autoPlayFirst = false;
                } else if (Audio71234.this.autoPlayFirst) {
                    if (canAutoPlay) {
                        Audio71234.this.playTrack(0);
                    }
                    Audio71234.this.autoPlayFirst = false;
                }
            }
            // Indicators are refreshed last because the mode fallbacks can read the service, which
            // has only now become available.
            Audio71234.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio71234.this.serviceBound = false;
        }
    };
    /**
     * Connection to the audio cache service, which supplies the cache records read by
     * CacheSyncTask and the download actions.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio71234.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio71234.this.cacheBound = true;
            // Loads the common cache index file first, then folds this screen's own cache file
            // into it and removes that file.
            Audio71234.this.cacheService.load("audio_cache.dat");
            Audio71234.this.cacheService.mergeAndDelete("Audio71234_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio71234.this.cacheBound = false;
            // serviceHandle is cleared together with the cache connection.
            Audio71234.this.serviceHandle = null;
        }
    };
    // Toggles the current time label to make it blink while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (Audio71234.this.currentTimeView != null) {
                if (Audio71234.this.blinkVisible) {
                    Audio71234.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the label's space, so neighbouring
                    // views do not shift while it blinks.
                    Audio71234.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio71234.this.blinkVisible = !Audio71234.this.blinkVisible;
            }
        }
    });
    /**
     * Runs on the seek bar's message queue. Each run reads the service position and reposts itself
     * one second later only while the service is playing, so pausing or stopping ends the chain
     * without explicit removal. Each updatePlaybackState call made during playback starts another
     * chain.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (Audio71234.this.audioService != null && Audio71234.this.seekBar != null) {
                int position = Audio71234.this.audioService.getCurrentPosition();
                // -1 means the service reports no position; the label then reads 0:00.
                if (position != -1) {
                    Audio71234.this.seekBar.setProgress(position);
                    Audio71234.this.setCurrentTime(TimeFormatter.format(position));
                } else {
                    Audio71234.this.seekBar.setProgress(position);
                    Audio71234.this.setCurrentTime("0:00");
                }
                if (Audio71234.this.audioService.isPlaying()) {
                    Audio71234.this.seekBar.postDelayed(Audio71234.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Yields "audio_event", the lower-cased "Audio" plus the suffix.
     */
    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. An empty automatic
     * playlist with the current modes is placed in the manager's static slot first, then the
     * EXPAND intent follows and the refresh spinner starts.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71234.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio71234_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The id is assigned twice; the class name set below is the one the built playlist
        // carries.
        expander.id = "Audio71234/playlist_496147_504518_71234";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.currentShuffleMode();
        expander.repeatMode = this.currentRepeatMode();
        expander.id = this.getClass().getName();
        // The manager reads the playlist from this static slot, not from the intent, so it must be
        // set before the service is started.
        Audio71234_PlaylistManager.setCurrentPlaylist(expander.build());
        // Only resource ids travel in the intent; the manager reads the arrays for files, titles,
        // descriptions and types itself.
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71234_track_files);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71234_track_titles);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71234_track_descriptions);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71234_track_types);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71234_playlist.json");
        // The manager writes the expanded list to the JSON file, so the EXPANDED branch of
        // PlaylistManagerReceiver does not call savePlaylist.
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner stops on PLAYLIST_EXPANDED, on an ERROR_EXPANDING status, or in onStop.
        this.startRefreshAnimation();
    }

    /**
     * Puts this.playlist into the list, creating the adapter on first use and reusing it
     * afterwards so only its data changes, then scrolls to the saved row and tries any pending
     * auto-play.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // The activity is passed three times, as context, click listener and context-menu
            // listener.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio71234));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        // Auto-play from here starts only when the service is stopped, or is paused on a different
        // playlist. By operator precedence this reads isStopped() || (isPaused() && !samePlaylist),
        // so a service paused on this same playlist stays paused. Both branches clear
        // autoPlayFirst, and the first also clears autoPlayTrack. With no playlist or no service,
        // both flags survive for onServiceConnected.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.autoPlayFirst) {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            } else {
                return;
            }
            this.autoPlayFirst = false;
        }
    }

    /**
     * Scrolls to the row index saved by saveListPosition under listIndex, or to row 0 when none
     * was saved. It uses the per-activity preferences file, not getPrefs.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null && this.layoutManager != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            this.layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Collapses the refresh item's action view to hide the spinner and drops any pending spinner
     * request.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressActive = false;
    }

    /**
     * Brings seek bar, times, title and play/pause buttons in line with the service. The seek bar
     * is looked up again on every call because onStop clears it. When the service is not playing
     * this screen's list, everything is reset to the no_track state and the list is redrawn.
     */
    private void updatePlaybackState() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    // The bar's range is the track duration, so its progress values are positions
                    // in the same unit as getCurrentPosition.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view
                    // has been found yet, no title was ever set, or the no_track text is showing;
                    // otherwise a title set by a broadcast stays.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    String currentTime;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    this.setCurrentTime(currentTime);
                    int duration = this.audioService.getDuration();
                    this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the one-second progress chain; it ends by itself once playback stops.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A fresh listener is installed on every call. Only user drags count: they seek
                // when this list is the one playing, and the time label follows the thumb either
                // way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio71234.this.audioService != null) {
                            if (Audio71234.this.isPlayingCurrentPlaylist()) {
                                Audio71234.this.audioService.seekTo(progress);
                            }
                            Audio71234.this.setCurrentTime(TimeFormatter.format(progress));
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
                return;
            }
            // No matching service list: the bar is disabled so drags cannot seek into another
            // screen's playback.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinkingText();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the playlist to the manager's static slot and asks it to write
     * Audio71234_playlist.json; the outcome comes back as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71234.PlaylistManager.action.SAVE", null, this, Audio71234_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71234_playlist.json");
        Audio71234_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Central test for whether the service is playing this screen's list. It uses
     * Playlist.matches, the same test used when lists are reconciled, and is false whenever the
     * service or the playlist is missing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * The label is forced visible after stopping, because the timer may have stopped on a tick
     * that hid it.
     */
    private void stopBlinkingText() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the track-info fields from the item and the optional stream metadata. With real
     * metadata, the title gets the stream title appended after a blank line and a five-line
     * listener report is built; otherwise only the item's title is used and the report is empty.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackMetadata trackMetadata) {
        String shoutcastInfo;
        // The metadata is compared by reference with TrackMetadata.empty(), which is what the
        // live-stream shortcut in onPrepareDialog passes in.
        if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "A" and stream title "B" give "A", two line separators, then
            // "B"; an empty stream title leaves just "A".
            this.trackInfoTitle = trackMetadata.getStreamTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + trackMetadata.getStreamTitle() : audioItem.title;
            // Report lines in order: online or offline status, current and unique listeners, peak
            // listeners, maximum listeners, bitrate.
            shoutcastInfo = new StringBuilder()
                    .append(this.getString(trackMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, trackMetadata.maxListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, trackMetadata.bitrate)).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }
        this.trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are always blanked here, so onPrepareDialog hides those three
        // sections.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Called with the result of a finished lookup. It clears the task and the pending item at
     * once, then on the main thread swaps the progress dialog for the info dialog with freshly
     * filled fields and the scroll reset to the top.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    // removeDialog dismisses the progress dialog and drops it from the managed
                    // set, so the next showDialog(3) builds a new one.
                    Audio71234.this.removeDialog(3);
                    Audio71234.this.fillTrackInfo(audioItem, trackMetadata);
                    Audio71234.this.trackInfoScrollY = 0;
                    Audio71234.this.showingTrackInfo = true;
                    Audio71234.this.showDialog(2);
                    Audio71234.this.isNewBadHtml(audioItem.uri);
                }

            });
        }
    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml; while lastBadHtml is null, every
     * non-null URI counts as new.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * A cached file counts only when the cache service is connected, the stored name is non-empty,
     * and the path the service resolves for it exists on disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getFilePath(path)).exists();
    }

    /**
     * Saved preference first, then this playlist, then the service, then OFF. loadSavedRepeatMode
     * returns null only when getPrefs does, so the later fallbacks apply only in that case.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same fallback chain as currentRepeatMode, ending in SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * SEQUENTIAL sets the plain shuffle icon in the inactive tint; SHUFFLE keeps the current icon
     * and paints it with the accent; any other value sets the icon with the tint and returns
     * early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case SHUFFLE: {
                    color = this.accentColor;
                    break;
                }
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.tintColor;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Redraws both mode buttons from the resolved modes, so they match preferences even before a
     * playlist exists.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.currentShuffleMode());
        this.updateRepeatIndicator(this.currentRepeatMode());
    }

    /**
     * Hands a freshly loaded or expanded list to the service while keeping its place. When the
     * service holds a list that differs from this.playlist (which callers have already replaced
     * with the loaded list) yet matches it, the loaded list's current index is set to where the
     * service's current item sits; a list that does not match at all makes the method return
     * without handing anything over.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (this.audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    // Example: the service plays item X, which sat at index 4 of its old list. If
                    // index 4 of the service list no longer holds that item, X is searched in the
                    // loaded list, by item and then by URI; found at 6, the loaded list's current
                    // index becomes 6.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded list's own current index
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded list takes over the service's playback state on every path that
                // reaches here.
                loadedPlaylist.playbackState = this.audioService.getState();
            }
            // Also reached when the service had no list, which hands over the loaded list without
            // any index fixing.
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Background pass that compares each playlist item's cache record with the files on disk and
     * with the service's playback, and reports whether any record changed so the list can be
     * redrawn.
     */
    final class CacheSyncTask
    extends AsyncTask {
        Audio71234 activity;

        /**
         * Walks the playlist once. With a service, it both fixes download flags and updates
         * playing, streaming, paused and stopped marks; without one, it only fixes download flags.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.cacheService != null) {
                // The two cache settings are read once, so the whole pass uses one answer.
                boolean keepCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // isCurrent is used only together with samePlaylist below, so the empty item
                    // here merely gives isSameAs something to compare.
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    // isCancelled is checked on every item, so onStop's cancel ends the loop
                    // between items.
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (this.activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // A record flagged as downloaded loses the flag when caching is
                                // off or its file is gone.
                                if (cacheItem.downloaded) {
                                    if (!(keepCache && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCache && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued items start downloading unless
                                // they cannot be downloaded or are live streams. Starting a
                                // download does not mark the pass as changed.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.cacheService.downloadSimple(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row gets STREAMING or PLAYING while playing, depending
                            // on whether the service streams, or PAUSED when paused.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A service that is neither playing nor paused leaves the
                                    // current row's status untouched.
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.cacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the download-flag reconciliation runs; playback
                    // marks stay as they are.
                    int count = this.activity.playlist.size();
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (keepCache && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCache && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }
            // The primitive result is boxed for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread, and redraws the list only when the pass changed some record and
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared audio preferences, defaulting to OFF. A stored string that
     * is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences sharedPreferences = this.getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * One named preferences file holds the shuffle and repeat modes, separate from the
     * per-activity getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a shuffle mode to this playlist, to the service's playlist, to the icon and to
     * preferences, then shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Turning shuffle on reshuffles this list at once.
                this.playlist.shuffle();
            }
        }
        Playlist playlist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when its order differs from this list's, or when
            // this screen has no list, which skips a second shuffle when both already share one
            // order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !playlist.hasSameOrder(this.playlist) : true)) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // Saved under PLAYLIST_MODE, the key loadSavedShuffleMode reads; commit writes
                // synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL; null only when getPrefs returns null, and an
     * unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences sharedPreferences = this.getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row under listIndex, with 0 when no row is fully visible (an
     * empty list, for example), plus the playlist's playback state name and current index.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Zeros the bar and the time label, finding the bar again if onStop cleared it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * Exactly one of the two buttons shows, and pause only while this activity's playlist is
     * playing. GONE lets them share one spot.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Lazily finds the current-time label; the blink runnable and stopBlinkingText use the same
     * cached view.
     */
    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Only a device whose TelephonyManager reports PHONE_TYPE_NONE counts as having no phone; a
     * missing manager counts as having one. This hides the ringtone menu entry and blocks ringtone
     * requests.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 the write-settings check always passes; from 23 on it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * One Toast is reused, so quick repeated actions replace its text instead of queueing several
     * toasts. Null or empty messages are dropped.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * in progressActive so onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation() {
        boolean pending = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        }
        this.progressActive = pending;
    }

    /**
     * Asks the playlist manager to load Audio71234_playlist.json with the given maximum age; the
     * result returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71234.PlaylistManager.action.LOAD", null, this, Audio71234_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71234_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Chooses the accent and tint colours and paints the controls with them. A colour of -1 means
     * derive the accent from the toolbar theme's primary colour; the tint is then the theme's
     * inactive variant of the accent.
     */
    private void applyToolbarTheme(int color) {
        // Example: onCreate passes -1, so with a resolvable toolbar theme the accent becomes that
        // theme's primary colour; onToolbarSwatchReady passes the swatch's foreground colour,
        // which becomes the accent directly.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }
        // The tint equals the accent unless a toolbar theme resolves and gives an inactive
        // variant.
        this.tintColor = this.accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);
        }
        // Transport buttons, title and times get the accent; the shuffle and repeat icons get the
        // tint, which their update methods reapply per mode.
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }
        TextView currentView = (TextView)this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.accentColor);
        }
        ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.accentColor);
        }
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Second step before setting a sound: needs the storage write permission. The code and index
     * are stored first, because the rationale dialog, the system's permission result and the
     * write-settings return path all read them later.
     */
    private void handleStoragePermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Without the permission, a rationale dialog comes first when the
        // system says one is due; otherwise the request goes out directly.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // The rationale dialog's OK and Cancel share one click listener, which tells them
                // apart by the button id.
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Only the positive
                        // button keeps the pending values, because the permission result still
                        // needs them.
                        switch (which) {
                            default: {
                                Audio71234.this.permissionRequestCode = -1;
                                Audio71234.this.pendingTrackIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio71234.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio71234.this.permissionRequestCode);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: 
                        }
                        Audio71234.this.permissionRequestCode = -1;
                        Audio71234.this.pendingTrackIndex = -1;
                    }

                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio71234.this.permissionRequestCode = -1;
                        Audio71234.this.pendingTrackIndex = -1;
                    }

                });
                return;
            }
            // The system's answer arrives in onRequestPermissionsResult with this same request
            // code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Permission already held: the request code chooses the sound type, 1 ringtone, 2
        // notification and 3 alarm, which setTrackAsSound and getSoundTypeName know as type 4.
        switch (requestCode) {
            default: {
                break;
            }
            case 3: {
                this.setTrackAsSound(trackIndex, 4);
                break;
            }
            case 2: {
                this.setTrackAsSound(trackIndex, 2);
                break;
            }
            case 1: {
                this.setTrackAsSound(trackIndex, 1);
            }
        }
        // The pending values are cleared right after a direct grant, since no later callback needs
        // them.
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Checks run in this order: external storage mounted, valid index, not a live stream, and for
     * ringtones a phone radio. Each failure shows a long toast.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        if (!Audio71234.isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            AudioItem audioItem = null;
            if (this.playlist.isValidIndex(trackIndex)) {
                audioItem = this.playlist.getItem(trackIndex);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!this.hasPhoneService() && soundType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // The ringtone service receives the item, the playlist folder and the sound type
                // code; its outcome comes back as a RINGTONE_SET or ERROR broadcast.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", soundType);
                this.startService(intent);
                return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * OFF shows the plain repeat icon in the tint, ONE_TRACK the repeat-one icon in the accent,
     * ALL_TRACKS the plain icon ending in the accent; any other value gets the plain icon in the
     * tint and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int color;
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                }
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.tintColor;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Records the text in statusText before showing it, so the no_track comparisons elsewhere see
     * the same value even when the view is not found.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Unlike shuffle, repeat is pushed to the service through its own setter as well as to this
     * playlist; then the icon, the saved REPEAT_MODE and the optional toast follow.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Starts a track by index. The playlist's current index moves first; playback is requested
     * only when the adapter yields an item and a service is bound.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = null;
        // The item comes from the adapter, so before refreshPlaylistView has created one nothing
        // plays, although the playlist index has already moved.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            audioItem = (AudioItem) playlistAdapter.getItem(trackIndex);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            // The PLAY action goes through startService, so the service keeps running after this
            // activity unbinds in onStop.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Dropping the cached title view makes the next updatePlaybackState take the service's
            // now-playing text.
            this.trackTitleView = null;
            // If the first bind is still missing, the same intent binds; onServiceConnected then
            // refreshes the controls. Otherwise they are refreshed now.
            if (!this.serviceBound) {
                this.serviceStartRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackState();
            }
        }
    }

    /**
     * Display name for a sound type code: 1 ringtone, 2 notification, 4 alarm. Any other code
     * throws IllegalArgumentException with the code in the message.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            default: {
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 1: 
        }
        return this.getString(R.string.ringtone);
    }

    /**
     * OK and Cancel both go to the same click listener, and back or outside touches go to the
     * cancel listener, so callers must handle all three.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * First step for sounds on API 23 and later when write-settings access is missing. The pending
     * values are stored so onActivityResult can continue with the storage permission.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    default: {
                        Audio71234.this.permissionRequestCode = -1;
                        Audio71234.this.pendingTrackIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system page where the user grants this package write-settings
                        // access; the return lands in onActivityResult with request code 50.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                        Audio71234.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: 
                }
                Audio71234.this.permissionRequestCode = -1;
                Audio71234.this.pendingTrackIndex = -1;
            }

        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio71234.this.permissionRequestCode = -1;
                Audio71234.this.pendingTrackIndex = -1;
            }

        });
    }

    /**
     * Builds a share sentence: the title with the present parts of artist, album and year in
     * parentheses, the URI appended for remote items, or only the URI when there is no title.
     */
    private String describeItem(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "T", no artist, album "B", year "Y" gives "T (B, Y)"; with none
                // of the three it stays "T".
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
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // Example: a remote item titled "T" with URI "u" gives "T u".
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // A null item or one with neither title nor URI still yields the listening_to sentence
        // around an empty string.
        return this.getString(R.string.listening_to, text);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio71234_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private void startBlinkingText() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the static checker whether a parent screen can be reached, passing the "material"
     * string.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio71234.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the write-settings page. If access is now granted and a request waits, the flow
     * continues to the storage-permission step; if not, the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.handleStoragePermission(this.permissionRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        // The base class still sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play, pause and stop always go to the service;
     * previous and next drive the service only when it plays this list, and otherwise just move
     * the playlist cursor and redraw rows without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // The play button hands this list over first, so playing starts at this list's
                // current index, or 0 when there is no list.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                Audio71234.getAudioEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on and is switched off.
            if (this.currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch (this.currentRepeatMode()) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Builds the screen, restores saved state, reads auto-play extras, then either builds the
     * playlist from resources at once or starts the manager's load. The controls must be inflated
     * before their buttons are looked up.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio71234_activity_title);
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own root id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // recyclerView is used without null checks from here on, so the layout must provide
        // R.id.recycler.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when only its rows change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.fallbackTitle == -1) {
            this.fallbackTitle = AppInfo.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        // Restored state: restoringTrackInfo becomes true when the info dialog was showing or a
        // lookup was in progress.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressActive = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh launch; after recreation the saved state
            // decides instead.
            this.autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Auto-play of track 0 is requested only on a fresh launch not opened from a notification.
        this.autoPlayFirst = bundle == null && !fromNotification;
        // When the manager is idle, this screen decides how to get its list; when it is busy, its
        // result broadcast will arrive later and fill the list.
        if (!Audio71234_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio71234_track_types, R.array.Audio71234_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours; 0 is passed instead when the track-info dialog is
                // showing or being restored.
                this.startPlaylistLoad(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A plain list is built straight from the four resource arrays with the saved
                // modes and shown at once, without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio71234/playlist_496147_504518_71234";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio71234_track_files, R.array.Audio71234_track_titles, R.array.Audio71234_track_descriptions, R.array.Audio71234_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = this.currentShuffleMode();
                resourceExpander.repeatMode = this.currentRepeatMode();
                resourceExpander.id = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshPlaylistView();
            }
        } else {
            // On a fresh launch during a busy manager, the expandable flags are worked out here
            // because no bundle supplies them.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio71234_track_types, R.array.Audio71234_track_files);
            }
            // A running expansion gets the spinner, pending until the menu exists.
            if (Audio71234_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // With STREAM_MUSIC the volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        this.applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs: 3 is the indeterminate progress dialog shown during a track-info lookup, 2
     * is the result dialog. Android calls this once per id until removeDialog, and onPrepareDialog
     * before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup task and forgets the dialog,
                // so a later request builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio71234.this.infoTask != null) {
                            Audio71234.this.infoTask.cancel(true);
                            Audio71234.this.infoTask = null;
                            Audio71234.this.pendingItem = null;
                            Audio71234.this.removeDialog(3);
                        }
                    }

                });
                return progressDialog;
            }
            case 2: 
        }
        // The info view is kept in a field because onPrepareDialog fills it on every show and
        // onSaveInstanceState reads its scroll offset.
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                Audio71234.this.showingTrackInfo = false;
            }

        }).setOnCancelListener(new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio71234.this.showingTrackInfo = false;
            }

        }).create();
        return dialog;
    }

    /**
     * Cancels any running lookup and drops the service reference before the base teardown;
     * stopping the blink leaves the label visible.
     */
    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        stopBlinkingText();
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Options menu actions. The result is true when handled here; otherwise, or when this returns
     * false, the base class gets the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // This entry only reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expanding, because the expanded list is
                // redrawn and restoreListPosition reads that saved row.
                this.saveListPosition();
                this.startPlaylistExpand();
                Audio71234.getAudioEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The repeat items need a playlist; without one they fall through to the base class.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // The share text prefers the service's now-playing text and adds the URI for remote
            // items. Without a service track it describes this list's current item, and when all
            // is empty it names the app.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeItem(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.fallbackTitle)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items return false after applying the mode, so the base class also sees
            // them.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saving the list position on every pause keeps restoreListPosition current for the next
     * refresh or launch.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section is filled from its track-info field. A null or empty field hides its
        // heading, divider and text.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the dialog's layout, when the saved
                        // offset can take effect.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable(){

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio71234.this.trackInfoScrollY);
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
        } else if (id == 3) {
            // Starts the metadata lookup for pendingItem each time the progress dialog is
            // prepared. A live stream whose last lookup came back empty is shown at once with
            // empty metadata instead of being queried again. A status page that is not a status
            // line records that stream's URI in lastBadHtml. Assets are opened through the asset manager, and other
            // items go to the file metadata task by URI.
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (this.isNewBadHtml(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        // Live streams use the stream status task; its listener receives the
                        // result and calls showTrackInfo.
                        StreamInfoTask.TrackListener streamCallback = new Audio71234MetadataListener(this, audioItem);
                        StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                        this.infoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    this.showTrackInfo(audioItem, TrackMetadata.empty());
                    return;
                }
                this.pendingItem = audioItem;
                TrackInfoCallback callback = new Audio71234TrackInfoLoadedCallback(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                    this.infoTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Asset paths get the playlist folder in front when one is set; for
                        // example folder "audio" and URI "a.mp3" give "audio/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException iOException) {
                        // When the asset cannot be opened, the lookup is abandoned and a toast
                        // posted to the main thread reports it.
                        iOException.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable(){

                                @Override
                                public final void run() {
                                    Toast.makeText(Audio71234.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }

                            });
                        }
                        return;
                    }
                }
                // Non-asset, non-stream items are read by URI through the file metadata task.
                FileMetadataTask fileTask = new FileMetadataTask(callback);
                this.infoTask = fileTask;
                fileTask.execute(new String[]{audioItem.uri});
                return;
            }
            // No pending item: only the failure toast is shown, and the progress dialog stays up
            // until the user cancels it.
            if (this.handler != null) {
                this.handler.post(new Runnable(){

                    @Override
                    public final void run() {
                        Toast.makeText(Audio71234.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }

                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the resolved shuffle and repeat modes before the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.currentRepeatMode();
                // repeat_mode_off is the default check for any mode other than the two named ones.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answer to a storage permission request. A granted request sets the sound for the stored
     * track using the same code mapping as handleStoragePermission; an empty grant array, as for
     * an interrupted request, counts as denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 3: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.setTrackAsSound(this.pendingTrackIndex, 4);
                break;
            }
            case 2: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.setTrackAsSound(this.pendingTrackIndex, 2);
                break;
            }
            case 1: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.setTrackAsSound(this.pendingTrackIndex, 1);
            }
        }
        // The pending request is cleared after every answer, including codes this screen did not
        // issue.
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * On returning to an expandable screen, ads are reset and the list is refreshed by manager
     * status: an EXPANDED list is expanded again, a SAVED one is reloaded when older than 24 hours
     * (86400000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Audio71234_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.startPlaylistExpand();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag marks a configuration-change recreation; onPause sets it back to false.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info and spinner state read back in onCreate. The scroll offset is taken
     * from the live scroll view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressActive);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds without starting the service. serviceStartRequested
     * prevents a second bind while the first is pending. The receivers use LocalBroadcastManager,
     * so only broadcasts from this process arrive. Each receiver is registered once per start and
     * cleared in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type is read again on each start, so preference changes apply after returning
        // to the screen.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceStartRequested) {
            this.serviceStartRequested = true;
            // START with BIND_AUTO_CREATE creates the service if needed; onServiceConnected does
            // the rest.
            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71234.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71234.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71234.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71234.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71234.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // The controls are refreshed immediately, even before the bind completes, so a restart
        // never shows stale views.
        this.updatePlaybackState();
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
     * cancels the cache pass, unbinds, and unregisters the three receivers. Views and the spinner
     * are reset so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio71234_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            // Both bind flags are reset, so the next onStart binds again.
            this.serviceStartRequested = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A background of -1 means the swatch gave no colour and the controls keep their background;
     * the foreground colour always goes to applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * The refresh item stays only for expandable playlists, and a
     * spinner requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced onto the action bar with its icon when sharing is on, and
        // removed when it is off.
        if (this.shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressActive) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The three-argument base call receives the inflater and false as its last argument.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * A row tap plays that row; negative indices, such as a tap on no row, are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        this.playTrack(trackIndex);
        Audio71234.getAudioEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The group id names the action and the item id is the track
     * index, which lets onContextItemSelected recover both; the entries appear only for a valid
     * index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = this.playlist.getItem(trackIndex);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                // Group 6 is track info, offered only when the row has an item.
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check in setTrackAsSound.
            if (this.ringtoneEnabled && this.hasPhoneService()) {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a context action by group id, taking the track index from the item id. Every
     * group handled here returns true, even when a check stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        Intent intent = null;
        switch (menuItem.getGroupId()) {
            default: {
                return super.onContextItemSelected(menuItem);
            }
            // Groups 1, 2 and 3 set ringtone, notification or alarm sound. Each needs
            // write-settings access first and then the storage permission; the request code chosen
            // here is the one that handleStoragePermission maps to a sound type.
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.handleStoragePermission(1, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.handleStoragePermission(2, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.handleStoragePermission(3, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                }
                break;
            }
            case 4: {
                if (this.shareEnabled) {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = this.describeItem(audioItem);
                            String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.fallbackTitle)) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            case 6: {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem == null) break;
                // Storing the item and showing dialog 3 starts the lookup, because onPrepareDialog
                // for id 3 reads pendingItem.
                this.pendingItem = audioItem;
                this.showDialog(3);
                break;
            }
            // Download, then play. A PLAY intent with track index, player type, playlist id,
            // manager prefix and title is wrapped in a PendingIntent for the cache service to fire
            // when the download ends, together with a pending LOAD intent so the service can
            // reload the saved playlist.
            case 11: {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) break;
                // Fresh request codes keep these PendingIntents apart, since PendingIntent
                // matching ignores extras and would otherwise return an existing one.
                int requestCode = IdGenerator.next();
                Playlist currentPlaylist = this.playlist;
                String title = audioItem.title;
                Intent playIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX", Audio71234_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
                }
                Intent loadIntent = Audio71234_PlaylistManager.createLoadIntent(this, "Audio71234_playlist.json");
                playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (pendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }
                // With a connected cache service the download is requested directly; otherwise a
                // DOWNLOAD intent carries the same URI and autoplay PendingIntent.
                if (this.cacheService != null) {
                    this.cacheService.download(audioItem.uri, false, true, pendingIntent);
                } else {
                    intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", pendingIntent);
                    this.startService(intent);
                }
                Audio71234.getAudioEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Download only, without autoplay, either directly or through a DOWNLOAD intent.
            case 12: {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) break;
                if (this.cacheService == null) {
                    intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                    this.startService(intent);
                } else {
                    this.cacheService.downloadSimple(audioItem.uri);
                }
                break;
            }
            // Cancelling needs a connected cache service; without one nothing happens.
            case 13: {
                if (this.playlist == null || this.cacheService == null) break;
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem == null) break;
                this.cacheService.cancelDownload(audioItem.uri);
                break;
            }
            // Groups 14 and 15 both simply play the row.
            case 14: 
            case 15: {
                this.playTrack(itemId);
                Audio71234.getAudioEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the row is the current item of the list the service is
            // playing.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            }
            // Restart: the playing row seeks to 0 and its stored progress is reset; any other row
            // only has its stored progress reset, which needs the cache service. The list is
            // redrawn when either happened.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Delete the cached file, directly or through a DELETE intent when no cache service is
            // connected.
            case 19: {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem == null) break;
                if (this.cacheService == null) {
                    intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                    this.startService(intent);
                } else {
                    this.cacheService.delete(audioItem.uri);
                }
                break;
            }
        }
        return true;
    }

    static {
        parentChecker = new AndromoActivity.ParentChecker();
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED replace the playlist with the
     * manager's current list, reapply the saved modes, sync the service and redraw; NOT_LOADED
     * falls back to expanding; an ERROR during expansion stops the spinner.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.pridetia.quranaudiolengkap30juz.Audio71234.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean syncService = true;
            if (loaded) {
                // Checked against the old playlist before it is replaced: the service list is
                // re-sent only when a service exists and either has no list or one matching the
                // old list.
                if (Audio71234.this.audioService == null || Audio71234.this.audioService.getPlaylist() != null && !Audio71234.this.audioService.getPlaylist().matches(Audio71234.this.playlist)) {
                    syncService = false;
                }
                Playlist.RepeatMode repeatMode = Audio71234.this.currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio71234.this.currentShuffleMode();
                Playlist loadedPlaylist = Audio71234_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The saved modes override whatever the loaded list carried.
                    Audio71234.this.playlist = loadedPlaylist;
                    Audio71234.this.playlist.repeatMode = repeatMode;
                    Audio71234.this.playlist.shuffleMode = shuffleMode;
                    Audio71234.this.syncServicePlaylist(Audio71234.this.playlist);
                    Audio71234.this.refreshPlaylistView();
                    Audio71234.this.updateModeIndicators();
                    // The loaded list is written back to the JSON file right after it is taken
                    // over.
                    Audio71234.this.savePlaylist();
                    if (syncService) {
                        Audio71234.this.audioService.setPlaylist(Audio71234.this.playlist);
                        Audio71234.this.audioService.startIndex = 0;
                    }
                    Audio71234.this.updatePlaybackState();
                    if (Audio71234.this.audioService != null && Audio71234.this.isPlayingCurrentPlaylist() && Audio71234.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio71234.this.startBlinkingText();
                    }
                }
                return;
            }
            // A failed load falls back to expanding from the resource arrays, so the screen still
            // gets a list.
            if ("com.pridetia.quranaudiolengkap30juz.Audio71234.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio71234.this.startPlaylistExpand();
                return;
            }
            // Same takeover as for LOADED, without saving, since expansion was requested with
            // SAVE_AFTER_EXPANDING.
            if ("com.pridetia.quranaudiolengkap30juz.Audio71234.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio71234.this.audioService == null || Audio71234.this.audioService.getPlaylist() != null && !Audio71234.this.audioService.getPlaylist().matches(Audio71234.this.playlist)) {
                    syncService = false;
                }
                Playlist.RepeatMode repeatMode = Audio71234.this.currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio71234.this.currentShuffleMode();
                Playlist expandedPlaylist = Audio71234_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio71234.this.playlist = expandedPlaylist;
                    Audio71234.this.playlist.repeatMode = repeatMode;
                    Audio71234.this.playlist.shuffleMode = shuffleMode;
                    Audio71234.this.syncServicePlaylist(Audio71234.this.playlist);
                    Audio71234.this.refreshPlaylistView();
                    Audio71234.this.updateModeIndicators();
                    if (syncService) {
                        Audio71234.this.audioService.setPlaylist(Audio71234.this.playlist);
                        Audio71234.this.audioService.startIndex = 0;
                    }
                }
                Audio71234.this.stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED needs no action; only ERROR reads the status extra.
            if (!"com.pridetia.quranaudiolengkap30juz.Audio71234.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pridetia.quranaudiolengkap30juz.Audio71234.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING stops the spinner; other error statuses are ignored. A
                    // status string that is not a PlaylistStatus constant makes valueOf throw.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING: {
                            Audio71234.this.stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the player service's broadcasts. Everything is ignored unless the service is
     * playing this screen's list, so another screen's playback never changes these controls.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio71234.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title, switches to the pause button early and zeros
                    // progress before any position arrives.
                    case Preparing: {
                        if (Audio71234.this.audioService != null) {
                            Audio71234.this.setTrackTitle(Audio71234.this.audioService.getNowPlayingText());
                        }
                        Audio71234.this.updatePlayPauseButtons(true);
                        Audio71234.this.stopBlinkingText();
                        if (Audio71234.this.seekBar != null) {
                            Audio71234.this.seekBar.setProgress(0);
                        }
                        Audio71234.this.setCurrentTime("0:00");
                        break;
                    }
                    // Stopped resets progress and blanks the title unless it already reads
                    // no_track.
                    case Stopped: {
                        Audio71234.this.resetProgress();
                        Audio71234.this.updatePlayPauseButtons(false);
                        Audio71234.this.stopBlinkingText();
                        if (Audio71234.this.statusText != null && !Audio71234.this.statusText.equals(Audio71234.this.getString(R.string.no_track))) {
                            Audio71234.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing does a full refresh, which also restarts the one-second progress
                    // chain.
                    case Playing: {
                        Audio71234.this.updatePlaybackState();
                        Audio71234.this.updatePlayPauseButtons(true);
                        Audio71234.this.stopBlinkingText();
                        break;
                    }
                    // Paused switches to the play button and starts the blinking time label.
                    case Paused: {
                        Audio71234.this.updatePlayPauseButtons(false);
                        Audio71234.this.startBlinkingText();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows are redrawn after every state change, so the list reflects the new state.
                RecyclerView.Adapter adapter = Audio71234.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio71234.this.seekBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    Audio71234.this.seekBar.setProgress(position);
                    Audio71234.this.setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped and the title is
                // something other than no_track, the new text is replaced by an empty title.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio71234.this.audioService != null && Audio71234.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio71234.this.statusText != null
                            && !Audio71234.this.statusText.equals(Audio71234.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio71234.this.getString(R.string.no_track);
                }
                Audio71234.this.setTrackTitle(nowPlaying);
                return;
            }
            // TRACK_CHANGED needs nothing here; an ERROR message replaces the title when it is
            // present.
            if (!"com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio71234.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

}

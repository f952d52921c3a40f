/*
 * Shows one fixed playlist of audio tracks in a RecyclerView with player controls, and drives a
 * bound AudioService that does the playing. The list is built from resource arrays or by
 * Audio71272_PlaylistManager, which loads, expands and saves a JSON file and returns results
 * through a static shared playlist and local broadcasts. onStart binds the service and registers
 * receivers; onStop saves, unbinds and unregisters them. The connection callback, refreshList and
 * the receivers share the playlist, service and autoplay fields, and compare the local and service
 * lists before touching playback. Context menus set ringtones through a permission flow, share,
 * manage the cache and show track info.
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

public class Audio71272 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean enabledByDefault = true;
    /**
     * Static, so it is shared by every instance; isParentReachable asks it whether the parent
     * activity can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    /**
     * Toolbar background color from onToolbarSwatchReady, also painted on the music controls bar;
     * it stays 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is absent. It survives
     * recreation under "StatusText", and several paths compare it with the no_track string to
     * decide whether the shown title may be overwritten.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and dropped in onDestroy; it is null before the
     * first bind completes, so callers check it, directly or through isPlayingPlaylist.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Written by cacheConnection; when cacheService is null, the cache actions fall back to
     * starting AudioCacheService with an intent instead of calling it directly.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Both receivers are created and registered in onStart and unregistered and nulled in onStop;
     * the null check in onStart keeps a receiver from being registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop, so a running pass stops at its next isCancelled check.
     */
    private Audio71272.CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog; onSaveInstanceState
     * reads the description scroll position from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info description; reset to 0 for a new result, saved on
     * recreation and reapplied through a post once the dialog lays out.
     */
    int trackInfoScrollY;
    /**
     * Values shown by dialog 2, written by fillStreamInfo and carried across recreation under
     * matching "TrackInfo..." keys; a null or empty value hides that row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; cleared when a result is
     * shown or the fetch is cancelled. A non-null value after recreation means a fetch was in
     * flight, and onCreate treats that like an open info dialog.
     */
    AudioItem trackInfoItem;
    /**
     * Background metadata task for dialog 3; cancelled when that dialog is cancelled or the
     * activity is destroyed, and cleared as soon as showTrackInfo runs.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared by isNewBadHtml with a live stream's URI; a stream whose URI equals it skips the
     * fetch and opens with empty metadata. Being volatile, a write from any thread is visible to
     * the UI thread that reads it. Saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist goes through Audio71272_PlaylistManager rather than straight from
     * resources; it decides whether onStop saves the file and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch that did not come from a notification; onServiceConnected
     * or refreshList, whichever first sees both a playlist and a service, consumes and clears it.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item captured in onCreateOptionsMenu; null before the menu is built or when
     * the refresh item was removed, in which case spinner requests are remembered in
     * progressPending instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spinner was requested before the refresh item existed; onCreateOptionsMenu starts it then.
     * Saved as "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; onCreate sets it together with
     * playlistExpandable.
     */
    private boolean refreshNeeded;
    /**
     * True from the moment showTrackInfo queues dialog 2 until that dialog's OK button or cancel.
     */
    boolean showingTrackInfo;
    /**
     * List shown by the adapter; after onServiceConnected adopts the service's copy, it can be the
     * very object the service holds.
     */
    private Playlist playlist;
    private CacheSession cacheSession;
    /**
     * View caches filled lazily by findViewById. seekBar and trackTitleView are nulled in onStop,
     * and playTrack nulls trackTitleView, so the next updateProgressUi that finds a track rewrites
     * the title from the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves the app name resource; both share actions use it for their
     * fallback text.
     */
    int appSourceId = -1;
    /**
     * The ringtone request waiting on a permission step, -1 meaning none. These survive the
     * runtime permission prompt and the system write-settings screen, and are cleared once the
     * request finishes or is refused.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reused Toast, so a new message replaces the text of the one already shown.
     */
    private Toast toast = null;
    /**
     * Starting tints for the controls until applyColorTheme replaces them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * bindRequested stops onStart from binding again while a bind is still in flight; onStop
     * resets both flags after unbinding.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches: the first four gate the context menu entries and their handlers, and
     * shareMenuEnabled decides whether the toolbar share item is kept or removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the blinker applies on its next run; it flips after each run.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread's looper; dialog and track info
     * work is queued here.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh
     * creation; -1 means none. It takes precedence over autoPlayPending.
     */
    private int autoPlayTrack = -1;
    /**
     * Binds the activity to AudioService and, on connect, reconciles the local and service
     * playlists and runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; later steps check the result for null
            // before using it.
            Audio71272.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio71272.this.audioBound = true;
            // Refreshes seek bar, title and buttons now that the service can be queried.
            Audio71272.this.updateProgressUi();
            // A paused service that still plays this list makes the time label blink, as a Paused
            // state broadcast would.
            if (Audio71272.this.audioService != null && Audio71272.this.isPlayingPlaylist()
                    && Audio71272.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio71272.this.startBlink();
            }
            if (Audio71272.this.playlist != null && Audio71272.this.audioService != null) {
                Playlist servicePlaylist = Audio71272.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds an equivalent list, its instance replaces the
                    // local one, so the current index and state are shared rather than copied; the
                    // adapter is pointed at it too.
                    if (Audio71272.this.playlist.matches(servicePlaylist)) {
                        Audio71272.this.playlist = servicePlaylist;
                        // startIndex goes back to 0 after every setPlaylist in this file, and
                        // autostart is turned off here.
                        Audio71272.this.audioService.startIndex = 0;
                        Audio71272.this.audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio71272.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio71272.this.audioService.setPlaylist(Audio71272.this.playlist);
                    Audio71272.this.audioService.startIndex = 0;
                    Audio71272.this.audioService.setAutoStart(false);
                }
                // A requested track takes precedence over the plain autoplay flag. Both are
                // cleared so refreshList does not start playback again. As in refreshList, this
                // plays only when nothing plays, or when another playlist is paused.
                boolean samePlaylist = Audio71272.this.playlist.matches(Audio71272.this.audioService.getPlaylist());
                // Example: service paused on another playlist gives true; paused on this one gives
                // false, so the paused track keeps its place; a playing service gives false.
                boolean canStart = Audio71272.this.audioService.isStopped()
                        || Audio71272.this.audioService.isPaused() && !samePlaylist;
                if (Audio71272.this.autoPlayTrack >= 0) {
                    if (canStart) {
                        Audio71272.this.playTrack(Audio71272.this.autoPlayTrack);
                    }
                    // Cleared even when canStart was false, so a later refreshList does not retry
                    // the autoplay.
                    Audio71272.this.autoPlayTrack = -1;
                    Audio71272.this.autoPlayPending = false;
                } else if (Audio71272.this.autoPlayPending) {
                    if (canStart) {
                        Audio71272.this.playTrack(0);
                    }
                    Audio71272.this.autoPlayPending = false;
                }
            }
            // Runs whether or not a playlist exists yet, since the modes fall back to stored
            // preferences.
            Audio71272.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; the audioService field keeps its last reference until
            // onDestroy clears it.
            Audio71272.this.audioBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Loads the shared cache file and then passes the activity's own cache file to
            // mergeAndDelete.
            Audio71272.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio71272.this.cacheBound = true;
            Audio71272.this.cacheService.load("audio_cache.dat");
            Audio71272.this.cacheService.mergeAndDelete("Audio71272_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The cache session is dropped together with the connection.
            Audio71272.this.cacheBound = false;
            Audio71272.this.cacheSession = null;
        }
    };
    // Toggles the current time label while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio71272.this.currentTimeView != null) {
                // Example: blinkVisible true shows the label and flips to false; the next run
                // hides it and flips back, so two runs make one blink.
                if (Audio71272.this.blinkVisible) {
                    Audio71272.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio71272.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio71272.this.blinkVisible = !Audio71272.this.blinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and current-time label to the service's position, then reposts itself
     * after 1000 ms while the service is playing; once playback stops or the service or seek bar
     * is gone, the chain ends until updateProgressUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio71272.this.audioService != null) {
                if (Audio71272.this.seekBar != null) {
                    int position = Audio71272.this.audioService.getCurrentPosition();
                    // -1 means the service has no position; the raw value still goes to the bar,
                    // but the label shows 0:00.
                    if (position != -1) {
                        Audio71272.this.seekBar.setProgress(position);
                        Audio71272.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio71272.this.seekBar.setProgress(position);
                        Audio71272.this.setCurrentTimeText("0:00");
                    }
                    if (Audio71272.this.audioService.isPlaying()) {
                        Audio71272.this.seekBar.postDelayed(Audio71272.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share line for one item. Artist, album and year are appended in that order inside
     * parentheses, skipping empty ones; remote items add their URI after a space, and an empty
     * title falls back to the URI alone. Example: title "T", artist "A", album empty, year "Y"
     * gives "T (A, Y)". The result is always wrapped in the listening_to format string, even for a
     * null item.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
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
                text = title;
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        text = title + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Setting a ringtone once write-settings is granted. The request is stored first so the
     * permission callback and dialogs can resume it. Without WRITE_EXTERNAL_STORAGE, the method
     * either shows the rationale dialog or asks the system directly, and
     * onRequestPermissionsResult finishes the job; with the permission granted, the work is done
     * here and the pending pair cleared.
     */
    private void requestAndSetTrack(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The request reuses pendingRequestCode, so
                        // onRequestPermissionsResult can map it back to a ringtone type. Any other
                        // button clears the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio71272.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio71272.this.pendingRequestCode);
                                return;
                            default:
                                Audio71272.this.pendingRequestCode = -1;
                                Audio71272.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio71272.this.pendingRequestCode = -1;
                        Audio71272.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The stored request code comes back in onRequestPermissionsResult, which maps it to a
            // ringtone type there.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            return;
        }
        // Request codes differ from ringtone types: ringtone 1 and notification 2 keep their
        // numbers, but alarm request 3 becomes type 4, the value getTypeLabel and
        // SetRingtoneService receive. Any other code does nothing.
        switch (requestCode) {
            case 1:
                setTrackAsType(trackIndex, 1);
                break;
            case 2:
                setTrackAsType(trackIndex, 2);
                break;
            case 3:
                setTrackAsType(trackIndex, 4);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist; the answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver. Callers
     * pass 86400000 ms, one day, or 0 when track info is being restored; how the age limit is
     * applied is up to the manager.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71272.PlaylistManager.action.LOAD", null,
                this, Audio71272_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                "Audio71272_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track info fields for a stream. Metadata equal by reference to
     * TrackMetadata.empty() counts as none, giving just the item title and no stream block.
     * Otherwise a non-empty stream title goes under the item title after two line breaks, and the
     * stream block lists status, current and unique listeners, peak, maximum and bitrate, one per
     * line. Artist, album and year are blanked so onPrepareDialog hides those rows.
     */
    private void fillStreamInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastText;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getStreamTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getStreamTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Shows dialog 2 for a finished fetch. pendingTask and trackInfoItem are cleared at once, so a
     * recreation no longer sees a fetch in flight; the dialog work is posted to the main-thread
     * handler, so callers on any thread can use this method.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.pendingTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog drops the managed progress dialog before the result is shown,
                    // so the next showDialog(3) builds a new one.
                    Audio71272.this.removeDialog(3);
                    Audio71272.this.fillStreamInfo(item, metadata);
                    Audio71272.this.trackInfoScrollY = 0;
                    Audio71272.this.showingTrackInfo = true;
                    Audio71272.this.showDialog(2);
                    Audio71272.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle toggle: SHUFFLE gets the active color, SEQUENTIAL and any other mode the
     * inactive color with the plain shuffle icon.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, persists it, and may
     * toast. Both lists are updated because they can be separate objects, and turning shuffle on
     * reorders the local one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is reshuffled unless hasSameOrder reports it already matches the
            // local order; without a local list it is always reshuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Saved under "PLAYLIST_MODE" in the named preference file; commit writes
                // synchronously.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Options-menu callers pass null and get no toast; the on-screen toggle passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Chooses icon and tint for the repeat toggle: ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending in the active color; OFF and any other mode use the
     * inactive color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service first and then to the local list, updates the icon,
     * persists it under "REPEAT_MODE" and may toast; the two are set separately because they can
     * be different objects.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Both buttons share one listener, so the listener tells OK from Cancel by its which argument;
     * a back press or outside touch goes to the separate cancel listener.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when playing is true and the
     * service's list matches the local one, so a service playing a different list still shows play
     * here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only with a non-null cache service, a non-empty name and an existing file at the path
     * the service maps that name to.
     */
    private boolean isCachedFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; while lastBadHtml is null, any
     * non-null URI counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Used when WRITE_SETTINGS is not yet granted. After confirmation it opens the system
     * write-settings screen for this package with request code 50; onActivityResult checks the
     * grant and resumes the stored request through requestAndSetTrack.
     */
    private void requestWriteSettingsAndSet(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                        Audio71272.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio71272.this.pendingRequestCode = -1;
                        Audio71272.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio71272.this.pendingRequestCode = -1;
                Audio71272.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the service, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list is the very one shown before the reload, its index is
                // trusted and nothing is remapped. A service playing some other playlist is left
                // untouched: the early return skips setPlaylist.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is reused only while it still points at the service's
                    // current item; otherwise the item is looked up in the new list, first by
                    // indexOf and then by URI. Example: service index -1 while its current item
                    // sits at 6 in the new list: indexOf gives 6, which becomes the new list's
                    // current index. When the index does match, that number carries over as is.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or past the end leaves the new list's own current index in
                    // place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Carries the service's playback state onto the new list.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // Also reached when the service had no list, which then simply receives the new one.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages show nothing.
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
     * Sets the control tints. A color of -1 means none given: the primary color of the toolbar
     * theme is used if that theme resolves, otherwise activeColor keeps its value. inactiveColor
     * starts equal to activeColor and is derived from it through the theme when possible. Play,
     * pause, previous, next and the labels take the active color; the shuffle and repeat toggles
     * take the inactive one until their update methods tint them by mode.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId),
                    this.activeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item and
     * telephony for type 1, with a long toast for the first check that fails; then hands item,
     * folder and type to SetRingtoneService, which answers through RINGTONE_SET or ERROR
     * broadcasts.
     */
    private void setTrackAsType(int trackIndex, int type) {
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone radio; notification and alarm sounds go
                    // ahead without one.
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER",
                            this.playlist.folder);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Starts one track. The local cursor moves even without a service, but the play intent goes
     * out only when the adapter has an item at that index and a service reference exists. The
     * service gets the local list and a TRACK_INDEX extra, and trackTitleView is nulled so
     * updateProgressUi rewrites the title.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", index);
            startService(intent);
            this.trackTitleView = null;
            // When not bound, the same intent is used to bind, and onServiceConnected then runs
            // updateProgressUi; otherwise the UI updates at once.
            if (!this.audioBound) {
                this.bindRequested = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateProgressUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Example: gives "audio_event".
     */
    private static String getEventType() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their labels; any other value throws
     * IllegalArgumentException. Example: 3, the alarm request code, would throw, which is why
     * callers convert it to 4 first.
     */
    private String getTypeLabel(int type) {
        int labelResId;
        switch (type) {
            case 1:
                labelResId = R.string.ringtone;
                break;
            case 2:
                labelResId = R.string.notification_sound;
                break;
            case 4:
                labelResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(labelResId);
    }

    /**
     * statusText is updated before the view lookup, so the text is kept for saving even when the
     * view does not exist.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. The descriptor,
     * carrying the stored modes, goes through the static setSharedPlaylist before the service
     * starts, and SAVE_AFTER_EXPANDING is set to true. The refresh spinner runs until a
     * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71272.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio71272_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio71272/playlist_496147_504518_71272";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio71272_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio71272_track_files);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio71272_track_titles);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio71272_track_descriptions);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio71272_track_types);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                "Audio71272_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Points the adapter at the current playlist, creating it on first use, and scrolls back to
     * the saved row. It then consumes a pending autoplay: autoPlayTrack takes precedence over
     * autoPlayPending, and either starts only when the service is stopped or paused on a different
     * list.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio71272));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(this.autoPlayTrack);
                }
                // autoPlayTrack is cleared whether or not playback started; autoPlayPending is
                // cleared below on this path too.
                this.autoPlayTrack = -1;
            } else {
                // With nothing to consume, the early return leaves the flags as they are.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Mode preferences live in this named file, separate from the per-activity file that
     * getPreferences uses for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadRepeatMode supplies OFF when nothing is stored, so the list and service fallbacks apply
     * only when the preference file cannot be opened.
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
     * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getPrefs();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences preferences = getPrefs();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to "listIndex" from this activity's private preferences, 0 when never saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (-1), plus the list's
     * playback state and current index when a list exists.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Puts the seek bar and current-time label back to zero, finding the bar first if it is not
     * cached.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Gate for most playback UI: true only when both exist and the service's list matches the
     * local one.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before Android M there is no runtime check for writing settings, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * With no manager, telephony is assumed. Phone type PHONE_TYPE_NONE means the device has
     * no phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED; read-only or removed storage fails the
     * check.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view as a spinner; when the menu item does not exist yet, the
     * request is stored in progressPending for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        this.progressPending = pending;
    }

    /**
     * progressPending is cleared too, so a spinner stopped before the menu existed does not start
     * later.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressPending = false;
    }

    /**
     * Syncs the player bar with the service, looking the seek bar up again on each call. When the
     * service plays this list, the bar is enabled with its maximum set to the duration, the title
     * refreshed if unset or showing no_track, the position shown, the progress loop started while
     * playing and a seek listener attached. Otherwise the controls are reset to their idle state
     * and the rows redrawn.
     */
    private void updateProgressUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null || this.statusText == null
                            || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = this.audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the one-second progressUpdater chain; it ends by itself once the
                    // service stops playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user act; the seek reaches the service only while it
                        // still plays this list, but the label follows the drag either way.
                        if (fromUser && Audio71272.this.audioService != null) {
                            if (Audio71272.this.isPlayingPlaylist()) {
                                Audio71272.this.audioService.seekTo(progress);
                            }
                            Audio71272.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            // Redraws the rows so they reflect the idle state.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes the local playlist through the static shared slot and asks the manager to write it
     * to the JSON file; the receiver listens for PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71272.PlaylistManager.action.SAVE", null,
                this, Audio71272_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                "Audio71272_playlist.json");
        Audio71272_PlaylistManager.setSharedPlaylist(this.playlist);
        startService(intent);
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * The label is forced visible so stopping does not leave it hidden halfway through a blink;
     * nothing happens while the label is not cached.
     */
    private void stopBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventType();
        getActivityTitleForAnalytics();
    }

    /**
     * Context menu entries carry their action in the group id and the row position in the item id,
     * and onContextItemSelected decodes both. Group 6 is track info, 1 ringtone, 2 notification
     * sound, 3 alarm sound and 4 share; the ringtone entry also needs a phone radio.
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
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71272_activity_title);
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
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the return from the write-settings screen. If the grant now holds and a
     * request is pending, it continues with the storage permission step; otherwise it is dropped.
     * super runs for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    requestAndSetTrack(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player bar. Play hands the local list to the service and starts its current
     * index, or 0 without a list. Previous and next go to the service while it plays this list and
     * otherwise only move the local cursor and redraw. Shuffle toggles between SEQUENTIAL and
     * SHUFFLE; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                            this.audioService.getClass());
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventType();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop go to the service whatever list it is playing.
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this,
                            this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Example: with the service on this list, previous is the service's job; with it
                // on another list or none, only the local cursor moves and the rows are redrawn.
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this,
                            this.audioService.getClass()));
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
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this,
                            this.audioService.getClass()));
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
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs a context menu action; the group id picks the action and the item id is the row. Group
     * 6 opens progress dialog 3, whose onPrepareDialog starts the fetch. Groups 1 to 3 check
     * write-settings first and then storage; 4 shares; 11 downloads and then plays; 12 downloads;
     * 13 cancels a download; 14 and 15 play; 16, 17 and 18 pause, stop or rewind; 19 deletes the
     * cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Item id -1 means no row was recorded, so the item goes to the default handling.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    this.trackInfoItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestAndSetTrack(1, itemId);
                    } else {
                        requestWriteSettingsAndSet(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        requestAndSetTrack(2, itemId);
                    } else {
                        requestWriteSettingsAndSet(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        requestAndSetTrack(3, itemId);
                    } else {
                        requestWriteSettingsAndSet(3, itemId);
                    }
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            String text = buildNowPlayingText(selected);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appSourceId))
                                    : text;
                            // A plain-text ACTION_SEND intent lets the system offer the apps that
                            // can share text.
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
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
                        // Distinct request codes from IdGenerator keep the two PendingIntents
                        // below from matching each other or an earlier one; with flags 0 a
                        // matching PendingIntent would come back with its old extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = selected.title;
                        // The play intent carries the track index, playlist id, manager action
                        // prefix, optional title and a pending intent that loads the playlist
                        // file; the cache download receives it as its autoplay intent.
                        Intent playIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio71272_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio71272_PlaylistManager.createLoadIntent(this,
                                "Audio71272_playlist.json");
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A cache service reference is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true carries the same pending intent.
                            if (this.cacheService != null) {
                                this.cacheService.download(selected.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
                                        selected.uri);
                                downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventType();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
                        // Without a cache service reference, the download goes out as an intent
                        // with AUTOPLAY false.
                        if (this.cacheService == null) {
                            Intent downloadIntent = new Intent(
                                    "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
                                    selected.uri);
                            downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            this.cacheService.downloadSimple(selected.uri);
                        }
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        this.cacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventType();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the service plays this list and the chosen row is
                // its current track; on any other row they do nothing.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this,
                            this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
                break;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // Rewinding the current track seeks the service to 0 and resets the stored
                    // cache progress; for any other row only the stored progress is reset, and
                    // only with a cache service. The rows are redrawn when either happened.
                    if (this.playlist.matches(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(itemId)) {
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
            case 19:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        if (this.cacheService == null) {
                            Intent deleteIntent = new Intent(
                                    "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
                                    selected.uri);
                            startService(deleteIntent);
                        } else {
                            this.cacheService.delete(selected.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Wires the screen and decides where the playlist comes from. After the controls and list are
     * set up, saved state is restored, autoplay is decided from the intent, and then a manager
     * load starts, the list is built straight from resources, or an operation the manager already
     * has running is left to report by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio71272_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id given in its own layout instead of taking
            // one from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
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
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appSourceId == -1) {
            this.appSourceId = AppInfo.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // restoringTrackInfo ends true when the info dialog was open or a fetch was still
            // running, which, when a manager load starts below, sets its age limit to 0.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                restoringTrackInfo = true;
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
                setTrackTitle(this.statusText);
            }
            // The spinner, refresh and expandable flags come back as they were before the
            // recreation.
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // Read only on a fresh creation, so a recreation does not replay the requested track.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Example: a first launch without the fromNotification extra sets it; a launch from a
        // notification or any recreation with saved state does not.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        // While the manager is busy loading, this activity waits for its broadcast instead of
        // starting another operation.
        if (!Audio71272_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio71272_track_types,
                    R.array.Audio71272_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // Example: a fresh launch gives 86400000 ms; a recreation while the info dialog is
                // open or loading gives 0.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays with the stored modes and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio71272/playlist_496147_504518_71272";
                Playlist.PlaylistExpander filledBuilder = builder.fromResources(this, R.array.Audio71272_track_files,
                        R.array.Audio71272_track_titles,
                        R.array.Audio71272_track_descriptions,
                        R.array.Audio71272_track_types);
                filledBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                filledBuilder.shuffleMode = getShuffleMode();
                filledBuilder.repeatMode = getRepeatMode();
                filledBuilder.ownerClassName = getClass().getName();
                this.playlist = filledBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // After a recreation these flags come from the saved state instead.
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio71272_track_types, R.array.Audio71272_track_files);
            }
            if (Audio71272_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            // Stored as read, one of the Surface rotation constants.
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyColorTheme to take the color from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * Dialog 2 is the track info dialog, whose view is kept in trackInfoView for onPrepareDialog;
     * closing it by OK or cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress
     * dialog; cancelling it cancels the metadata task and removes the dialog so a later
     * showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        Audio71272.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Audio71272.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (Audio71272.this.pendingTask != null) {
                            Audio71272.this.pendingTask.cancel(true);
                            Audio71272.this.pendingTask = null;
                            Audio71272.this.trackInfoItem = null;
                            Audio71272.this.removeDialog(3);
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
     * Keeps the share item as an always-shown icon when enabled and removes it otherwise. The
     * refresh item stays only when refreshNeeded is set; its reference is captured, and a spinner
     * requested earlier starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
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
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad after the base class's delayed ad step.
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata task and drops the item and service references before the base
     * teardown.
     */
    @Override
    public void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        stopBlink();
        super.onDestroy();
    }

    /**
     * Refresh saves the list position first, since expanding replaces the list and refreshList
     * scrolls back to the saved row. Share prefers the service's now-playing text, appending the
     * URI of a remote current item, then the local current item, and falls back to the app name.
     * The shuffle items leave handled false, so super also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventType();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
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
            case R.id.share:
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appSourceId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and playback cursor each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2, each of the artist, album, year, stream and description rows shows its
     * heading, divider and text only when its value is non-empty, and the description scroll is
     * restored after layout. For dialog 3, a background fetch starts for trackInfoItem, or an
     * error runnable is posted when it is null.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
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
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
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
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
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
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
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
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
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
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // Posted so the scroll runs after the new text is laid out.
                                    scrollView.scrollTo(0, Audio71272.this.trackInfoScrollY);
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
            AudioItem item = this.trackInfoItem;
            if (item != null) {
                // Live streams use StreamInfoTask unless their URI equals lastBadHtml, in which
                // case the dialog opens with empty metadata and no fetch.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        this.trackInfoItem = item;
                        StreamInfoTask.TrackListener listener = new Audio71272MetadataListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        this.pendingTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                this.trackInfoItem = item;
                TrackInfoCallback listener = new Audio71272TrackInfoLoadedCallback(this, item);
                // Bundled assets are opened as file descriptors; if opening fails, pendingTask and
                // trackInfoItem are cleared and a runnable built from the item is posted instead.
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    this.pendingTask = task;
                    try {
                        String uri = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
                        // empty folder gives "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio71272ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                // Any other item is read by FileMetadataTask from its URI.
                FileMetadataTask task = new FileMetadataTask(listener);
                this.pendingTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Audio71272TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes; a repeat mode other
     * than ONE_TRACK or ALL_TRACKS leaves OFF checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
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
     * Finishes a ringtone request after the storage permission prompt: request codes 1, 2 and 3
     * map to types 1, 2 and 4 as in requestAndSetTrack. The pending pair is cleared afterwards for
     * every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the request is interrupted, so length is checked
                // before index 0.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsType(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsType(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsType(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * When the playlist comes through the manager, a restart acts on the status the manager last
     * recorded: EXPANDED triggers another expansion and SAVED a load with a one-day age limit;
     * other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio71272_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The description scroll is read from the live view here so a recreation restores it; the keys
     * match the reads in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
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
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service at most once per start with a START action and registers three local
     * receivers under the DEFAULT category. updateProgressUi runs at the end with whatever service
     * reference is held; the connection callback runs it again once bound.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.audioBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.pridetia.quranaudiolengkap30juz.Audio71272.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.pridetia.quranaudiolengkap30juz.Audio71272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.pridetia.quranaudiolengkap30juz.Audio71272.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.pridetia.quranaudiolengkap30juz.Audio71272.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71272.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        updateProgressUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, stops the cache pass,
     * unbinds, unregisters the receivers and clears view caches so onStart begins afresh. The
     * refresh spinner is stopped and its pending flag cleared.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio71272_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.audioBound) {
            unbindService(this.audioConnection);
            this.audioBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * A background of -1 means no swatch and leaves the controls bar as it is; the foreground
     * color always goes to applyColorTheme, where -1 means the toolbar theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColorTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives RINGTONE_SET and ERROR broadcasts from SetRingtoneService while registered between
     * onStart and onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to playlist manager results. LOADED and EXPANDED adopt the static shared playlist,
     * reapply the stored modes, sync it to the service and redraw; LOADED also saves it back and
     * refreshes the player bar. NOT_LOADED falls back to expanding from resources. An ERROR whose
     * status is ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.quranaudiolengkap30juz.Audio71272.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean updateService = true;
                // Decided against the list shown before the swap: the service is updated when it
                // has no list or one matching the old local list, and left alone when it plays
                // something else.
                if (Audio71272.this.audioService == null || Audio71272.this.audioService.getPlaylist() != null
                        && !Audio71272.this.audioService.getPlaylist().matches(Audio71272.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio71272.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio71272.this.getShuffleMode();
                Playlist loaded = Audio71272_PlaylistManager.getSharedPlaylist();
                if (loaded != null) {
                    Audio71272.this.playlist = loaded;
                    // Stored preferences take precedence over the modes in the loaded file.
                    Audio71272.this.playlist.repeatMode = repeatMode;
                    Audio71272.this.playlist.shuffleMode = shuffleMode;
                    Audio71272.this.syncServicePlaylist(Audio71272.this.playlist);
                    Audio71272.this.refreshList();
                    Audio71272.this.updateModeIcons();
                    // Writes the adopted list back to the file with the modes just applied.
                    Audio71272.this.savePlaylist();
                    if (updateService) {
                        Audio71272.this.audioService.setPlaylist(Audio71272.this.playlist);
                        Audio71272.this.audioService.startIndex = 0;
                    }
                    Audio71272.this.updateProgressUi();
                    if (Audio71272.this.audioService != null && Audio71272.this.isPlayingPlaylist()
                            && Audio71272.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio71272.this.startBlink();
                    }
                }
                return;
            }
            if ("com.pridetia.quranaudiolengkap30juz.Audio71272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                Audio71272.this.expandPlaylist();
                return;
            }
            if ("com.pridetia.quranaudiolengkap30juz.Audio71272.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean updateService = true;
                if (Audio71272.this.audioService == null || Audio71272.this.audioService.getPlaylist() != null
                        && !Audio71272.this.audioService.getPlaylist().matches(Audio71272.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio71272.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio71272.this.getShuffleMode();
                Playlist expanded = Audio71272_PlaylistManager.getSharedPlaylist();
                if (expanded != null) {
                    Audio71272.this.playlist = expanded;
                    Audio71272.this.playlist.repeatMode = repeatMode;
                    Audio71272.this.playlist.shuffleMode = shuffleMode;
                    Audio71272.this.syncServicePlaylist(Audio71272.this.playlist);
                    Audio71272.this.refreshList();
                    Audio71272.this.updateModeIcons();
                    if (updateService) {
                        Audio71272.this.audioService.setPlaylist(Audio71272.this.playlist);
                        Audio71272.this.audioService.startIndex = 0;
                    }
                }
                Audio71272.this.stopRefreshSpinner();
                return;
            }
            if (!"com.pridetia.quranaudiolengkap30juz.Audio71272.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.pridetia.quranaudiolengkap30juz.Audio71272.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra(
                        "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio71272.this.stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts in the player bar. Broadcasts are ignored while the service
     * plays a different list, so another list's progress does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio71272.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name. Preparing clears progress
                // and shows pause, Stopped resets and blanks the title, Playing runs a full UI
                // refresh that restarts the progress loop, and Paused shows play and blinks the
                // time. The rows are redrawn afterwards for every state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Audio71272.this.audioService != null) {
                            Audio71272.this.setTrackTitle(Audio71272.this.audioService.getNowPlayingText());
                        }
                        Audio71272.this.updatePlayPauseButtons(true);
                        Audio71272.this.stopBlink();
                        if (Audio71272.this.seekBar != null) {
                            Audio71272.this.seekBar.setProgress(0);
                        }
                        Audio71272.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio71272.this.resetProgress();
                        Audio71272.this.updatePlayPauseButtons(false);
                        Audio71272.this.stopBlink();
                        if (Audio71272.this.statusText != null
                                && !Audio71272.this.statusText.equals(Audio71272.this.getString(R.string.no_track))) {
                            Audio71272.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio71272.this.updateProgressUi();
                        Audio71272.this.updatePlayPauseButtons(true);
                        Audio71272.this.stopBlink();
                        break;
                    case Paused:
                        Audio71272.this.updatePlayPauseButtons(false);
                        Audio71272.this.startBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio71272.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio71272.this.seekBar != null) {
                    // Example: a broadcast without SEEK_POSITION gives 0, moving the bar to the
                    // start and showing the formatted zero position.
                    int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    Audio71272.this.seekBar.setProgress(position);
                    Audio71272.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra(
                        "com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty one is blanked when the service has
                // stopped and the title currently shows something other than no_track.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio71272.this.audioService != null
                            && Audio71272.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio71272.this.statusText != null
                            && !Audio71272.this.statusText.equals(Audio71272.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio71272.this.getString(R.string.no_track);
                }
                Audio71272.this.setTrackTitle(nowPlaying);
                return;
            }
            if (!"com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast's message replaces the title; one without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra(
                        "com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio71272.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Reconciles the cache states of the playlist items with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before the task runs; doInBackground reads the activity's fields on a worker
         * thread.
         */
        Audio71272 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list the comparison result is never used on
                    // its own: both later checks also test isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A downloaded flag survives only when caching is on and the
                                    // file exists; otherwise it is cleared. Example: with caching
                                    // switched off, an existing file still loses its flag.
                                    if (!(cachingEnabled && activity.isCachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the flag gets the flag back if
                                    // the file is there, and otherwise falls back to NONE.
                                    if (cachingEnabled && activity.isCachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued remote, non-live items are sent to download when
                                // auto-download is on.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadSimple(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // Example: an item marked PLAYING while the service now plays
                                    // another row or list is reset to STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item takes STREAMING, PLAYING or PAUSED from
                            // the service; in any other service state it is left unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cachingEnabled && activity.isCachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.isCachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean from doInBackground; the rows are redrawn only for an uncancelled pass
            // that changed something.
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

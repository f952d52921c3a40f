/*
 * Runs a playlist screen for audio tracks. It builds or loads a playlist, shows it in a
 * RecyclerView, and hands playback to a bound AudioService through intents and direct calls. A
 * fixed playlist is built straight from resource arrays. An expandable one comes from a playlist
 * manager service, whose local broadcasts PlaylistManagerReceiver turns into a synced service
 * playlist and a refreshed list. onStart binds the audio service and registers three receivers,
 * and onStop unbinds and unregisters them. Context menu entries set a track as a sound after a
 * permission chain, share it, show its info dialog, or drive downloads in a cache service, while
 * shuffle and repeat modes live in shared preferences.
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

public class Audio71211 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Themed background of the player bar, taken from onToolbarSwatchReady whenever that call
     * passes a color other than -1.
     */
    private int currentBackgroundColor;
    /**
     * Last text passed to setTitleText. It is kept even when the title view is missing, is saved
     * in the instance state, and is compared with the no_track string to decide whether a
     * broadcast or the service may replace the shown title.
     */
    private String statusText;
    /**
     * Filled when audioConnection connects and cleared only in onDestroy, so it can be null before
     * the first bind and stale after an unbind; callers check it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Reached through cacheConnection. When it is null, download and delete requests from the
     * context menu fall back to intents started on AudioCacheService.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation of cache states against the disk; onStop cancels it and drops the
     * reference.
     */
    private CacheRefreshTask cacheTask;
    /**
     * Content view of dialog 2, the track info dialog. onCreateDialog inflates it once and
     * onPrepareDialog fills its rows each time the dialog is shown.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the live
     * scroll view, onPrepareDialog reapplies it after layout, and showTrackInfoDialog resets it to
     * 0 for a newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * The track info texts that follow are filled by populateTrackInfo and carried across
     * recreation through the saved state; a null or empty value hides its row in the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while dialog 3, the progress dialog, is up. It is saved
     * under GettingTrackInfo so the fetch starts again after recreation, and cleared once the info
     * dialog is shown or the fetch fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, kept so that cancelling the progress dialog or destroying the screen
     * can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last stream whose info page gave bad HTML or a wrong content type; isNewHtml
     * compares against it so that uri is not fetched again. Being volatile, a write made on one
     * thread is visible to reads on others.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources describe a playlist that the playlist manager must load or
     * expand; it decides whether onRestart reloads and onStop saves through the manager.
     */
    private boolean playlistExpandable;
    /**
     * Asks refreshList and the service connection to play track 0 once; whichever of them finds
     * both a playlist and a service clears it after one attempt.
     */
    private boolean autoPlayFirst;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu, or null while the menu is unbuilt or has no refresh
     * item; showRefreshItem and hideRefreshItem expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before refreshMenuItem existed, so
     * onCreateOptionsMenu can apply it once the menu is built.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is meant to be on screen; its OK button and cancel clear
     * it, and onPrepareDialog and onSaveInstanceState check it.
     */
    boolean showingTrackInfo;
    /**
     * The screen's own playlist. It may be a different object from the service's playlist;
     * matches() decides whether both describe the same list, and much of this class copies state
     * between the two.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects, so no request waits on a service that is gone.
     */
    private CacheSession.Listener pendingCacheRequest;
    /**
     * The views below are looked up lazily with findViewById; onStop clears titleView and seekBar
     * so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the app name resource is not resolved yet; onCreate resolves it, and the share
     * paths use it when there is no track text.
     */
    int appNameResId = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) parked while a permission dialog or the
     * write settings screen is open; -1 means no request is waiting.
     */
    private int permissionRequestCode = -1;
    /**
     * Row index of the track to set as a sound, parked together with permissionRequestCode and
     * cleared with it.
     */
    private int pendingTrackIndex = -1;
    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text on screen instead of
     * queuing another toast.
     */
    private Toast toast = null;
    /**
     * Tint for the player controls and texts. applyThemeColors replaces the starting value once a
     * theme or accent color is known, and inactiveColor is derived from it there.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * True while audioConnection is connected. audioStarting marks a bind already requested, so
     * onStart and playTrack do not bind again before the connection arrives; onStop resets both.
     */
    private boolean audioBound = false;
    private boolean audioStarting = false;
    /**
     * Feature switches read when the context menu and the options menu are built and when their
     * items are handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the next blink tick applies to the current time view; each tick flips it.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity on the UI thread, so runnables posted to it run there; metadata
     * callbacks use it to show or remove dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Row index from the AutoPlayTrack extra on a fresh launch, or -1. refreshList or the service
     * connection, whichever first finds both a playlist and a service, plays it once and resets it
     * to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService once binding completes and reconciles its playlist with this
     * screen's before any auto play is tried.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service object; get() on it yields the instance
            // this screen calls directly.
            Audio71211.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio71211.this.audioBound = true;
            // Redraws seek bar, times and title now that the service state can be read.
            Audio71211.this.refreshPlayerUi();
            // A track of this playlist that is already paused starts the blinking time at once, as
            // a Paused broadcast would.
            if (Audio71211.this.audioService != null && Audio71211.this.isPlayingThisPlaylist()
                    && Audio71211.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio71211.this.startTitleBlink();
            }
            // A non-empty service playlist that matches the local one replaces it, so the list
            // shows the service's current index and state; one that does not match is left alone
            // and the local list kept. An empty or missing service playlist is replaced by the
            // local one.
            if (Audio71211.this.playlist != null && Audio71211.this.audioService != null) {
                Playlist playlist = Audio71211.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Audio71211.this.playlist.matches(playlist)) {
                        Audio71211.this.playlist = playlist;
                        // Same reset of startIndex and auto start that follows other hand-overs of
                        // a playlist to the service in this class.
                        Audio71211.this.audioService.startIndex = 0;
                        Audio71211.this.audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio71211.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Audio71211.this.audioService.setPlaylist(Audio71211.this.playlist);
                    Audio71211.this.audioService.startIndex = 0;
                    Audio71211.this.audioService.setAutoStart(false);
                }
                // && binds tighter than ||. This check runs after the service's playlist may have
                // been replaced, so a service that held no playlist and is paused now counts as
                // paused on this playlist. Example: stopped gives true, paused on another list
                // gives true, paused on this list or playing gives false.
                boolean canAutoPlay = Audio71211.this.audioService.isStopped() || Audio71211.this.audioService.isPaused() && !Audio71211.this.playlist.matches(Audio71211.this.audioService.getPlaylist());
                // An explicit track from the launching intent wins over autoPlayFirst. Both flags
                // are cleared whether or not playback started, so auto play is tried only once per
                // screen instance.
                if (Audio71211.this.autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Audio71211.this.playTrack(Audio71211.this.autoPlayTrack);
                    }
                    Audio71211.this.autoPlayTrack = -1;
                    Audio71211.this.autoPlayFirst = false;
                } else if (Audio71211.this.autoPlayFirst) {
                    if (canAutoPlay) {
                        Audio71211.this.playTrack(0);
                    }
                    Audio71211.this.autoPlayFirst = false;
                }
            }
            // Icons follow the stored mode preferences and fall back to the playlist or service
            // only when no preferences are available.
            Audio71211.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag drops; audioService keeps its last reference until onDestroy.
            Audio71211.this.audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Keeps the cache service, loads its shared index file, then hands the screen-specific
            // index file to mergeAndDelete.
            Audio71211.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio71211.this.cacheBound = true;
            Audio71211.this.cacheService.load("audio_cache.dat");
            Audio71211.this.cacheService.mergeAndDelete("Audio71211_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // A disconnect also drops any cache request that was waiting on this connection.
            Audio71211.this.cacheBound = false;
            Audio71211.this.pendingCacheRequest = null;
        }
    };

    // Toggles the current time view on and off while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Starting from false, the first tick hides the time view, the second shows it, and so
            // on; stopTitleBlink makes it visible again when blinking ends.
            if (Audio71211.this.currentTimeView != null) {
                if (Audio71211.this.titleBlinkVisible) {
                    Audio71211.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio71211.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio71211.this.titleBlinkVisible = !Audio71211.this.titleBlinkVisible;
            }
        }
    });

    /**
     * Copies the playback position into the seek bar and the current time once a second. It
     * reposts itself only while the service reports playing, so a pause or stop ends the loop, and
     * it stops too when seekBar is cleared in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio71211.this.audioService != null) {
                if (Audio71211.this.seekBar != null) {
                    int position = Audio71211.this.audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the time then reads 0:00.
                    if (position != -1) {
                        Audio71211.this.seekBar.setProgress(position);
                        Audio71211.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio71211.this.seekBar.setProgress(position);
                        Audio71211.this.setCurrentTimeText("0:00");
                    }
                    if (Audio71211.this.audioService.isPlaying()) {
                        Audio71211.this.seekBar.postDelayed(Audio71211.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share sentence for one item through the listening_to string. With a title, any
     * album, artist and year are added in parentheses, joined by commas; a remote item also gets
     * its uri after a space. Without a title the uri alone is used, and a null item gives an empty
     * argument. Example: title "T", artist "A", year "Y", no album gives "T (A, Y)".
     */
    private String formatTrackText(AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String text = title + " (";
                    if (hasAlbum) {
                        text = text + album;
                        if (hasArtist) {
                            text = text + ", " + artist;
                        }
                        if (hasYear) {
                            text = new StringBuilder().append(text).append(", ").append(year).toString();
                        }
                    } else if (hasArtist) {
                        text = text + artist;
                        if (hasYear) {
                            text = new StringBuilder().append(text).append(", ").append(year).toString();
                        }
                    } else {
                        // Reached only when there is neither album nor artist, which the outer
                        // check turns into a year being present, so the parentheses are never
                        // empty: "T (Y)".
                        if (hasYear) {
                            text = new StringBuilder().append(text).append(year).toString();
                        }
                    }
                    title = text + ")";
                }
                // The title is non-empty here, so a remote item always gets "title uri" with one
                // space between.
                shareText = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                shareText = audioItem.uri;
            }
        }
        // The text goes through the listening_to format even when it is empty.
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Second step of the set-as-sound chain, run once write settings access is confirmed. It parks
     * the type and row, then asks for storage write permission when missing: through a rationale
     * dialog if the system wants one, otherwise directly. With permission already granted the
     * sound is set at once and the parked values are cleared.
     */
    private void requestSoundPermission(int soundType, int trackIndex) {
        this.permissionRequestCode = soundType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive button
                        // asks the system; the negative button, any other button and cancelling
                        // all clear the parked request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio71211.this.permissionRequestCode = -1;
                                Audio71211.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The parked sound type doubles as the request code, so
                                // onRequestPermissionsResult knows which sound to set.
                                ActivityCompat.requestPermissions(Audio71211.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio71211.this.permissionRequestCode);
                                return;
                            default:
                                Audio71211.this.permissionRequestCode = -1;
                                Audio71211.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio71211.this.permissionRequestCode = -1;
                        Audio71211.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Request code is the sound type 1, 2 or 3, matching the cases in
            // onRequestPermissionsResult; the parked values stay until that callback clears them.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
            return;
        }
        switch (soundType) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            // Any other type sets nothing but still clears the parked request below.
            default:
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist JSON, accepting a copy no older than
     * the given age; PlaylistManagerReceiver handles the loaded and not-loaded broadcasts. Callers
     * pass 86400000 ms, or 0 from onCreate when track info is showing or being fetched.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71211.PlaylistManager.action.LOAD", null, this, Audio71211_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71211_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Fills the track info fields from an item and optional stream metadata. With metadata, a
     * non-empty stream title goes after a blank line under the item title, and the stream block
     * lists online status, listeners, peak, maximum and bitrate, one per line. Artist, album and
     * year are cleared on every call, so their rows stay hidden.
     */
    private void populateTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
        // Compared by reference with what TrackMetadata.empty() returns; in that case, or with
        // null, only the item title and description are used and the stream block is empty.
        if (metadata == null || metadata == TrackMetadata.empty()) {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        } else {
            String newLine = System.getProperty("line.separator");
            if (metadata.getStreamTitle().length() > 0) {
                this.trackInfoTitle = audioItem.title + newLine + newLine + metadata.getStreamTitle();
            } else {
                this.trackInfoTitle = audioItem.title;
            }
            this.trackInfoShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + newLine + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + newLine + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + newLine + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the pending fetch state at once, then on the handler's thread swaps the progress
     * dialog for the info dialog. removeDialog(3) drops the progress dialog so it is built fresh
     * next time, and showDialog(2) runs onPrepareDialog with the fields just filled and the scroll
     * reset to the top.
     */
    void showTrackInfoDialog(final AudioItem audioItem, final TrackMetadata metadata) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio71211.this.removeDialog(3);
                    Audio71211.this.populateTrackInfo(audioItem, metadata);
                    Audio71211.this.trackInfoScrollY = 0;
                    Audio71211.this.showingTrackInfo = true;
                    Audio71211.this.showDialog(2);
                    Audio71211.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button: the active color for SHUFFLE, the inactive color and default icon
     * for SEQUENTIAL and any other value. SHUFFLE keeps whatever drawable the button already has.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode everywhere it is kept: the local playlist, the service's playlist,
     * the icon and the PLAYLIST_MODE preference, then shows the message if there is one. The local
     * list is shuffled first so the service's list can be compared with it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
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
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when there is no local list or hasSameOrder
            // reports a different order than the local one.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // Once stored, this is what getShuffleMode returns, since the preference is read before
        // the playlist's own field.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Picks the repeat icon and tint: ONE_TRACK uses the repeat-one icon, OFF and ALL_TRACKS the
     * plain repeat icon told apart by the active or inactive tint; any other value falls back to
     * the plain icon in the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service through its setter, to the local playlist field, to the icon
     * and to the REPEAT_MODE preference, then shows the message if there is one.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, so that listener must switch on the button; back or
     * a tap outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okClickListener).setNegativeButton(android.R.string.cancel, okClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when the service is playing and
     * holds this screen's playlist, so playback of another playlist leaves play visible here.
     */
    private void updatePlayControls(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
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
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Static helper used from CacheRefreshTask's worker thread; true only with a cache service, a
     * non-empty file name and an existing file at the path the service gives for it.
     */
    private static boolean isCachedFile(Audio71211 activity, String fileName) {
        return activity.cacheService != null && fileName != null && fileName.length() > 0 && new File(activity.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null uri other than lastBadHtml, so a stream whose info page failed once goes
     * straight to the info dialog without fetching again.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * First step of the set-as-sound chain when the app may not write system settings. It parks
     * the request and, on OK, opens the system screen for this package with request code 50;
     * onActivityResult continues from there. Cancel, back or any other button clears the parked
     * request.
     */
    private void requestWriteSettings(int soundType, int trackIndex) {
        this.permissionRequestCode = soundType;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio71211.this.permissionRequestCode = -1;
                        Audio71211.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                        Audio71211.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio71211.this.permissionRequestCode = -1;
                        Audio71211.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio71211.this.permissionRequestCode = -1;
                Audio71211.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Carries the service's position into a newly loaded playlist, then gives that playlist to the
     * service. When the service holds a playlist that does not match the new one, the method
     * returns without touching the service. A service without a playlist simply receives the new
     * one.
     */
    private void syncPlaylist(Playlist thisPlaylist) {
        if (this.audioService != null && thisPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.matches(thisPlaylist)) {
                        return;
                    }
                    int targetIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it points at the service's
                    // current item. Example: index 4 holds another item after a reorder, so the
                    // current item is looked up in the new list, first as an item and then by uri;
                    // with no hit, targetIndex is -1.
                    if (targetIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(targetIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            targetIndex = thisPlaylist.indexOf(currentItem);
                            if (targetIndex == -1) {
                                targetIndex = thisPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            targetIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index as it
                    // was.
                    if (thisPlaylist.isValidIndex(targetIndex)) {
                        thisPlaylist.setCurrentIndex(targetIndex);
                    }
                }
                // The playback state is copied whether or not the index was mapped.
                thisPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(thisPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null or empty messages; otherwise updates and shows the shared toast.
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
     * Sets activeColor from the argument, or from the toolbar theme's primary color when the
     * argument is -1; with -1 and no toolbar theme the previous active color stays. Play, pause,
     * previous, next, the title and both times take the active color, shuffle and repeat the
     * inactive one.
     */
    private void applyThemeColors(int useHighlightColor) {
        if (useHighlightColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                useHighlightColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.activeColor = useHighlightColor;
            }
        } else {
            this.activeColor = useHighlightColor;
        }
        // Without a toolbar theme inactiveColor equals activeColor; with one it is derived from
        // activeColor in the themed context.
        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeColor);
        }
        ImageView imgPlay = (ImageView) findViewById(R.id.play);
        if (imgPlay != null) {
            imgPlay.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imgPause = (ImageView) findViewById(R.id.pause);
        if (imgPause != null) {
            imgPause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.activeColor);
        }
        ImageView imgPrev = (ImageView) findViewById(R.id.prev);
        if (imgPrev != null) {
            imgPrev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imgNext = (ImageView) findViewById(R.id.next);
        if (imgNext != null) {
            imgNext.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.activeColor);
        }
    }

    /**
     * Final step of the set-as-sound chain. It checks in order that external storage is mounted, a
     * playlist exists, the row is valid, the item is not a live stream, and for a ringtone that
     * the device has a phone; each failure shows its own toast and stops. On success
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone; notification and alarm sounds pass
                    // this check on any device.
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", audioItem);
                    setRingtoneIntent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    setRingtoneIntent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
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
     * Plays a row: the index becomes the playlist's current one, and if the adapter has an item
     * there and a service is known, the playlist is handed to the service and a play intent with
     * the index is started. With no service only the current index moves.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so the title view is looked up again before the next title update.
            this.titleView = null;
            // When the connection is down, the same play intent binds the service and the
            // connection callback redraws the UI; otherwise the UI is redrawn now.
            if (!this.audioBound) {
                this.audioStarting = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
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
     * Always yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name. Any type other than ringtone, notification
     * or alarm throws IllegalArgumentException, so callers pass only those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameRes;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameRes = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameRes = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            nameRes = R.string.alarm_sound;
        }
        return getString(nameRes);
    }

    /**
     * statusText changes even when the title view is missing, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTitleText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the playlist manager. An empty
     * expander with this screen's id, the stored modes and the owner class becomes the manager's
     * current playlist, and an EXPAND intent names the four arrays and the JSON file and asks for
     * a save afterwards. Refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status hides it.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71211.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio71211_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.id = "Audio71211/playlist_496147_504518_71211";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        // The manager's current playlist is set before the intent is started.
        Audio71211_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        expandPlaylistIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71211_track_files);
        expandPlaylistIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71211_track_titles);
        expandPlaylistIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71211_track_descriptions);
        expandPlaylistIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71211_track_types);
        expandPlaylistIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71211_playlist.json");
        expandPlaylistIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);
        showRefreshItem();
    }

    /**
     * Creates the adapter on first use or hands it the current playlist, restores the saved scroll
     * position, then makes the single auto play attempt when both a playlist and a service are
     * present.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio71211));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // Runs after the adapter has its data, so the saved row can be scrolled to.
        restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            // An explicit track wins over autoPlayFirst; after either attempt the flags are
            // cleared even if nothing played.
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                // && binds tighter than ||, so auto play starts when the service is stopped, or
                // when it is paused on a different playlist. A service paused on this same
                // playlist is left alone.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayFirst) {
                    return;
                }
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            this.autoPlayFirst = false;
        }
    }

    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE in a file named explicitly, unlike getPreferences, whose
     * file is named after this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins; the fallback chain runs only when getPrefs returns null. Because
     * loadRepeatPref defaults to OFF when no key is stored, an unset preference gives OFF, not the
     * playlist's or service's mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatPref();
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

    /**
     * Same rule as getRepeatMode: an unset preference gives SEQUENTIAL, and the playlist, service
     * and default fallbacks apply only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShufflePref();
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
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the row saved by saveScrollPosition in this activity's own preferences, or to row
     * 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences activityPrefs = getPreferences(Context.MODE_PRIVATE);
        if (activityPrefs != null) {
            int listIndex = activityPrefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row and, with a playlist, its playback state and current
     * index. Runs in onPause and before a manual refresh, and needs the layout manager.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible; it is stored as 0 so restoring scrolls to the top.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences activityPrefs = getPreferences(Context.MODE_PRIVATE);
            if (activityPrefs != null) {
                SharedPreferences.Editor activityEditor = activityPrefs.edit();
                if (activityEditor != null) {
                    activityEditor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        activityEditor.putString("playerState", this.playlist.playbackState.name());
                        activityEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    activityEditor.commit();
                }
            }
        }
    }

    /**
     * Zeroes the seek bar and the current time text, looking the seek bar up if it was cleared.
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
     * Checks only that the playlists match, so it stays true while this playlist is paused or
     * stopped in the service.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 there is no runtime grant for writing system settings, so this is true
     * there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as a phone. PHONE_TYPE_NONE is a device without a voice
     * radio.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startTitleBlink() {
        if (this.titleBlinker != null) {
            this.titleBlinker.start();
        }
    }

    /**
     * Compares with the state string Environment reports for mounted storage.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view now if the menu exists; otherwise progressWhenReady asks
     * onCreateOptionsMenu to do it once the menu is built.
     */
    private void showRefreshItem() {
        boolean startAfterFirstCreate;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startAfterFirstCreate = false;
        } else {
            startAfterFirstCreate = true;
        }
        this.progressWhenReady = startAfterFirstCreate;
    }

    /**
     * Collapses the refresh action if the menu exists and drops any waiting progress request.
     */
    private void hideRefreshItem() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Redraws the player bar from the service. With a service holding this playlist the seek bar
     * is enabled, sized to the duration and set to the position, the times are formatted, the
     * progress loop starts if playing, and a seek listener is attached. Otherwise every control
     * returns to the idle look.
     */
    private void refreshPlayerUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // A title already set, such as an error message from a broadcast, is kept;
                    // only a missing title or the no_track placeholder is replaced by the
                    // service's text.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTitleText(this.audioService.getNowPlayingText());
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
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when the service holds this
                        // playlist; the time text follows the thumb either way.
                        if (fromUser && Audio71211.this.audioService != null) {
                            if (Audio71211.this.isPlayingThisPlaylist()) {
                                Audio71211.this.audioService.seekTo(progress);
                            }
                            Audio71211.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayControls(this.audioService.isPlaying());
                return;
            }
            // Idle look: disabled bar, zero times, play shown, placeholder title, no blinking, and
            // rows rebound.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayControls(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Makes the local playlist the manager's current one and asks it to save to the JSON file;
     * onStop calls this for expandable playlists unless a save is already running.
     */
    private void savePlaylist() {
        Intent save = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71211.PlaylistManager.action.SAVE", null, this, Audio71211_PlaylistManager.class);
        save.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71211_playlist.json");
        Audio71211_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(save);
    }

    /**
     * Reads both modes through the preference-first getters and redraws both icons.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Needs the time view to stop, so it can make the view visible again after a hidden blink
     * phase.
     */
    private void stopTitleBlink() {
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other row plays
     * through playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-row menu. The group id carries the action and the item id the row index,
     * which onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share. A row without an item gets a generic header and no track info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with a phone, matching the check in
            // setAsSound.
            if (this.ringtoneEnabled && hasPhoneService()) {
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
        return getString(R.string.Audio71211_activity_title);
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
     * Class names of screens that may act as this screen's parent, read from a resource array.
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
     * Request 50 returns from the write settings screen. The result code is not used;
     * canWriteSettings tells whether access was given. Granted with a parked request, the chain
     * moves on to the storage permission; otherwise the parked request is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.pendingTrackIndex != -1) {
                    requestSoundPermission(this.permissionRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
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
     * Play hands the playlist to the service and starts it at the playlist's current row. Previous
     * and next go through the service only when it holds this playlist; otherwise they move the
     * local current index and redraw the rows, and without a playlist they show an error toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Row 0 is used when there is no playlist; PLAYER_TYPE 0 is the same value
                    // onStart binds with.
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // SEQUENTIAL turns shuffle on; any other mode turns it off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming each
                // new mode.
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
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
     * Dispatches on the group id set when the menu was built; the item id is the row index. Groups
     * 1 to 3 start the set-as-sound chain at write settings or at storage permission, depending on
     * canWriteSettings. Groups 11 to 19 act on downloads, playback and stored positions, and
     * unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 names no row, so the superclass handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info: the item is parked and dialog 3 shown, and onPrepareDialog starts the fetch;
        // this group always consumes the selection.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    this.pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String trackText = formatTrackText(audioItem);
                            // An empty formatted text falls back to the listening_to line with the
                            // app name.
                            String shareText = trackText.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : trackText;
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
            // Download, then play. A play intent for this row is wrapped in a PendingIntent and
            // handed to the bound cache service, or, without one, to a DOWNLOAD intent with
            // AUTOPLAY set. The play intent also carries the playlist id, the manager prefix, the
            // title if any, and a PendingIntent that reloads the playlist JSON.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    // Only downloadable items that are not live streams qualify; other rows are
                    // ignored without a message.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Two separate IdGenerator.next() values keep the play and load
                        // PendingIntents apart. With flag 0, a PendingIntent matching an existing
                        // one in action, component and request code is reused with its old extras,
                        // and extras are not part of that match.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String displayTitle = audioItem.title;
                        Intent playIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX", Audio71211_PlaylistManager.getActionPrefix());
                        if (displayTitle != null && !displayTitle.isEmpty()) {
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", displayTitle);
                        }
                        Intent loadIntent = Audio71211_PlaylistManager.createLoadIntent(this, "Audio71211_playlist.json");
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent shows an error toast instead of starting a
                        // download.
                        if (autoPlayIntent != null) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download without playing: downloadSimple on the bound cache service, or a DOWNLOAD
            // intent with AUTOPLAY false when the service is not bound; live streams and items
            // that cannot be downloaded are skipped.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.cacheService == null) {
                            Intent downloadIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            this.cacheService.downloadSimple(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the selection has no effect.
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups play the row the same way a tap does.
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause acts only when the row is the current track of this playlist in the service;
            // other rows are ignored.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Stop follows the same rule as pause: only the current track of this playlist in the
            // service.
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Resets a row's stored position to 0. For the current track of this playlist the
            // service also seeks to 0; for other rows only the cache entry is reset, which needs
            // the cache service. The rows are redrawn only when something was reset.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean positionReset = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        }
                        positionReset = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        positionReset = true;
                    }
                    if (positionReset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cached file through the bound cache service, or through a DELETE
            // intent when it is not bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.cacheService == null) {
                            Intent deleteIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            this.cacheService.delete(audioItem.uri);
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
     * Sets up the player bar from a ViewStub, wires the buttons and the list, restores track info
     * and title state on recreation, and gets the playlist. If the manager is idle, an expandable
     * playlist is loaded through it and a fixed one is built from the resource arrays at once. If
     * the manager is busy, only flags are set and refresh progress shows while it expands.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio71211_activity_title);
        ViewStub stubControls = (ViewStub) findViewById(R.id.music_controls);
        if (stubControls != null) {
            stubControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout.
            stubControls.setInflatedId(View.NO_ID);
            // If inflation yields no view the stub is hidden.
            if (stubControls.inflate() == null) {
                stubControls.setVisibility(View.GONE);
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
        // The RecyclerView's own size does not depend on its content, so adapter changes do not
        // resize it.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean showingInfo;
        if (savedInstanceState != null) {
            // showingInfo also turns true when a fetch was under way, even if no info dialog was
            // open; it feeds the maximum age chosen below.
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showingInfo = true;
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
                setTitleText(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Auto play applies only to a fresh launch; after recreation the extra is ignored so
            // the track is not started again.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        if (!Audio71211_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio71211_track_types, R.array.Audio71211_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // Maximum age 0 while track info is showing or being fetched, otherwise 86400000
                // ms.
                startPlaylistLoad(!this.showingTrackInfo && !showingInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.id = "Audio71211/playlist_496147_504518_71211";
                Playlist.PlaylistExpander builder = playlistBuilder.fromResources(this, R.array.Audio71211_track_files, R.array.Audio71211_track_titles, R.array.Audio71211_track_descriptions, R.array.Audio71211_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                this.playlist = builder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Fresh start while the manager is busy: both flags follow the resource check.
                // After recreation the saved values stand.
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio71211_track_types, R.array.Audio71211_track_files);
            }
            if (Audio71211_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 means no accent color yet, so the toolbar theme supplies the colors until
        // onToolbarSwatchReady passes one.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info dialog built around trackInfoView; OK and cancel both clear
     * showingTrackInfo. Dialog 3 is the indeterminate progress dialog shown while info loads.
     * Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio71211.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio71211.this.showingTrackInfo = false;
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
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancel cleans up only when a task is running: it cancels it, forgets the
                        // item and removes the dialog so it is built again next time.
                        if (Audio71211.this.pendingTask != null) {
                            Audio71211.this.pendingTask.cancel(true);
                            Audio71211.this.pendingTask = null;
                            Audio71211.this.pendingItem = null;
                            Audio71211.this.removeDialog(3);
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
     * Inflates the menu, pins or removes the share item, and keeps the refresh item only when
     * needRefresh is set. The refresh item's reference is kept so progress can be shown in it, and
     * a progress request made before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                showRefreshItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        stopTitleBlink();
        super.onDestroy();
    }

    /**
     * goto_current_track only shows the no current track toast. Refresh saves the scroll position
     * and re-expands the playlist from resources. Repeat items need a playlist and otherwise fall
     * to the superclass. Shuffle items apply the mode but report unhandled, so the superclass sees
     * them too.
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
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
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
            // Prefers the service's now playing text, skipping the no_track placeholder, plus the
            // uri of a remote item; without a service track it formats the playlist's current row.
            // The service's track may belong to another playlist.
            case R.id.share: {
                String title = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackName = this.audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    title = formatTrackText(this.playlist.getCurrentItem());
                }
                // With no text at all, the listening_to line names the app instead.
                String listeningToText = title.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : title;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", listeningToText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop is consumed even when no service is known.
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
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
     * Saves scroll and playback markers each time the screen leaves the foreground and clears
     * retainingConfig.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        this.retainingConfig = false;
    }

    /**
     * For dialog 2 each info row is shown or hidden from its field. For dialog 3 the info fetch
     * for pendingItem starts each time the dialog is prepared, including after recreation when
     * pendingItem came from the saved state.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // A row with empty text is hidden together with its heading and divider. The saved
            // scroll offset is applied in a posted runnable, after the
            // description has been laid out.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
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
                        final ScrollView scroll = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // Runs after layout, when the scroll view knows its content
                                    // height and can reach the saved offset.
                                    scroll.scrollTo(0, Audio71211.this.trackInfoScrollY);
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
            // Live streams fetch stream metadata unless their uri failed before; other items read
            // tags from an asset or a file. Each finished path shows the info dialog or removes
            // the progress dialog.
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        StreamInfoTask.TrackListener callback = new StreamInfoTask.TrackListener() {
                            @Override
                            public final void onMetadata(TrackMetadata metadata) {
                                Audio71211.this.showTrackInfoDialog(audioItem, metadata);
                            }

                            @Override
                            public final void onError(String uri, int reason) {
                                // Only bad HTML or a wrong content type marks the uri; other
                                // errors leave it open for another attempt.
                                if (reason == StreamInfoTask.ERROR_BAD_HTML || reason == StreamInfoTask.ERROR_CONTENT_TYPE) {
                                    Audio71211.this.lastBadHtml = uri;
                                }
                            }
                        };
                        StreamInfoTask fetchTask = new StreamInfoTask(callback);
                        this.pendingTask = fetchTask;
                        fetchTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // A uri that failed before skips the network and shows the dialog with empty
                    // metadata, so only the title and description appear.
                    showTrackInfoDialog(audioItem, TrackMetadata.empty());
                    return;
                }
                this.pendingItem = audioItem;
                // The file's tags are not shown: populateTrackInfo clears artist, album and year.
                TrackInfoCallback local = new TrackInfoCallback() {
                    @Override
                    public final void onTrackInfo(TrackInfo tags) {
                        // Tags present lead to the info dialog with empty metadata; null tags
                        // close the progress dialog without an info dialog.
                        if (tags != null) {
                            onMetadataLoadComplete(TrackMetadata.empty());
                        } else {
                            onMetadataLoadFailed();
                        }
                    }

                    public final void onMetadataLoadComplete(TrackMetadata metadata) {
                        Audio71211.this.showTrackInfoDialog(audioItem, metadata);
                    }

                    public final void onMetadataLoadFailed() {
                        Audio71211.this.pendingTask = null;
                        Audio71211.this.pendingItem = null;
                        if (Audio71211.this.handler != null) {
                            Audio71211.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio71211.this.removeDialog(3);
                                }
                            });
                        }
                    }
                };
                // Assets go through a file descriptor from the asset manager; every other item
                // hands its uri to FileMetadataTask.
                if (audioItem.isAsset()) {
                    AssetMetadataTask loadTask = new AssetMetadataTask(local);
                    this.pendingTask = loadTask;
                    try {
                        String fileName = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder "audio" and uri "001.mp3" give "audio/001.mp3"; a null
                        // or empty folder leaves the bare uri.
                        String filePath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        loadTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio71211.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                FileMetadataTask loadTask2 = new FileMetadataTask(local);
                this.pendingTask = loadTask2;
                loadTask2.execute(new String[]{audioItem.uri});
                return;
            }
            // With no item to fetch, the progress dialog is removed.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio71211.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens; OFF and any
     * unknown repeat mode check repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleParent = menu.findItem(R.id.shuffle_mode);
        if (shuffleParent != null) {
            SubMenu shuffleMenu = shuffleParent.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatParent = menu.findItem(R.id.repeat_mode);
        if (repeatParent != null) {
            SubMenu repeatMenu = repeatParent.getSubMenu();
            if (repeatMenu != null) {
                int repeatItemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(repeatItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the sound types from requestSoundPermission. A grant sets the parked row as
     * that sound; a denial, or an empty result from an interrupted request, does nothing. The
     * parked request is cleared in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * On return from the stopped state an expandable playlist follows the manager's last status:
     * EXPANDED re-expands from resources, SAVED reloads the JSON if under 86400000 ms old, and any
     * other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistState = Audio71211_PlaylistManager.readStatus(this);
            if (playlistState == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistState == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
     * Marks that the configuration is being retained; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back: the item being fetched, the failed uri, the info texts and
     * scroll, the title text, and the refresh and expandable flags.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is taken from the live dialog and written only while it is showing;
        // otherwise onCreate reads the default 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type, binds the audio service if neither bound nor binding, registers each
     * receiver not yet registered, and redraws the player bar.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.streamMode = PodcastPreferences.getPlayerType(this);
        // Binding uses a START intent with PLAYER_TYPE 0 and BIND_AUTO_CREATE, so the service is
        // created if it is not running.
        if (!this.audioBound && !this.audioStarting) {
            this.audioStarting = true;
            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            filter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter2);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter3 = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71211.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction("com.pridetia.quranaudiolengkap30juz.Audio71211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction("com.pridetia.quranaudiolengkap30juz.Audio71211.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction("com.pridetia.quranaudiolengkap30juz.Audio71211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("com.pridetia.quranaudiolengkap30juz.Audio71211.PlaylistManager.broadcast.ERROR");
            filter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter3);
            }
        }
        refreshPlayerUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless a save is running, cancels the cache
     * task, unbinds and resets both bind flags, unregisters the receivers and clears cached views.
     * audioService itself is kept until onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio71211_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding happens only after a connection; a bind still in flight is not undone here,
        // but audioStarting is reset only inside this branch.
        if (this.audioBound) {
            unbindService(this.audioConnection);
            this.audioBound = false;
            this.audioStarting = false;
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
        // Cleared so the views are looked up again after the next onStart.
        this.titleView = null;
        this.seekBar = null;
        hideRefreshItem();
    }

    /**
     * -1 means no themed color; the accent color still goes to applyThemeColors, where -1 falls
     * back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int themedColor, int accentColor) {
        if (themedColor != -1) {
            this.currentBackgroundColor = themedColor;
            LinearLayout controlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(this.currentBackgroundColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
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
     * LOADED and EXPANDED take the manager's current playlist, apply the stored modes, carry the
     * service position over and refresh the list and icons; LOADED also saves and redraws the
     * player bar. NOT_LOADED falls back to expanding from resources, and an ERROR with
     * ERROR_EXPANDING status hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.quranaudiolengkap30juz.Audio71211.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean syncService = true;
                // Decided before the playlist is replaced: true when the service has no playlist
                // or one matching the old local list, so a service busy with another playlist is
                // not switched over.
                if (Audio71211.this.audioService == null || (Audio71211.this.audioService.getPlaylist() != null && !Audio71211.this.audioService.getPlaylist().matches(Audio71211.this.playlist))) {
                    syncService = false;
                }
                // Read before the new playlist is installed, so the modes come from preferences or
                // the old playlist rather than from the loaded file.
                Playlist.RepeatMode repeatMode = Audio71211.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio71211.this.getShuffleMode();
                Playlist playlist = Audio71211_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio71211.this.playlist = playlist;
                    Audio71211.this.playlist.repeatMode = repeatMode;
                    Audio71211.this.playlist.shuffleMode = shuffleMode;
                    Audio71211.this.syncPlaylist(Audio71211.this.playlist);
                    Audio71211.this.refreshList();
                    Audio71211.this.updateModeIcons();
                    Audio71211.this.savePlaylist();
                    if (syncService) {
                        Audio71211.this.audioService.setPlaylist(Audio71211.this.playlist);
                        Audio71211.this.audioService.startIndex = 0;
                    }
                    Audio71211.this.refreshPlayerUi();
                    if (Audio71211.this.audioService != null && Audio71211.this.isPlayingThisPlaylist()
                            && Audio71211.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio71211.this.startTitleBlink();
                    }
                }
                return;
            }
            // No saved playlist to load, so it is rebuilt from the resource arrays.
            if ("com.pridetia.quranaudiolengkap30juz.Audio71211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio71211.this.expandPlaylist();
                return;
            }
            if ("com.pridetia.quranaudiolengkap30juz.Audio71211.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncService = true;
                if (Audio71211.this.audioService == null || (Audio71211.this.audioService.getPlaylist() != null && !Audio71211.this.audioService.getPlaylist().matches(Audio71211.this.playlist))) {
                    syncService = false;
                }
                Playlist.RepeatMode repeatMode = Audio71211.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio71211.this.getShuffleMode();
                Playlist playlist = Audio71211_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio71211.this.playlist = playlist;
                    Audio71211.this.playlist.repeatMode = repeatMode;
                    Audio71211.this.playlist.shuffleMode = shuffleMode;
                    Audio71211.this.syncPlaylist(Audio71211.this.playlist);
                    Audio71211.this.refreshList();
                    Audio71211.this.updateModeIcons();
                    if (syncService) {
                        Audio71211.this.audioService.setPlaylist(Audio71211.this.playlist);
                        Audio71211.this.audioService.startIndex = 0;
                    }
                }
                // Progress is hidden even when the manager had no playlist to give.
                Audio71211.this.hideRefreshItem();
                return;
            }
            // SAVED needs no action; only ERROR is inspected.
            if (!"com.pridetia.quranaudiolengkap30juz.Audio71211.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pridetia.quranaudiolengkap30juz.Audio71211.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException if the status is not a
                    // PlaylistStatus name.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio71211.this.hideRefreshItem();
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
     * Updates the player bar from the audio service's broadcasts and ignores all of them while the
     * service holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio71211.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; valueOf throws otherwise.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing already shows pause and a zeroed position so the controls react
                    // before playback begins.
                    case Preparing:
                        if (Audio71211.this.audioService != null) {
                            Audio71211.this.setTitleText(Audio71211.this.audioService.getNowPlayingText());
                        }
                        Audio71211.this.updatePlayControls(true);
                        Audio71211.this.stopTitleBlink();
                        if (Audio71211.this.seekBar != null) {
                            Audio71211.this.seekBar.setProgress(0);
                        }
                        Audio71211.this.setCurrentTimeText("0:00");
                        break;
                    // A stopped player clears a real title to empty but keeps the no_track
                    // placeholder.
                    case Stopped:
                        Audio71211.this.resetProgress();
                        Audio71211.this.updatePlayControls(false);
                        Audio71211.this.stopTitleBlink();
                        if (Audio71211.this.statusText != null && !Audio71211.this.statusText.equals(Audio71211.this.getString(R.string.no_track))) {
                            Audio71211.this.setTitleText("");
                        }
                        break;
                    case Playing:
                        Audio71211.this.refreshPlayerUi();
                        Audio71211.this.updatePlayControls(true);
                        Audio71211.this.stopTitleBlink();
                        break;
                    // Paused shows play and starts the blinking time.
                    case Paused:
                        Audio71211.this.updatePlayControls(false);
                        Audio71211.this.startTitleBlink();
                        break;
                    default:
                        break;
                }
                // Rows are rebound after each state change.
                RecyclerView.Adapter adapter = Audio71211.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Seek position from the service; ignored while the seek bar is cleared after onStop.
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio71211.this.seekBar != null) {
                    int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    Audio71211.this.seekBar.setProgress(position);
                    Audio71211.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            // Empty text becomes the no_track placeholder. A new text is blanked while the service
            // is stopped and a real title is shown, matching the Stopped handling above.
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (Audio71211.this.audioService != null && Audio71211.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio71211.this.statusText != null
                            && !Audio71211.this.statusText.equals(Audio71211.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Audio71211.this.getString(R.string.no_track);
                }
                Audio71211.this.setTitleText(nowPlayingText);
                return;
            }
            // TRACK_CHANGED needs no action; ERROR shows its message in the title.
            if (!"com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio71211.this.setTitleText(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class CacheRefreshTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Outer instance whose playlist and services the task reads from its worker thread.
         */
        Audio71211 activity = Audio71211.this;

        /**
         * Walks the playlist in order, stopping early when cancelled. Each entry in the cache
         * index has its downloaded flag reconciled with the file on disk. With a service, queued
         * entries may start downloading, play marks on rows that are not current become STOPPED,
         * and the current row is set from the service. The result tells whether anything changed.
         */
        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                boolean cachingAllowed = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // With another playlist in the service, comparing against AudioItem.empty()
                    // leaves no row current.
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            // A downloaded entry whose file is gone, or any downloaded entry while
                            // caching is off, loses the flag; a DOWNLOADED-state entry without the
                            // flag gets it back if its file exists, or drops to NONE.
                            if (this.activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(cachingAllowed && isCachedFile(this.activity, cacheItem.fileName))) {
                                        this.activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingAllowed && isCachedFile(this.activity, cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        // Queued downloads restart here without setting changed.
                                        this.activity.cacheService.downloadSimple(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row of this playlist gets STREAMING or PLAYING while the
                            // service plays, and PAUSED while it is paused.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current row that is neither playing nor paused keeps its
                                    // state; continue skips both the update and the changed flag.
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
                    // Without a service only the downloaded flags are reconciled; play marks are
                    // left as they are.
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cachingAllowed && isCachedFile(this.activity, cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingAllowed && isCachedFile(this.activity, cacheItem.fileName)) {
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
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; the list is redrawn only when the task finished uncancelled and
         * changed something.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

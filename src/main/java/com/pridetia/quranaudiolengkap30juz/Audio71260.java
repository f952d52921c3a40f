/*
 * Screen that lists one fixed set of audio tracks and drives playback through a bound
 * AudioService. It offers play, pause, seek, previous and next controls, shuffle and repeat
 * toggles, and per-track actions: track info, set as ringtone, notification or alarm sound, share,
 * and download or cache handling. The playlist is built in one of two ways: directly from resource
 * arrays, or, when it is expandable, by Audio71260_PlaylistManager. The manager replies with local
 * broadcasts that replace the playlist field and push it into the service. onStart binds the
 * service and registers the receivers, and onStop undoes both, so every use of audioService checks
 * for null. The controls follow the service only while its playlist matches this one, and shuffle
 * and repeat modes are kept in shared preferences.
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
 * The activity is its own click, item-click and context-menu listener. refreshPlaylistAdapter
 * therefore passes this for the adapter's callbacks, and onCreate passes it for each control
 * button.
 */
public class Audio71260 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Dialog ids for the showDialog, onCreateDialog and onPrepareDialog cycle. TRACK_INFO_DIALOG
     * shows the gathered details; GET_TRACK_INFO_DIALOG is the progress dialog whose preparation
     * starts the metadata fetch. REQUEST_WRITE_SETTINGS is the request code onActivityResult
     * checks after the system write-settings screen.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. Each must be the same
     * on both sides, or the restored value falls back to null, false or 0.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_7HTML = "LastBad7Html";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PTBL_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    private static boolean featureEnabled = true;
    /**
     * One checker is shared by every instance; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Holds the toolbar text color given to onToolbarSwatchReady, which also paints it as the
     * control strip's background.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle. Several places compare it with the no_track string to
     * decide whether a new title may replace it, and it is kept across recreation under
     * STATUS_TEXT.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy. It is null until the first bind
     * completes, so every use is guarded.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set through cacheConnection. While it is null, the download and delete actions send intents
     * to AudioCacheService instead of calling it, and fileExists reports every file as missing.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * onStop cancels this task and clears the field.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated once in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll position while the dialog is showing.
     */
    private View trackInfoView;
    /**
     * Contents of the track-info dialog. setTrackInfo fills them, onSaveInstanceState saves them,
     * and onCreate restores them, so the dialog can be rebuilt after rotation without fetching
     * again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. The context menu sets it before showing the progress
     * dialog, and onPrepareDialog reads it to start a task. It is saved in the bundle so an
     * interrupted fetch starts again after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask pendingTrackInfoTask;
    /**
     * The stream URL last recorded as returning a bad page; isNewBadHtml compares against it to
     * skip fetching stream info again. Being volatile, a write from any thread is seen by the main
     * thread, and it survives recreation under LAST_BAD_7HTML.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources must be expanded by the playlist manager. It decides whether
     * onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification. It is cleared
     * the first time a playlist and a service are both present, whether or not playback started.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu entry, or null when the menu is not created yet or the entry was removed.
     * startRefreshAnimation uses null to defer the animation.
     */
    private MenuItem refreshItem;
    /**
     * True when a refresh animation was requested before the menu existed, in which case
     * onCreateOptionsMenu starts it. It is also saved so a refresh begun before rotation keeps
     * spinning.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether the refresh entry stays in the options menu. onCreate sets it true when the
     * playlist is expandable, otherwise it is restored from the bundle or left false.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog should be shown. The dialog's OK and cancel handlers clear
     * it, and it is saved so the dialog is rebuilt after rotation.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. It is replaced whole when the manager broadcasts a loaded or
     * expanded playlist, and it may be swapped for the service's own instance when that instance
     * matches.
     */
    private Playlist playlist;
    private CacheSession cacheSession;

    /**
     * View references found lazily. onStop nulls seekBar and trackTitleView, so the next use finds
     * them again in the new layout state.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo, and the share actions use it for
     * the fallback text.
     */
    int appNameResId = -1;
    /**
     * A set-as-sound request waiting on a permission: the type (1 ringtone, 2 notification, 3
     * alarm) and the playlist row. -1 means none. They carry the request across the write-settings
     * screen and the runtime permission dialog, and are reset once the request ends either way.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting values only; applyThemeColors in onCreate replaces both, and both indicator
     * updaters read them.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound follows the connection. serviceStarted stops a second bindService while the
     * first is still in flight; onStart and playTrack set it before binding, and onStop clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    /**
     * Feature switches checked twice: when the context menu is built, and again when an entry is
     * selected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * The visibility the blinker applies on its next tick; it flips after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when none. It is reset to -1
     * after the first attempt to play it, so reconnecting does not replay.
     */
    private int autoPlayTrack = -1;

    /**
     * On connection this takes the service from the binder, refreshes the controls, and reconciles
     * playlists: it adopts a matching service playlist or installs its own in an empty service. It
     * then handles any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef; each later use of audioService
            // checks it for null.
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            refreshPlayerUi();

            // A service paused on this playlist brings back the blinking time display, as the
            // Paused broadcast would.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Give the service our playlist, or take over the service's one if it is the same playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service playlist is adopted only when Playlist.matches reports it is
                // this one, which keeps the service's own position and state on screen. A
                // different one is left alone, so playback from elsewhere continues. An empty or
                // missing one is replaced with this screen's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each time this screen hands over or adopts a playlist it resets the
                        // service's startIndex and turns auto-start off.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // Start playing requested track; otherwise, start playing playlist if autoplay allowed.
                // As in the list refresh, only a stopped service, or one paused on a different
                // playlist, is started.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // An explicit track from the intent wins over autoPlayOnStart. Both flags are
                // cleared even when canAutoPlay is false. Example: AutoPlayTrack 3 with the
                // service stopped plays row 3; the same extra while it plays this playlist does
                // nothing.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy, so
            // guards on it alone do not prove the service is connected.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it loads the shared cache file and then merges
     * this screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            // Load persisted cache of audio items
            cacheService.load("audio_cache.dat");

            // Called after load so the per-screen file is merged into the cache that was just
            // read.
            cacheService.mergeAndDelete("Audio71260_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Drops the session together with the connection.
            cacheSession = null;
        }
    };

    /**
     * Each tick toggles the current-time label between visible and invisible, which gives the
     * blinking shown while paused. stopBlinking stops the timer and forces the label back to
     * visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible; // Toggle
            }
        }
    });

    /**
     * Polls the service once a second. Each run copies the position into the seek bar and the time
     * label, then reposts itself only while the service still plays, so the loop ends by itself on
     * pause or stop. refreshPlayerUi starts it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getCurrentPosition();
                    // -1 means the service has no position. It is still passed to setProgress,
                    // while the label shows 0:00.
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share message for one item. Example: title Intro, artist A, year 2000 and no
     * album gives Intro (A, 2000); a remote item then gets a space and its URI appended. An item
     * without a title uses its URI alone. The result is always passed through the listening_to
     * format string.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // Parentheses appear only when at least one of album, artist or year is present.
                // Each branch adds separators only between parts that exist, so no stray commas
                // appear.
                if (haveAlbum || haveArtist || haveYear) {
                    StringBuilder builder = new StringBuilder();
                    builder.append(title);
                    builder.append(" (");

                    if (haveAlbum) {
                        builder.append(album);
                        if (haveArtist) {
                            builder.append(", ");
                            builder.append(artist);
                        }
                        if (haveYear) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    } else if (haveArtist) {
                        builder.append(artist);
                        if (haveYear) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    } else if (haveYear) {
                        builder.append(year);
                    }

                    builder.append(")");
                    title = builder.toString();
                }

                // The title is non-empty on this path, so a space separates it from the URI.
                if (item.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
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
     * Stores the request, then sets the sound at once if storage write permission is held.
     * Otherwise it asks for the permission, through a rationale dialog first when the framework
     * says one is due. The type (1 to 3) is also the permission request code, which
     * onRequestPermissionsResult maps back to a RingtoneManager type.
     */
    private void requestSetSoundPermission(int type, int index) {
        pendingRequestCode = type;
        pendingRequestTrack = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode was set to type on entry, so the
                                        // result comes back under the same code.
                                        ActivityCompat.requestPermissions(Audio71260.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the rationale dialog by back or an outside touch
                                // drops the request, just like the cancel button.
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has been granted
            switch (type) {
                // 1, 2 and 3 are the context-menu group ids for ringtone, notification and alarm;
                // any other value sets nothing.
                case 1:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Done = reset
            pendingRequestCode = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, with maxAgeMillis
     * limiting how old the saved copy may be. onCreate and onRestart pass 86400000 ms (24 × 60 ×
     * 60 × 1000, one day); onCreate passes 0 when track info is showing or being restored. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71260.PlaylistManager.action.LOAD", null,
                this, Audio71260_PlaylistManager.class);

        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71260_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Fills the track-info fields from the item and optional stream metadata. With metadata, a
     * non-empty stream title is appended after a blank line, e.g. Station, two line separators,
     * then Now playing. The stream block lists online status, current and unique listeners, peak,
     * max and bitrate, one per line. Artist, album and year are always cleared, so onPrepareDialog
     * hides those rows.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcast;
        // The shared empty instance, compared by identity, means there is no metadata to show.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getStreamTitle().length() > 0
                    ? item.title + separator + separator + metadata.getStreamTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(metadata.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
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
     * Clears the pending fetch, then posts to the handler, so the dialog swap runs on the main
     * thread whichever thread calls this. The posted work closes the progress dialog, fills the
     * fields, resets the scroll to the top, marks the info as showing and opens the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        pendingTrackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shuffle is shown by color: accent when on, tint otherwise. The SHUFFLE case keeps whatever
     * drawable is set, and the other cases reset it to the shuffle icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the screen's playlist and to the service's playlist, stores it under
     * PLAYLIST_MODE and shows an optional toast. When both references are the same object, the
     * first shuffle already reordered it and hasSameOrder prevents a second one. A separate
     * service playlist whose order differs is shuffled on its own.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !p.hasSameOrder(playlist) : true)) {
                p.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        // Save to prefs
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously on the calling thread.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in the tint, ONE_TRACK the repeat-one icon in the accent, and
     * ALL_TRACKS the repeat icon in the accent. The SRC_IN filter replaces the icon's color with
     * the given one.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service receives the repeat mode through its own setter rather than
     * through its playlist. The local playlist and the REPEAT_MODE preference are updated too, and
     * an optional toast names the new mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        // Save to prefs
        SharedPreferences prefs = getPrefs();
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
     * The same click listener serves both buttons, so it must switch on which. Back or an outside
     * touch calls the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Show the pause button if playing; otherwise show play button
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean fileExists(String fileName) {
        // False when the cache service is not connected or the name is empty, so callers treat the
        // file as missing then. Otherwise it checks the path the cache service maps the name to.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // True if the stream URL is not the one that last returned a bad 7.html page
    private boolean isNewBadHtml(String streamUrl) {
        // A null URL gives false, so no stream-info fetch starts for it.
        return streamUrl != null && !streamUrl.equals(lastBadHtml);
    }

    /**
     * Used when the app may not yet write system settings. It stores the request, and on OK opens
     * the system write-settings screen for this package. onActivityResult then continues to the
     * storage-permission step if the permission was granted there.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRequestCode = type;
        pendingRequestTrack = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                    }
                }
        );
    }

    // Keeps the service's playlist state in step with a freshly loaded playlist
    private void syncServicePlaylist(Playlist loaded) {
        // Does nothing without a service or a loaded playlist.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // When the service's playlist is not the very one shown here, the loaded copy
                // takes over the service's position, but only if it matches the service playlist.
                // Otherwise the method returns and the service keeps what it has.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(loaded)) {
                        return;
                    }
                    // The service's index is trusted only if it points at the item the service
                    // reports as current; if not, that item is looked up in the loaded list, by
                    // item first and then by URI. Example: index 4 holds another item, the current
                    // item is found at 7, so the loaded list moves to 7.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Find the playing item in the loaded playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loaded.indexOf(currentItem);
                            if (index == -1) {
                                index = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // -1 or an out-of-range index leaves the loaded playlist's own current index
                    // as it is.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                loaded.playbackState = audioService.getState();
            }

            // Also reached when the service has no playlist at all; then the loaded one is simply
            // installed.
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so a new message replaces the text of the one already shown
            // rather than queueing behind it.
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
     * -1 means derive the accent from the toolbar theme's primary color, and any other value is
     * used as is.
     * Controls use the accent, and the shuffle/repeat indicators use the tint derived from it.
     */
    private void applyThemeColors(int defaultColor) {
        // Determine accent color
        if (defaultColor == -1) {
            int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // Without a toolbar theme attribute, accentColor keeps its earlier value.
            if (attr != 0) {
                defaultColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attr));
                accentColor = defaultColor;
            }
        } else {
            accentColor = defaultColor;
        }

        // The tint is derived from the accent by ThemeUtils.getInactiveColor in the toolbar's
        // themed context; without that theme it equals the accent.
        tintColor = accentColor;
        int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attr), accentColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView v = (TextView) findViewById(R.id.track_title);
        if (v != null) {
            v.setTextColor(accentColor);
        }

        v = (TextView) findViewById(R.id.time_current);
        if (v != null) {
            v.setTextColor(accentColor);
        }

        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        v = (TextView) findViewById(R.id.time_total);
        if (v != null) {
            v.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, index valid, not a live stream, and
     * telephony for ringtones. The first failure shows a long toast and returns. Otherwise the
     * item, playlist folder and type go to SetRingtoneService, whose result is broadcast to
     * SetRingtoneReceiver.
     */
    private void setAsRingtoneOrSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    // Devices without a phone radio can still set notification and alarm sounds.
                    if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    Intent ringtoneService = new Intent(this, SetRingtoneService.class);
                    ringtoneService.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneService.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneService.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(ringtoneService);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String time) {
        // Find lazily
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Moves the local playlist to the row, installs it in the service and sends a play intent with
     * the row index. If the service is not bound, the same intent binds it and the method returns,
     * leaving the UI refresh to onServiceConnected; otherwise the controls refresh at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        // The item is read through the adapter, so nothing plays before an adapter exists or when
        // the row maps to no item. The local index has already moved by then.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false); // Cancel any pending starts

            // Send play intent to service
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the cached title view lets refreshPlayerUi replace the title with the
            // service's now-playing text.
            trackTitleView = null;

            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setCurrentTime(String time) {
        // Find lazily
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Produces audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException for
     * anything else, so callers must pass one of them.
     */
    private String getSoundTypeName(int type) {
        String name;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so the saved title stays in
        // step with what was asked for.
        statusText = title;
        // Find lazily
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the track resource arrays in the manager service. An empty
     * playlist with this screen's id, modes and owner goes to the manager through its static
     * field, then the EXPAND intent names the arrays and asks for the result to be saved.
     * PLAYLIST_EXPANDED or an ERROR broadcast later stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71260.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio71260_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio71260/playlist_496147_504518_71260";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio71260_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio71260_track_files);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio71260_track_titles);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio71260_track_descriptions);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio71260_track_types);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                "Audio71260_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent); // Expand playlist in background

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist,
     * restores the saved scroll position, then runs the same autoplay rules as onServiceConnected.
     * The autoplay flags are consumed only when a playlist and a service both exist, so a call
     * before binding leaves them for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio71260));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());

                // Starts only a stopped service, or one paused on a different playlist, so
                // playback already running is never interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayOnStart = false;
        }
    }

    /**
     * Private shared file for the shuffle and repeat preferences, kept apart from getPreferences,
     * which holds this activity's list position and playback summary.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference, which defaults to OFF when never saved, is used whenever preferences
     * are available. The playlist value, then the service value, are consulted only without them.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatModePref();
        if (mode == null) {
            mode = (playlist != null) ? playlist.repeatMode :
                    (audioService != null) ? audioService.getRepeatMode() :
                            Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleModePref();
        if (mode == null) {
            mode = (playlist != null) ? playlist.shuffleMode :
                    (audioService != null) ? audioService.getShuffleMode() :
                            Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode name.
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the first fully visible row recorded by saveListState, or to the top when nothing
     * was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Runs in onPause and before a refresh. A -1 from findFirstCompletelyVisibleItemPosition,
     * meaning no row is fully visible, is stored as 0. The playback state name and current index
     * are written to the same file when a playlist exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }

            // Save list position state along with player state
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True whenever the service holds a playlist that matches this one, in any playback state,
     * including paused and stopped. Most control updates and every AudioServiceReceiver broadcast
     * are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) the write-settings permission needs no runtime grant, so this is true
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean isTelephonyAvailable() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // Assume phone capable if the service isn't available
        return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The animation is the refresh action view being expanded. With no menu yet, refreshSpinning
     * records the request for onCreateOptionsMenu; once the view is expanded, the flag is cleared.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        } else {
            // Menu not created yet; start once it is
            startWhenReady = true;
        }
        refreshSpinning = startWhenReady;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Brings the whole control strip in line with the service. With the service on this playlist,
     * the seek bar is enabled, sized and positioned, the title filled if needed, the one-second
     * poll started while playing, and a seek listener installed. Otherwise everything resets to
     * 0:00 with the play button, the no_track title, no blinking and a redrawn list. The seek bar
     * is found again each time because onStop nulls it.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // An error or other message already shown is kept, unless the title view was
                    // dropped (playTrack, onStop), nothing was set, or it still reads no_track.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Get latest position or 0
                    int seekPosition = audioService.getCurrentPosition();
                    String currentTimeStr;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        currentTimeStr = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeStr = "0:00";
                    }
                    setCurrentTime(currentTimeStr);

                    int trackDuration = audioService.getDuration();
                    setTotalTime(trackDuration != -1 ? TimeFormatter.format(trackDuration) : "0:00");

                    if (audioService.isPlaying()) {
                        // Starts the loop that progressRunnable keeps going while the service
                        // plays.
                        seekBar.postDelayed(progressRunnable, 1000L); // Poll every second
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags act. If the service has moved to another playlist since,
                        // the label still follows the thumb but playback is not moved.
                        if (fromUser && audioService != null) {
                            // Set position only for current track
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false); // Show play button

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            // Redraws the rows so none stays marked as playing.
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Writes the current playlist to Audio71260_playlist.json through the manager service.
     * PLAYLIST_SAVED then arrives at PlaylistManagerReceiver, which takes no action for it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71260.PlaylistManager.action.SAVE", null,
                this, Audio71260_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                "Audio71260_playlist.json");

        // The playlist is handed to the manager through a static field
        Audio71260_PlaylistManager.setPlaylist(playlist);

        startService(intent);
    }

    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void stopBlinking() {
        // Forces the time label back to visible, since the blinker may have stopped in its hidden
        // phase. Nothing happens until the label has been found.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int pos) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (pos < 0) {
            return;
        }

        playTrack(pos);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id holds the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id holds the row, which onContextItemSelected decodes. The ringtone
     * entry appears only with telephony, and only a row with an item gets the info entry.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && isTelephonyAvailable()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71260_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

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
     * Only the write-settings screen's result is handled here. If the permission is now held and a
     * request is pending, it moves on to the storage-permission step; if not, the request is
     * dropped. Every result is passed on to the superclass as well.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestTrack != -1) {
                    requestSetSoundPermission(pendingRequestCode, pendingRequestTrack);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control strip. Play installs this playlist in the service and plays its current
     * index, or 0 without a playlist. Previous and next go through the service only when it is on
     * this playlist; otherwise they just move the local cursor and redraw. Repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged(); // Refresh current item
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged(); // Refresh current item
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Any mode other than SEQUENTIAL switches back to sequential.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
                break;
            default:
                break;
        }
    }

    /**
     * The item id is the list row and the group id the action, as set up in
     * onCreateItemContextMenu. Groups 11 to 19 cover cache and playback actions on the row. Items
     * without an id and unknown groups go to the superclass; every other path returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == View.NO_ID) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        switch (groupId) {
            // Showing the progress dialog calls onPrepareDialog, which starts the metadata task
            // for pendingTrackInfoItem.
            case 6: // Track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        pendingTrackInfoItem = item;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                break;
            // Each sound type first needs the write-settings permission, then storage permission,
            // before the sound is set; the pending row travels through both steps.
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetSoundPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2: // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetSoundPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3: // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetSoundPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4: // Share
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String audioText = buildShareText(item);
                            if (audioText.length() == 0) {
                                audioText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, audioText);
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
            // The play intent is wrapped in a PendingIntent with a fresh request code, so it does
            // not replace another pending play. It also carries a second PendingIntent that
            // reloads the playlist file. The cache service gets the play intent directly if
            // connected, or through a DOWNLOAD intent otherwise.
            case 11: // Download, then play
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);

                    // Only remote items that are not live streams can be downloaded; anything else
                    // is silently skipped.
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        int playRequestCode = IdGenerator.next();
                        Playlist current = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                        if (current != null) {
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", current.id);
                        }
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio71260_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio71260_PlaylistManager.createLoadIntent(this, "Audio71260_playlist.json");
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // Fired by the cache service once the item is downloaded
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", item.uri);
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
            case 12: // Download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);

                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadSimple(item.uri);
                        }
                    }
                }
                break;
            case 13: // Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Both groups simply start playback of the row.
            case 14:
            case 15:
                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause
                // Pause, like stop below, acts only when the row is the service's current track on
                // this same playlist; otherwise nothing is sent.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Resets the row's stored progress in the cache service to 0, and also seeks the
            // player to 0 when the row is the one playing. The list redraws only if something was
            // reset.
            case 18: // Reset position
                if (audioService != null && playlist != null) {
                    boolean needsReset = false;

                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        needsReset = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(position), 0);
                        needsReset = true;
                    }

                    if (needsReset) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Delete download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);

                    if (item != null) {
                        // Without a connected cache service, the deletion is requested through a
                        // DELETE intent to AudioCacheService.
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.delete(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Sets up the controls and the list, restores track-info and refresh state, and reads the
     * autoplay flags from the launching intent. It then gets the playlist: built at once from
     * resources when not expandable, loaded through the manager otherwise, or left to a manager
     * job already running. Binding to the service waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio71260_activity_title);

        // The control strip is a ViewStub inflated from music_controls. setInflatedId(NO_ID) keeps
        // the inflated layout's own id.
        ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.music_controls);
            musicControlsView.setInflatedId(View.NO_ID);
            if (musicControlsView.inflate() == null) {
                musicControlsView.setVisibility(View.GONE);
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

        // set up RecyclerView
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // Restore track info
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;

            lastBadHtml = savedInstanceState.getString(LAST_BAD_7HTML);

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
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

            // If the user started refreshing before the device was rotated, keep refreshing
            refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PTBL_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        boolean fromNotification;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh launch; after recreation it stays -1, so
            // rotation does not restart playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // A launch from the notification does not auto-start playback.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // Load and expand the playlist
        if (!Audio71260_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio71260_track_types, R.array.Audio71260_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: a fresh launch with no track-info dialog gives a max age of 86400000
                // ms, one day.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // This id, the track arrays and the owner class name must stay identical to
                // those in expandPlaylist, or the two build paths produce playlists that do not
                // match.
                builder.id = "Audio71260/playlist_496147_504518_71260";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio71260_track_files,
                        R.array.Audio71260_track_titles,
                        R.array.Audio71260_track_descriptions, R.array.Audio71260_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();

                playlist = resourceBuilder.build();

                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // A fresh activity that finds a job in flight still has to learn whether the
                // playlist is expandable, because there is no saved value to restore.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio71260_track_types, R.array.Audio71260_track_files);
            }

            if (Audio71260_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply UI colors
        applyThemeColors(-1);
    }

    /**
     * The info dialog's OK and cancel both clear showingTrackInfo, so it is not rebuilt after
     * rotation. The progress dialog's cancel stops the pending fetch.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        switch (dialogId) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface d) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GET_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        // Removing the dialog rather than dismissing it means the next showDialog
                        // creates it again and onPrepareDialog starts a fresh fetch.
                        if (pendingTrackInfoTask != null) {
                            pendingTrackInfoTask.cancel(true);
                            pendingTrackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    /**
     * Keeps the share entry only when shareVisible is set, and the refresh entry only when
     * refreshNeeded is set. A refresh requested before the menu existed starts here, now that
     * refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refresh menu item
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata task, stops blinking and drops the service reference; unbinding
     * already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTrackInfoTask != null) {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        stopBlinking();
        audioService = null;

        super.onDestroy();
    }

    /**
     * The repeat entries need a playlist and otherwise fall through to the superclass. Share
     * prefers the service's now-playing text plus the URI of a remote current item, then the local
     * current item, then the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            case R.id.refresh:
                // Remember the listing
                saveListState();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                itemHandled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                    break;
                }
                itemHandled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                    break;
                }
                itemHandled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                    break;
                }
                itemHandled = false;
                break;
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String audioText = audioService.getNowPlayingText();

                    if (audioText != null && audioText.length() > 0 &&
                            !audioText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, audioText);
                    }

                    // Append link if it can be shared
                    AudioItem playingItem = audioService.getCurrentItem();

                    if (playingItem != null && playingItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                itemHandled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle entries leave itemHandled false after applying the mode, so the
                // superclass also sees the selection.
                itemHandled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemHandled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                itemHandled = true;
                break;
            default:
                itemHandled = false;
                break;
        }

        return itemHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the list position and playback summary each time the screen leaves the
        // foreground.
        saveListState();
        retainingInstance = false;
    }

    /**
     * For the info dialog, each optional section (artist, album, year, stream block, description)
     * shows its heading, divider and text only when the text is non-empty. For the progress
     * dialog, it picks the metadata source: stream info for live streams, asset descriptors for
     * assets, and a file task for the rest. Each task reports to a listener bound to this activity
     * and the item.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog d) {
        super.onPrepareDialog(dialogId, d);

        if (dialogId == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView v;

                v = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (v != null) {
                    v.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                v = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (v != null) {
                        v.setText(trackInfoArtist);
                        v.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                v = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (v != null) {
                        v.setText(trackInfoAlbum);
                        v.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                v = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (v != null) {
                        v.setText(trackInfoYear);
                        v.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                v = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (v != null) {
                        v.setText(trackInfoShoutcast);
                        v.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                v = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (v != null) {
                        v.setText(trackInfoDescription);
                        v.setVisibility(View.VISIBLE);

                        // Restore the previous scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the dialog has laid out its text.
                            scrollView.post(new Runnable() {
                                @Override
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
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == GET_TRACK_INFO_DIALOG) {
            final AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A URL recorded as the last bad one skips the fetch, and the dialog opens
                    // with empty metadata.
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask task = new StreamInfoTask(new Audio71260MetadataListener(this, item));
                        pendingTrackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                pendingTrackInfoItem = item;
                TrackInfoCallback listener = new Audio71260TrackInfoLoadedCallback(this, item);

                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    pendingTrackInfoTask = task;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder audio and uri a.mp3 open audio/a.mp3; an empty or null
                        // folder opens a.mp3.
                        String fullName = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(fullName)});
                    } catch (IOException e) {
                        e.printStackTrace();

                        pendingTrackInfoTask = null;
                        pendingTrackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                            });
                        }
                    }
                    return;
                }

                FileMetadataTask task = new FileMetadataTask(listener);
                pendingTrackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // With no pending item, for example after an empty restore, the progress dialog is
            // simply closed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GET_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * Each time the menu opens, ticks the submenu entries that match the current shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int repeatMenuId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        repeatMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(repeatMenuId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the sound types that requestSetSoundPermission passes. A grant applies the
     * stored row, a denial does nothing, and either way the pending request is cleared.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Done = reset
        pendingRequestCode = -1;
        pendingRequestTrack = -1;
    }

    /**
     * On return to an expandable playlist, re-expands if the manager's saved status is EXPANDED,
     * or reloads with a one-day limit if it is SAVED; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio71260_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The track-info scroll position is read from the live dialog only while it is showing.
     * Otherwise nothing is written for it, and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }

        outState.putString(LAST_BAD_7HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View infoView = trackInfoView.findViewById(R.id.scrollview);
            if (infoView != null) {
                trackInfoScrollY = infoView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        // Save track info
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(PTBL_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Reads the player type, binds the service unless it is bound or binding, registers the three
     * local receivers and refreshes the controls. Each receiver field also serves as a registered
     * flag, cleared in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Listener for audio service broadcasts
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

        // Listener for ringtone actions
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Listener for playlists
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71260.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71260.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71260.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71260.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache task, unbinds and unregisters the receivers. It drops the cached seek bar and
     * title view so the next refresh finds them again, and stops the refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save to backing storage
        if (playlistExpandable && !Audio71260_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from service
        if (serviceBound) {
            unbindService(serviceConnection);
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

        stopRefreshAnimation();
    }

    /**
     * A text color of -1 leaves the control strip's background alone. bgColor becomes the accent,
     * and -1 there makes applyThemeColors take it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int textColor, int bgColor) {
        if (textColor != -1) {
            toolbarColor = textColor;

            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(bgColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions.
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

    /**
     * Handles the manager's broadcasts. A loaded or expanded playlist replaces the screen's one,
     * keeps the current modes, is synced into the service and shown. PLAYLIST_NOT_LOADED starts an
     * expansion from resources, and ERROR with status ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pridetia.quranaudiolengkap30juz.Audio71260.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service needs the new playlist if it has none or is using this one
                boolean needUpdate = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));

                // The modes are read before the playlist is replaced, so the stored preference, or
                // the old playlist's values, carry over to the new one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio71260_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateIndicators();

                    // The freshly loaded playlist is written back at once through the manager.
                    savePlaylist();

                    // needUpdate was computed against the old playlist. Example: a service holding
                    // another screen's playlist gives false, so that list stays in place.
                    if (needUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    // If paused, start blinking again
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be loaded, so the playlist is built from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71260.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needUpdate = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio71260_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateIndicators();

                    if (needUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if (!"com.pridetia.quranaudiolengkap30juz.Audio71260.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pridetia.quranaudiolengkap30juz.Audio71260.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");

                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts into the controls and ignores all of them while the service is on
     * another playlist. STATE_CHANGED drives the buttons, blinking and a list redraw;
     * POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows
     * its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                // Extract state, then update UI
                String stateName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

                // valueOf throws NullPointerException for a missing state extra and
                // IllegalArgumentException for an unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // After a stop, a real title is blanked, while the no_track text is left
                        // as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");

                // New text that arrives while stopped is shown as blank unless the title already
                // reads no_track. Missing or empty text becomes no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
            } else if (!"com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                // Show message in place of the track title
                String message = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                if (message != null) {
                    // A broadcast without a message leaves the current title in place.
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache state of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * The owning activity, read from the background thread; doInBackground dereferences it
         * without a check, so it must be set before execute.
         */
        Audio71260 activity;

        /**
         * With a service, it checks each item the cache knows. Downloaded flags are cleared when
         * the file is gone or caching is off, and a DOWNLOADED state becomes a flag or is reset to
         * NONE. Queued items start downloading under auto-download, and stale PLAYING or STREAMING
         * states become STOPPED. The playing row's state is then set from the service. Without a
         * service only the download checks run. isCancelled is checked on every iteration.
         */
        @Override
        protected Object doInBackground(Object... params) {
            boolean needRefresh = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // For another playlist the comparison item is AudioItem.empty(), and every
                    // later use of isSameItem is combined with isCurrentPlaylist.
                    AudioItem playingItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isSameItem = item.isSameAs(playingItem);

                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // Verify that file still exists; if not, treat this like a not downloaded item
                                    if (!(cachingEnabled && activity.fileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.fileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadSimple(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isSameItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }

                            if (isCurrentPlaylist && isSameItem) {
                                CacheItem.CacheState state;

                                if (activity.audioService.isPlaying()) {
                                    state = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    // A player that is neither playing nor paused leaves the row's
                                    // state unchanged.
                                    continue;
                                }

                                activity.cacheService.setStatus(uri, state);
                                needRefresh = true;
                            }
                        }
                    }
                } else { // We have a playlist, but no service
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cachingEnabled && activity.fileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.fileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needRefresh = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return needRefresh;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread. It redraws the list only if the background pass changed
         * something and the task was not cancelled, for example by onStop.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changes = (Boolean) result;

            if (!isCancelled() && changes && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

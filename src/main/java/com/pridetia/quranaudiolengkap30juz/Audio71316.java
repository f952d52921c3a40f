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
 * One instance is the click listener for every transport button and also the playlist adapter's
 * row-click and context-menu callback, so all user actions on the list and the controls arrive in
 * this class.
 */
public class Audio71316 extends AndromoActivity
                       implements View.OnClickListener,
                                  PlaylistAdapter.ItemClickListener,
                                  PlaylistAdapter.ContextMenuListener {

    /**
     * Id given to each playlist built here through PlaylistExpander, both in onCreate's fixed path
     * and in expandPlaylist, so both paths produce lists with the same id.
     */
    private static final String PLAYLIST_KEY = "Audio71316/playlist_496147_504518_71316";

    /**
     * File the playlist manager loads from and saves to; the same name goes into loadPlaylist,
     * expandPlaylist, savePlaylist and the load intent built for download-then-play.
     */
    private static final String PLAYLIST_FILENAME = "Audio71316_playlist.json";
    /**
     * Named SharedPreferences file that holds only the shuffle and repeat mode names; list
     * position and player state go to getPreferences() instead, under the keys below.
     */
    private static final String PLAYER_PREFSFILE = "com.pridetia.quranaudiolengkap30juz.AudioActivity";
    private static final String PLAYER_PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PLAYER_PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys in the activity's own getPreferences() file, all written by saveListPosition; only
     * PREF_LIST_INDEX is read back, by restoreListPosition.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, covering the
     * track-info dialog contents and scroll offset, the refresh spinner state, the expandable flag
     * and the status text.
     */
    private static final String SAVE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVE_LAST_BAD_HTML = "LastBad7Html";
    private static final String SAVE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String SAVE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String SAVE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVE_STATUS_TEXT = "StatusText";

    /**
     * Request code for startActivityForResult on the system write-settings screen;
     * onActivityResult acts only on this code.
     */
    private static final int SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog: DIALOG_TRACK_INFO
     * shows the collected fields, DIALOG_GETTING_TRACK_INFO is the spinner whose prepare step
     * starts the fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Static, so one checker is shared by every instance; isParentReachable passes it this
     * activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker materialChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Set in onCreateOptionsMenu only when refreshNeeded is true and null otherwise or before the
     * menu exists, which is why showRefreshAction falls back to progressPending.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;        // should the progress indicator be
                                            // displayed in refresh menu item?
    private boolean refreshNeeded;          // should the refresh menu item be
                                            // displayed?

    boolean showingTrackInfo;
    /**
     * The list this screen shows; it is replaced by the manager's current playlist on load or
     * expand, and in onServiceConnected by the service's object when the two match.
     */
    private Playlist playlist;
    private boolean playlistExpandable;     // true if the playlist can be expanded
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo, and share text uses it as the
     * fallback app name when no track text can be built.
     */
    int appNameResId = -1;

    // track info
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track-info dialog, captured from the live view in
     * onSaveInstanceState, reset to 0 by showTrackInfo and applied by a posted scrollTo in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; non-null marks a fetch in progress, it is saved as a
     * Parcelable, and after recreation onCreate treats it as trackInfoPending.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running metadata AsyncTask; cancelled when the spinner dialog is cancelled or the
     * activity is destroyed, and nulled by showTrackInfo once a result arrives.
     */
    TrackInfoTask metadataTask;
    // Location whose metadata could not be retrieved last time.
    volatile String lastBadHtml;

    /**
     * Looked up afresh at the start of each updateControls call and nulled in onStop, so every
     * other user checks it for null first.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Cached lazily by updatePlayPauseButtons and onCreate; that method keeps exactly one of the
     * two visible whenever both views exist.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private View trackInfoView;

    /**
     * Background colour taken from the toolbar palette in onToolbarSwatchReady and applied to the
     * music controls layout.
     */
    private int swatchColor;

    /**
     * Both -1 when no set-as-sound request is open. While a write-settings or storage prompt is
     * pending they hold the menu group (1 ringtone, 2 notification, 3 alarm) and the row index,
     * because the answer arrives in a later callback; cancelling a prompt, a denied settings grant
     * and every permission result reset both to -1.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Filled by cacheConnection once the cache service connects; the download, download-only and
     * delete menu actions fall back to start intents for AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheSession activeLoader;

    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Text last shown as the track title, set even when the view is missing; updateControls and
     * AudioServiceReceiver compare it with the no_track string, and it is saved and restored
     * across recreation.
     */
    private String statusText;

    /**
     * The three receivers are registered with this manager in onStart only when their field is
     * null, and unregistered and nulled in onStop, so each is registered at most once at a time.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheTask;

    /**
     * Set true in onRetainCustomNonConfigurationInstance during a configuration change and set
     * back to false in onPause.
     */
    private boolean configChanging;
    /**
     * Created on first use by showToast and then reused, so each new message updates the same
     * Toast object through setText.
     */
    private Toast toast = null;

    /**
     * Both start at the same colour and are recomputed by getColorFromTheme; activeTint colours
     * the transport buttons and time texts and any mode that is on, inactiveTint the shuffle and
     * repeat indicators when their mode is off.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;

    /**
     * bindRequested stops onStart from issuing a second bindService while one is still pending;
     * both flags are cleared together in onStop after unbindService, so the next onStart binds
     * again.
     */
    private boolean playerBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;

    /**
     * These flags gate both the entries added in onCreateItemContextMenu and the handling in
     * onContextItemSelected; the ringtone entry additionally requires hasCellularRadio().
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the action
     * bar.
     */
    private boolean shareActionVisible = true;

    /**
     * Constructed during field initialisation of the activity, so it is bound to that thread's
     * looper; showTrackInfo and onPrepareDialog post UI work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * autoStartPending is true only on a fresh launch that did not come from the notification;
     * autoPlayTrack holds the intent's AutoPlayTrack extra on a fresh launch and -1 otherwise. The
     * first of refreshPlaylistView and onServiceConnected that has both a playlist and a service
     * consumes and clears them, so playback starts at most once.
     */
    private boolean autoStartPending;
    private int autoPlayTrack = -1;

    /**
     * Completes the bind begun in onStart or playTrack. The order matters: the service reference
     * is read, the controls are synced, the two playlists are reconciled, and only then may
     * auto-play start, using whichever list ended up shared.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service in serviceRef; the reference is read once here and
            // checked for null before any use below.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            playerBound = true;

            // Syncs the controls right after connecting; updateControls copes with a null
            // audioService by showing the no-track state.
            updateControls();

            // A paused track on our list must show steady time text, so the blinker is stopped.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (textBlinker != null) {
                        textBlinker.stop();
                    }
                }
            }

            // If we have a different playlist than the service, make it use ours.
            if (playlist != null && audioService != null) {
                Playlist list = audioService.getPlaylist();
                if (list != null && list.size() != 0) {
                    // Matching content with a different object: this screen adopts the service's
                    // object so both work on one list, resets the service's start index and
                    // autostart, and re-points the adapter to that object.
                    if (playlist.matches(list)) {
                        // same list, but maybe not the same object
                        playlist = list;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(list);
                        }
                    }
                } else {
                    // Service does not have a playlist or it's empty
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // An explicit track from the launching intent wins over autostart. Both are
                // cleared so playback begins only once, whether it starts here or in
                // refreshPlaylistView. As there, a paused position on this same list is kept.
                boolean same = playlist.matches(audioService.getPlaylist());
                // Playback may start only when the service is stopped, or paused on some other
                // list. Example: service paused on this same list gives same true, so canAutoPlay
                // is false and the paused position is kept; paused on another screen's list gives
                // canAutoPlay true.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !same);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoStartPending = false;
                }
            }

            // Both icons reflect getShuffleMode and getRepeatMode, which read the saved
            // preferences before falling back to the playlist or service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared here; audioService keeps its reference until onDestroy
            // nulls it.
            playerBound = false;
        }
    };

    /**
     * Fills audioCacheService when the cache service connects and clears it with activeLoader on
     * disconnect.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The shared cache file is loaded before the older per-activity file is handed to
            // mergeAndDelete.
            audioCacheService.load("audio_cache.dat");

            // Merge data from the old per-activity cache file.
            audioCacheService.mergeAndDelete("Audio71316_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // A loader belongs to the service that just went away, so it is dropped with the
            // connection.
            activeLoader = null;
        }
    };

    /**
     * Each tick applies the current blinkVisible value to the time text and then flips it, so the
     * text alternates between visible and invisible; stopBlinking forces it back to visible.
     */
    private BlinkTimer textBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Starts false, so the first tick of the blinker hides the time text.
     */
    private boolean blinkVisible = false;
    /**
     * Copies the service position into the seek bar and the current-time text, then reposts itself
     * after 1000 ms only while the service is playing, so the chain ends on its own after a pause
     * or stop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        String s = TimeFormatter.format(progress);
                        setCurrentTimeText(s);
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one item: the title, then in brackets whichever of artist, album and
     * year are non-empty, then the URI for remote items, all passed into the listening_to format.
     * Example: title "T", artist "R", no album, year "Y" gives "T (R, Y)". Without a title the URI
     * alone is used; with neither, an empty argument is formatted.
     */
    private String buildListeningText(AudioItem item) {
        String listeningText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean haveInfo = false;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // haveInfo only decides whether the bracketed part is added at all; with no
                // artist, album or year the title stands alone.
                if (hasArtist || hasAlbum || hasYear) {
                    haveInfo = true;
                }
                if (haveInfo) {
                    // A comma goes before a part only when an earlier part was written. Example:
                    // no artist, album "L" and year "Y" give " (L, Y)"; year alone gives " (Y)".
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                // Remote items get their URI appended after a space so the shared text carries the
                // location.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                listeningText = title;
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    listeningText = item.uri;
                }
            }
        }

        // The assembled text, possibly empty, becomes the argument of the listening_to string
        // resource.
        listeningText = getString(R.string.listening_to, listeningText);

        return listeningText;
    }

    /**
     * Second step of setting a system sound, reached once write-settings access is settled.
     * Without storage permission it asks for it, first through a rationale dialog when Android
     * says one should be shown, and the permission result continues the job; with permission it
     * starts SetRingtoneService at once. The menu group doubles as the permission request code so
     * onRequestPermissionsResult can map it back.
     */
    private void setAsSoundWithPermission(int soundType, int trackIndex) {
        // Stored first because onRequestPermissionsResult runs later in a separate callback and
        // reads pendingTrackIndex from here.
        this.pendingSoundType = soundType;
        this.pendingTrackIndex = trackIndex;

        int permissionState = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without the permission nothing is set now; the result callback either starts the service
        // or just clears the pending request.
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                // OK requests the permission with the stored group as request code; Cancel or back
                // clears the pending request so a stale index is not used by a later result.
                showConfirmDialog(msg,
                        /* button clickListener */
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Show the permission request
                                        ActivityCompat.requestPermissions(Audio71316.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio71316.this.pendingSoundType);
                                        break;
                                    default:
                                        Audio71316.this.pendingSoundType = -1;
                                        Audio71316.this.pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        /* cancel listener */
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                // cancel (e.g., back button)
                                Audio71316.this.pendingSoundType = -1;
                                Audio71316.this.pendingTrackIndex = -1;
                            }
                        }
                );
                // Returns so the permission is not also requested directly while the rationale
                // dialog is open.
                return;
            }

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    soundType);
            return;
        }

        // request codes 1, 2, 3 map to sound types 1, 2, 4
        switch (soundType) {
            case 1:
                startSetSoundService(trackIndex, 1);
                break;
            case 2:
                startSetSoundService(trackIndex, 2);
                break;
            case 3:
                startSetSoundService(trackIndex, 4);
                break;
        }
        // Cleared after a direct start, since no permission callback will follow to clear them.
        this.pendingSoundType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist file, accepting a copy no older than
     * maxAgeMilliseconds; the manager replies by broadcast, and PlaylistManagerReceiver either
     * adopts the loaded list or, on PLAYLIST_NOT_LOADED, expands it from resources.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71316.PlaylistManager.action.LOAD",
                null, this, Audio71316_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Final step of a track-info fetch. It clears the task and item fields at once, then on the
     * handler's thread removes the spinner, fills the trackInfo fields from the item and any
     * stream metadata, and shows the info dialog, whose content onPrepareDialog fills from those
     * fields.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata meta) {
        metadataTask = null;
        gettingTrackInfoItem = null;    // finished with it now

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // TrackMetadata.empty() is compared by identity and treated like null, giving
                    // only the item title and no stream statistics block.
                    if (meta != null && meta != TrackMetadata.empty()) {
                        String eol = System.getProperty("line.separator");
                        // A stream title is placed after the item title, separated by a blank
                        // line; an empty stream title leaves just the item title.
                        if (meta.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title
                                           + eol + eol
                                           + meta.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Stream statistics become one block of lines: online or offline status,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, separated by the platform line separator.
                        trackInfoShoutcast =
                            getString(meta.online != 0
                                          ? R.string.metadata_status_online
                                          : R.string.metadata_status_offline)
                            + eol
                            + getString(R.string.metadata_current_listeners,
                                        meta.currentListeners, meta.uniqueListeners)
                            + eol
                            + getString(R.string.metadata_peak_listeners, meta.peakListeners)
                            + eol
                            + getString(R.string.metadata_max_listeners, meta.maxListeners)
                            + eol
                            + getString(R.string.metadata_bitrate, meta.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared on this path, so onPrepareDialog
                    // hides those rows with their headings.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly shown dialog starts scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle drawable in inactiveTint, SHUFFLE keeps the current drawable
     * and tints it active, and any other value is drawn like SEQUENTIAL and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            int tint;
            switch (mode) {
                case SEQUENTIAL:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveTint;
                    break;
                case SHUFFLE:
                    tint = activeTint;
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            icon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's playlist and separately to the service's playlist, then
     * updates the icon, saves the mode name to the player preferences and shows the toast if one
     * is given.
     */
    private void setShuffleMode(
            Playlist.ShuffleMode mode,
            String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Turning shuffle on reorders the list at once; turning it off only changes the flag,
            // so the current order is kept.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svc;
        if (audioService != null) {
            svc = audioService.getPlaylist();
        } else {
            svc = null;
        }
        if (svc != null) {
            svc.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled here only when it is not isEqualTo our playlist,
                // which was already shuffled above; otherwise only our list's shuffle applies.
                if (playlist == null || !svc.isEqualTo(playlist)) {
                    svc.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved by enum name so readSavedShuffleMode can parse it back with valueOf;
                // commit writes synchronously before returning.
                editor.putString(Audio71316.PLAYER_PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF uses the plain repeat drawable in inactiveTint, ONE_TRACK the repeat-one drawable in
     * activeTint, ALL_TRACKS the plain drawable in activeTint, and anything else is drawn like
     * OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            switch (mode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    int tintColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    icon.setColorFilter(tintColor);

                    icon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told through its own setRepeatMode while our playlist's field is set
     * directly; the mode name is then saved for readSavedRepeatMode and the icon and optional
     * toast updated.
     */
    private void setRepeatMode(
            Playlist.RepeatMode mode,
            String toastMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Audio71316.PLAYER_PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    // The same click listener handles both dialog buttons.
    private void showConfirmDialog(
            String prompt,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons report to clickListener with different which values, and both callers act
        // only on BUTTON_POSITIVE; back or touching outside goes to cancelListener instead.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(prompt)
               .setPositiveButton(android.R.string.ok, clickListener)
               .setNegativeButton(android.R.string.cancel, clickListener)
               .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Shows pause only when the caller says playing and our list is the service's list; in every
     * other case play is shown and pause hidden.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is only shown if our playlist is the one playing.
        if (playing && isCurrentPlaylistPlaying()) {
            playing = true;
        } else {
            playing = false;
        }

        // Example: the service is playing another screen's playlist, so playing becomes false here
        // and this screen shows play rather than pause.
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

    /**
     * True only with a connected cache service, a non-empty file name and an existing file at the
     * path the service reports for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null location returns false, so a live stream with no URI is treated like one that failed
     * before and is not fetched.
     */
    private boolean isDifferentFromLastBad(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Used when canWriteSettings is false: stores the request and asks for confirmation. OK opens
     * the system write-settings page for this package, and onActivityResult continues with
     * setAsSoundWithPermission if access was granted; Cancel or back clears the request.
     */
    private void requestSettingsWriteAccess(int soundType, int trackIndex) {
        this.pendingSoundType = soundType;
        this.pendingTrackIndex = trackIndex;
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg,
                /* button clickListener */
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: data URI targets the settings page for this
                                // application id rather than the general list.
                                intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                                Audio71316.this.startActivityForResult(intent, SETTINGS_PERMISSION_REQUEST);
                                break;
                            default:
                                Audio71316.this.pendingSoundType = -1;
                                Audio71316.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                /* cancel listener */
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        // cancel (e.g., back button)
                        Audio71316.this.pendingSoundType = -1;
                        Audio71316.this.pendingTrackIndex = -1;
                    }
                }
        );
    }

    // Hands our playlist to the service, adopting the service's current
    // track and state if it is playing the same list.
    private void syncServicePlaylist(Playlist list) {
        // With a service and a list: if the service holds a list whose content does not match
        // ours, the method returns without changing the service. Otherwise our list takes the
        // service's current track and state before being handed over; with no service list it is
        // handed over directly.
        if (audioService != null && list != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();

                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.matches(list)) {
                        return;
                    }
                    // The service list's own index is trusted only if the item at that index is
                    // the item the service reports as current.
                    int trackIndex = serviceList.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                        // in case it didn't work, try to match the current item
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // The current item is looked up in our list first as an item and then
                            // by URI; if neither finds it, trackIndex stays -1.
                            trackIndex = list.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = list.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves our list's current index unchanged.
                    if (list.isValidIndex(trackIndex)) {
                        list.setCurrentIndex(trackIndex);
                    }
                }
                // Our list takes the service's playback state whether or not the index was
                // transferred above.
                list.playbackState = audioService.getState();
            }
            audioService.setPlaylist(list);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message) {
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
     * Sets activeTint and inactiveTint and returns the colour used. -1 means use the toolbar
     * theme's primary colour; if that theme attribute resolves to 0, activeTint is left as it was
     * and -1 is returned. Any other argument becomes activeTint directly. inactiveTint is then
     * derived from activeTint through the toolbar theme, or equals activeTint when no theme is
     * found.
     */
    private int getColorFromTheme(int attributeIndexForAccentColor) {
        int color = attributeIndexForAccentColor;
        if (attributeIndexForAccentColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                activeTint = color;
            }
        } else {
            activeTint = color;
        }

        inactiveTint = activeTint;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), activeTint);
        }

        return color;
    }

    /**
     * Recomputes the tints, then paints play, pause, previous, next, the track title and both time
     * texts with activeTint and the shuffle and repeat indicators with inactiveTint; called from
     * onCreate with -1 and again when the toolbar swatch is ready.
     */
    private void applyToolbarColors(int attributeIndexForAccentColor) {
        getColorFromTheme(attributeIndexForAccentColor);

        ImageView icon;
        icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView tv;
        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeTint);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeTint);
        }

        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeTint);
        }
    }

    /**
     * soundType here is the system value 1, 2 or 4, not the menu group; getSoundTypeName, used in
     * the failure messages, throws for any other value. Checks run in order: external storage
     * mounted, playlist present, valid index, not a live stream, and for ringtones a cellular
     * radio; each failure shows a long toast and nothing is started.
     */
    private void startSetSoundService(int itemPosition, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemPosition)) {
                    item = playlist.getItem(itemPosition);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasCellularRadio() && (soundType == 1)) {
                        int resId = R.string.unable_to_set_ringtone_on_wifi;
                        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, the playlist's folder and the
                        // sound type as extras.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(intent);
                    }
                } else {
                    int resId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                }
            } else {
                int resId = R.string.error_no_playlist;
                Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Marks the row current in our playlist, then, if the adapter has an item at that position and
     * a service exists, hands the service our playlist and starts it with a play intent carrying
     * the index. Nothing is started while audioService is null.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null) {

            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                Intent intent;
                intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", position);
                startService(intent);

                // Dropping the cached view makes updateControls treat the title as unset and
                // replace it with the service's now-playing text.
                trackTitleView = null;

                // If not yet bound, the same play intent is used to bind, and onServiceConnected
                // updates the controls; otherwise they are updated now.
                if (!playerBound) {
                    // The service isn't bound yet; onServiceConnected()
                    // will update the controls.
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the system sound types 1, 2 and 4 to display names; menu group 3 is not accepted, so
     * callers convert it to 4 first.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
        }
        return getString(resId);
    }

    /**
     * statusText is stored even when the view cannot be found, so later comparisons and saved
     * state still see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * setCurrentPlaylist() runs before startService, so the playlist template is in place when
     * the EXPAND intent is handled. The resource array IDs travel as extras, and the manager is
     * told to save after expanding.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71316.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio71316_PlaylistManager.class);

        // Only the empty template is built here, with id, modes and owner class; unlike onCreate's
        // fixed path there is no fromResources call, since the four resource array ids travel as
        // extras for the manager.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = Audio71316.PLAYLIST_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        Audio71316_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio71316_track_files);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio71316_track_titles);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio71316_track_descriptions);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio71316_track_types);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Put the progress indicator back since we just started an expand.
        showRefreshAction();
    }

    /**
     * Creates the adapter on first call or re-points the existing one to the current playlist,
     * restores the saved scroll position, then consumes pending auto-play: an explicit track
     * first, else track 0 when autostart is pending, under the same stopped-or-paused-elsewhere
     * rule as onServiceConnected. Without a playlist or service it returns early and leaves the
     * flags for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio71316));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist == null || audioService == null) {
            return;
        }
        if (this.autoPlayTrack >= 0) {
            boolean same = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !same)) {
                playTrack(this.autoPlayTrack);
            }
            // Cleared whether or not playback started, so a later refresh cannot start it again.
            this.autoPlayTrack = -1;
        } else {
            if (!autoStartPending) {
                return;
            }

            // The activity has just started and the playlist autostarts.
            boolean same = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                playTrack(0);
            }
        }
        // Autostart is also cleared after an explicit track was handled, so track 0 does not
        // follow it.
        this.autoStartPending = false;
    }

    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences(Audio71316.PLAYER_PREFSFILE, Context.MODE_PRIVATE);
    }

    /**
     * readSavedRepeatMode substitutes OFF when no mode is stored, so before any change is saved
     * this returns OFF rather than the playlist's own mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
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
     * setRepeatMode stores mode.name(), which valueOf parses back; any other stored string would
     * make valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(Audio71316.PLAYER_PREF_REPEAT_MODE,
                            Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(Audio71316.PLAYER_PREF_PLAYLIST_MODE,
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row index saved by saveListPosition, or row 0 if none was saved; runs each
     * time refreshPlaylistView rebinds the list.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Records the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * playback state name and current index; runs on every onPause and before a manual refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, first);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE,
                                playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK,
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns true whenever the service's playlist matches ours, including while the service is
     * paused or stopped; false when either the service or our playlist is missing.
     */
    private boolean isCurrentPlaylistPlaying() {
        if (audioService == null || playlist == null) {
            return false;
        }
        if (playlist.matches(audioService.getPlaylist())) {
            return true;
        }
        return false;
    }

    /**
     * Before Android 6.0 (API 23) write-settings needs no runtime grant, so true is returned
     * there.
     */
    private boolean canWriteSettings() {
        boolean flag = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag = Settings.System.canWrite(this);
        }
        return flag;
    }

    /**
     * Checks if the device has cellular radio.
     *
     * @return true if the device has cellular radio, otherwise false.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        // Without the info, assume the device is a phone.
        return true;
    }

    /**
     * Only the MEDIA_MOUNTED state counts; a read-only mount or any other state gives false.
     */
    private static boolean isExternalStorageMounted() {
        boolean externalStorageAvailable = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            externalStorageAvailable = true;
        }
        return externalStorageAvailable;
    }

    /**
     * If the refresh menu item exists its action view is expanded now; otherwise progressPending
     * is set so onCreateOptionsMenu expands it once the item is found.
     */
    private void showRefreshAction() {
        // the refresh action might not yet exist
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Also clears progressPending, so a later menu rebuild does not reopen the spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Re-reads the seek bar and syncs every control with the service. When our list is the
     * service's, it enables seeking, sets the maximum to the duration, refreshes title, position
     * and total time, restarts the one-second updater if playing and installs the seek listener.
     * Otherwise it resets to the no-track state and redraws the list.
     */
    private void updateControls() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text replaces the title only when the title view was
                    // dropped, nothing was shown yet, or it still reads no_track; an error message
                    // or blank title from the receiver stays.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        String s = audioService.getNowPlayingText();
                        setTrackTitle(s);
                    }
                    int progress = audioService.getCurrentPosition();
                    String s;
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        s = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        s = "0:00";
                    }
                    setCurrentTimeText(s);
                    int duration = audioService.getDuration();
                    s = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(s);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // no-op
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // no-op
                    }
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        // Only drags by the user seek, and only while our list is the service's
                        // list; the time text follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            String s = TimeFormatter.format(progress);
                            setCurrentTimeText(s);
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Refresh the list so no item stays highlighted.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * setCurrentPlaylist() runs before startService, so the playlist is in place when the SAVE
     * intent is handled.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71316.PlaylistManager.action.SAVE",
                null,
                this,
                Audio71316_PlaylistManager.class
        );

        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio71316_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The blinker is stopped only when the time view exists, and the view is forced visible
     * because the last tick may have hidden it.
     */
    private void stopBlinking() {
        if (textBlinker != null) {
            if (currentTimeView != null) {
                textBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Negative positions are ignored; any other position goes straight to playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        Audio71316.getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id carries the row position, which onContextItemSelected reads back. The
     * info entry needs a non-null item; the others depend only on their enabled flags.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            String menuTitle = null;
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menuTitle = item.title;
                menu.setHeaderTitle(menuTitle);
                int groupId = 6;
                int itemId = position;
                int order = 0;
                menu.add(groupId, itemId, order, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only where hasCellularRadio() is true, the same test
            // startSetSoundService applies to sound type 1.
            if (ringtoneMenuEnabled && hasCellularRadio()) {
                int groupId = 1;
                int itemId = position;
                int order = 0;
                menu.add(groupId, itemId, order, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                int groupId = 2;
                int itemId = position;
                int order = 0;
                menu.add(groupId, itemId, order, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                int groupId = 3;
                int itemId = position;
                int order = 0;
                menu.add(groupId, itemId, order, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                int groupId = 4;
                int itemId = position;
                int order = 0;
                menu.add(groupId, itemId, order, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71316_activity_title);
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
        return (materialChecker.isReachable(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings request is handled: with access now granted the stored request
     * continues to the storage-permission step, otherwise it is dropped; super always runs
     * afterwards.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                // Both values must be set; -1 in either means the prompt was already cancelled.
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    setAsSoundWithPermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons act mostly through start intents to the service's own class and action
     * strings; play first hands the service our playlist, and shuffle and repeat change the stored
     * modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {

                        // Give the service our playlist in case another
                        // activity has used it.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent;
                        intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        // Playback starts at our playlist's current index, or 0 when there is no
                        // playlist.
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        Audio71316.getEventKey();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // When our list is not the service's list, previous and next only move our
                    // playlist's current index and redraw the rows; no playback is started.
                    if (isCurrentPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter
                                    = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isCurrentPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter
                                    = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Toggles between SEQUENTIAL and SHUFFLE starting from the stored mode, with a
                // toast naming the new state.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        mode = Playlist.ShuffleMode.SHUFFLE;
                        String toastMessage = getString(R.string.audio_shuffle_is_on);
                        setShuffleMode(mode, toastMessage);
                    } else {
                        mode = Playlist.ShuffleMode.SEQUENTIAL;
                        String toastMessage = getString(R.string.audio_shuffle_is_off);
                        setShuffleMode(mode, toastMessage);
                    }
                    break;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    String toastMessage;
                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            toastMessage = getString(R.string.repeating_current_song);
                            setRepeatMode(repeatMode, toastMessage);
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            toastMessage = getString(R.string.repeating_all_songs);
                            setRepeatMode(repeatMode, toastMessage);
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            toastMessage = getString(R.string.repeat_is_off);
                            setRepeatMode(repeatMode, toastMessage);
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Dispatches on the group id, with the item id as the playlist position. Groups 1 to 4 and 6
     * come from onCreateItemContextMenu; 11 to 19 cover download, playback and cache actions.
     * Handled groups return true, unknown ones go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // -1 is not a row position, so the item is left to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 6: {
                // track info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        gettingTrackInfoItem = selectedItem;
                        // Only records the item and opens the spinner; onPrepareDialog for that
                        // dialog starts the actual fetch.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case 1: {
                // ringtone
                if (!ringtoneMenuEnabled) {
                    break;
                }

                // Write-settings access comes before storage permission; the alarm group goes on
                // as 3 and becomes sound type 4 only when the service is started.
                if (canWriteSettings()) {
                    setAsSoundWithPermission(1, position);
                } else {
                    requestSettingsWriteAccess(1, position);
                }
                break;
            }
            case 2: {
                // notification sound
                if (!notificationMenuEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    setAsSoundWithPermission(2, position);
                } else {
                    requestSettingsWriteAccess(2, position);
                }
                break;
            }
            case 3: {
                // alarm sound
                if (!alarmMenuEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    setAsSoundWithPermission(3, position);
                } else {
                    requestSettingsWriteAccess(3, position);
                }
                break;
            }
            case 4: {
                // share
                if (!shareMenuEnabled) {
                    break;
                }

                Intent intent = null;
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null) {
                        // A zero-length text falls back to a listening_to line naming the app.
                        String text = buildListeningText(selectedItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        int resId = R.string.error_could_not_get_selected_item;
                        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                    }
                } else {
                    int resId = R.string.error_no_playlist;
                    Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            }
            // Builds a PendingIntent that plays this position through AudioService with the
            // playlist id, manager prefix, title and a nested PendingIntent that reloads the
            // playlist file, then asks the cache to download the URI with that intent for
            // autoplay. With the cache service connected the call is direct; otherwise the same
            // request goes as a DOWNLOAD intent.
            case 11: {
                // download, then play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep each PendingIntent separate,
                        // since getService with an equal request code and matching intent returns
                        // the existing one.
                        int requestCode = IdGenerator.next();
                        Playlist pl = playlist;
                        String itemTitle = track.title;
                        Intent cacheIntent = new Intent(
                                "com.pridetia.quranaudiolengkap30juz.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class
                        );
                        cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", position);
                        cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", pl.id);
                        }
                        cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio71316_PlaylistManager.getPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", itemTitle);
                        }
                        Intent playlistLoadIntent = Audio71316_PlaylistManager.buildLoadIntent(
                                this,
                                Audio71316.PLAYLIST_FILENAME);
                        // The nested load intent lets the play intent restore this screen's
                        // playlist from its file when it fires.
                        cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode,
                                cacheIntent,
                                0
                        );
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, pendingIntent);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
                                        track.uri);
                                serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(serviceIntent);
                            }
                            Audio71316.getEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download without playback: downloadSimple on the connected service, or a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12: {
                // download only
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadSimple(track.uri);
                        } else {
                            Intent serviceIntent = new Intent(
                                    "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
                                    track.uri);
                            serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the connected cache service; without it the item is still consumed
            // but nothing happens.
            case 13: {
                // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }
            // Both groups just play the row.
            case 14:
            case 15: {
                playTrack(position);

                Audio71316.getEventKey();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the row is the current track of the list the service is
            // playing; otherwise the item is consumed with no effect.
            case 16: {
                // pause
                if (audioService != null && playlist != null &&
                        (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position))) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                break;
            }
            case 17: {
                // stop
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                break;
            }
            // Start over rewinds the live track with seekTo(0) and resets its stored progress; for
            // any other row only the stored progress is reset, which needs the cache service. The
            // rows are redrawn if either happened.
            case 18: {
                // start over
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(
                                    playlist.getUri(position),
                                    0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        // set progress of non-active track
                        audioCacheService.setProgress2(
                                playlist.getUri(position),
                                0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter
                                = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy directly, or by a DELETE intent when the cache service is
            // not connected.
            case 19: {
                // delete cached file
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(track.uri);
                        } else {
                            Intent serviceIntent = new Intent(
                                    "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
                                    track.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Inflates the controls stub, wires listeners and the RecyclerView, restores dialog and
     * refresh state, reads auto-play extras, then obtains a playlist: an expandable one is
     * requested from the manager unless a load or expand is already running, a fixed one is built
     * from resource arrays at once. It ends with volume stream, ad, rotation and toolbar colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio71316_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated view with its layout's own id instead of an override.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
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

        ImageButton prevButton;
        prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton;
        nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton;
        shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton;
        repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // trackInfoPending is true when the info dialog was open or a fetch was under way before
        // recreation; it forces a fresh playlist load below.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVE_SHOWING_TRACK_INFO);
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(SAVE_LAST_BAD_HTML);
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(SAVE_GETTING_TRACK_INFO);
            if (gettingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(SAVE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(SAVE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(SAVE_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(SAVE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Auto-play applies only to a fresh launch, so recreation does not start the track
            // again.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autostart needs both a fresh launch and a launch that did not come from the
        // notification.
        this.autoStartPending =
                (savedInstanceState == null && !fromNotification);

        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so no request is made here; only the flags are set, and the spinner shows if
        // it is expanding.
        if (!Audio71316_PlaylistManager.isLoadingOrExpanding(this)) {
            boolean expandable = Playlist.isExpandable(this, R.array.Audio71316_track_types, R.array.Audio71316_track_files);
            this.playlistExpandable = expandable;
            if (expandable) {
                this.refreshNeeded = true;

                // Accept a playlist up to a day old, unless track info
                // was being shown or fetched.
                long maxAgeMilliseconds = 86400000L;
                if (this.showingTrackInfo || trackInfoPending) {
                    maxAgeMilliseconds = 0L;
                }

                loadPlaylist(maxAgeMilliseconds);
            } else {
                // A fixed playlist is built synchronously and shown; refreshPlaylistView can only
                // autostart it if the service is already connected, else onServiceConnected does.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = Audio71316.PLAYLIST_KEY;
                expander = expander.fromResources(this,
                        R.array.Audio71316_track_files,
                        R.array.Audio71316_track_titles,
                        R.array.Audio71316_track_descriptions,
                        R.array.Audio71316_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio71316_track_types, R.array.Audio71316_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            // If the saved playlist needs to be reloaded, show the
            // refresh progress.
            if (Audio71316_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout appBanner;
        appBanner = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, appBanner);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        applyToolbarColors(-1);
    }

    /**
     * Creates the two managed dialogs; their contents are filled each time they are shown in
     * onPrepareDialog. Closing the info dialog by OK or cancel clears showingTrackInfo so it is
     * not reshown after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(Audio71316.this)
                        .inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder;
                builder = new android.support.v7.app.AlertDialog.Builder(Audio71316.this);
                builder = builder.setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
                        });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(Audio71316.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the running task, clears the fetch fields and
                // removes the dialog so it is rebuilt next time; with no task running it does
                // nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
        }
        return dialog;
    }

    /**
     * Pins the share item to the action bar with its icon when shareActionVisible, or removes it.
     * The refresh item is kept only when refreshNeeded, and a pending spinner is applied now that
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem shareItem = null;
        if (shareActionVisible) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    // add the icon
                    int iconResId = R.drawable.ic_share_black_24dp;
                    shareItem.setIcon(iconResId);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout appBanner;
        appBanner = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, appBanner);
    }

    /**
     * Cancels any metadata fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Share text prefers the service's now-playing text plus the remote URI; with no service track
     * it is built from our current item; with neither, it is a generic line naming the app.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                flag = true;
                break;
            case R.id.share:
                String title = "";
                if (audioService != null && audioService.hasTrack()) {

                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        title = buildListeningText(playlist.getCurrentItem());
                    }
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent intent;
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);

                flag = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                Audio71316.getEventKey();
                getActivityTitleForAnalytics();

                flag = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    flag = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    flag = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    flag = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                flag = false;       // false to force pass-through
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                flag = false;       // false to force pass-through
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(serviceIntent);
                }
                flag = true;
                break;
        }

        // Items that set flag return true; the shuffle items leave it false so the superclass also
        // handles them.
        return flag || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on every pause, and configChanging is reset.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.configChanging = false;
    }

    /**
     * For the info dialog it fills the title, or a no-title string, and shows artist, album, year,
     * stream statistics and description each with heading and divider only when non-empty, hiding
     * all three views otherwise. For the spinner it starts the metadata fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {

                    View headerView;
                    TextView tv;
                    // title
                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String title;
                        title = trackInfoTitle;
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        tv.setText(title);
                    }

                    // artist
                    headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // album
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // year
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // shoutcast
                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // description
                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog is laid out and the
                                // description has its height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Starts one task for the item. A stream's result goes to showTrackInfo through
                // Audio71316MetadataListener, an asset's or file's to the dialog through
                // Audio71316TrackInfoLoadedCallback.
                final AudioItem item = this.gettingTrackInfoItem;
                if (item != null) {
                    TrackInfoCallback listener = new Audio71316TrackInfoLoadedCallback(this, item);

                    if (item.type.isLiveStream()) {

                        // Don't retry a location that failed last time.
                        if (isDifferentFromLastBad(item.uri)) {
                            this.gettingTrackInfoItem = item;

                            StreamInfoTask streamTask = new StreamInfoTask(new Audio71316MetadataListener(this, item));
                            metadataTask = streamTask;
                            streamTask.execute(item.uri);      //only one item at a time
                        } else {
                            // A location that failed before goes straight to an empty result, so
                            // only title and description are shown.
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        this.gettingTrackInfoItem = item;

                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            this.metadataTask = assetTask;
                            // The asset path is the playlist folder plus a slash plus the URI when
                            // a folder is set, else the URI alone; example folder "f" and URI
                            // "a.mp3" open "f/a.mp3".
                            AssetFileDescriptor afd = null;
                            try {
                                String prefix = "";
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    prefix = folder + "/";
                                }
                                String path = item.uri;
                                afd = getAssets().openFd(prefix + path);
                                assetTask.execute(afd);
                            } catch (IOException iox) {
                                iox.printStackTrace();
                                this.metadataTask = null;
                                this.gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(item, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            FileMetadataTask fileTask;
                            fileTask = new FileMetadataTask(listener);
                            metadataTask = fileTask;
                            fileTask.execute(item.uri);      // only one at a time
                        }
                    }
                } else if (handler != null) {
                    // With no item to fetch, the spinner is removed in a posted step that runs
                    // after this prepare call returns.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries matching the stored shuffle and repeat
     * modes; an unknown repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the menu groups 1 to 3; a grant starts the service with the mapped sound
     * type, a denial or empty result does nothing, and the pending request is cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If the permission request was cancelled, the result
                // arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSoundService(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSoundService(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSoundService(this.pendingTrackIndex, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning to a stopped screen with an expandable playlist re-syncs it: EXPANDED status
     * expands again from resources, SAVED reloads the file accepting a copy up to a day old, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio71316_PlaylistManager.readSavedStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
     * Marks a configuration change so state can tell it apart from a real stop; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves each value onCreate reads back; the scroll offset is taken from the live view only
     * while the info dialog is showing, else the last stored offset is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable(SAVE_GETTING_TRACK_INFO, gettingTrackInfoItem);
        }
        savedInstanceState.putString(SAVE_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SAVE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(SAVE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(SAVE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(SAVE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(SAVE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(SAVE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(SAVE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(SAVE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(SAVE_START_PROGRESS_WHEN_ACTION_READY, progressPending);
        savedInstanceState.putBoolean(SAVE_NEED_REFRESH_ACTION, refreshNeeded);
        savedInstanceState.putBoolean(SAVE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(SAVE_STATUS_TEXT, statusText);
    }

    /**
     * Binds to AudioService with a START action unless already bound or binding, registers the
     * three local receivers if absent, then syncs the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!playerBound && !bindRequested) {
            bindRequested = true;

            Intent intent;
            intent = new Intent(
                    "com.pridetia.quranaudiolengkap30juz.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // One filter covers state, now-playing text, position, track change and error
            // broadcasts; AudioServiceReceiver ignores them all unless our list is the one
            // playing.
            IntentFilter audioFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager
                        .registerReceiver(this.audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.localBroadcastManager
                        .registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter;
            playlistFilter = new IntentFilter(
                    "com.pridetia.quranaudiolengkap30juz.Audio71316.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.pridetia.quranaudiolengkap30juz.Audio71316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.pridetia.quranaudiolengkap30juz.Audio71316.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.pridetia.quranaudiolengkap30juz.Audio71316.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                    "com.pridetia.quranaudiolengkap30juz.Audio71316.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager
                        .registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync task, unbinds, unregisters receivers, drops cached views and collapses the
     * refresh spinner; audioService itself is kept until onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (this.playlistExpandable) {
            if (!Audio71316_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // unbind from the AudioService object
        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // A null title view is the cue for updateControls to refresh the title from the service
        // when the screen returns.
        this.trackTitleView = null;

        this.seekBar = null;

        hideRefreshAction();
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged; the text colour is always passed
     * on, where -1 again means take it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int paletteSwatchColor, int toolbarTextColor) {
        if (paletteSwatchColor != -1) {
            swatchColor = paletteSwatchColor;
            LinearLayout ll;
            ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
        }
    }

    /**
     * Turns service broadcasts into control updates for this screen only, and redraws the list
     * after every state change so row highlighting follows playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                // Broadcasts about another activity's playlist are not relevant.
                return;
            }

            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {

                String stateName;
                stateName = broadcastIntent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                broadcastIntent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state;
                // valueOf throws if the state extra is missing or not a PlaybackState name.
                state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // While preparing, pause is shown at once and the position zeroed before the
                    // track has started.
                    case Preparing:
                        if (audioService != null) {
                            String s = audioService.getNowPlayingText();
                            setTrackTitle(s);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (Audio71316.this.textBlinker != null) {
                            Audio71316.this.textBlinker.stop();
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // On stop the position is zeroed and the title blanked, unless it already
                    // reads no_track.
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
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter;
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio71316.this.seekBar != null) {
                    int position;
                    position = broadcastIntent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    Audio71316.this.seekBar.setProgress(position);

                    String s;
                    s = TimeFormatter.format(position);
                    setCurrentTimeText(s);
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s;
                s = broadcastIntent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track; while the service is stopped, a non-empty text
                // becomes a blank title unless the title still reads no_track, in which case the
                // new text is shown.
                if (s == null || s.length() == 0) {
                    s = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                s = "";
                            }
                        }
                    }
                }
                setTrackTitle(s);
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                String errorMessage;
                errorMessage = broadcastIntent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();
            if (!"com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles manager replies: LOADED and EXPANDED adopt the manager's current playlist with the
     * stored modes, sync it to the service and redraw; NOT_LOADED starts an expand; an
     * ERROR_EXPANDING status hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();
            if ("com.pridetia.quranaudiolengkap30juz.Audio71316.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                boolean sameList;
                // sameList is decided against the old playlist before it is replaced, and counts
                // as true when the service holds no playlist.
                if (audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist))) {
                    // We don't have a service or it has a list that's
                    // different from ours.
                    sameList = false;
                } else {
                    sameList = true;
                }

                // Modes come from preferences, falling back to the old list, and are put on the
                // new list so the user's shuffle and repeat survive a reload.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist list;
                list = Audio71316_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is saved straight back, while the expanded branch below does
                    // not save.
                    savePlaylist();

                    // When the service was already on our list, it is pointed at the new object.
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (textBlinker != null) {
                                textBlinker.stop();
                            }
                        }
                    }
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {

                expandPlaylist();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71316.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                boolean sameList;
                if (audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist))) {
                    // We don't have a service or it has a list that's
                    // different from ours.
                    sameList = false;
                } else {
                    sameList = true;
                }

                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist list;
                list = Audio71316_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when no playlist came back.
                hideRefreshAction();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71316.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // nothing to do
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71316.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status;
                status = broadcastIntent.getStringExtra(
                        "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status extra is not a PlaylistStatus name.
                    PlaylistStatus plStatus = PlaylistStatus.valueOf(status);
                    switch (plStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass over our playlist that reconciles each item's cache record with the files on
     * disk and, when the service is connected, with the player's state, returning whether anything
     * changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, since doInBackground reads the playlist and both services
         * through it.
         */
        Audio71316 activity;

        /**
         * Brings the cache states of the playlist's items in line with the
         * files on disk and the player's state.
         *
         * @return true if any cache state changed.
         */
        @Override
        protected final Object doInBackground(Object... arrayOfObjects) {
            boolean changed = false;

            if (activity.playlist != null &&
                    activity.audioCacheService != null) {
                // With keepOffline false every downloaded record counts as missing. Example: a
                // record marked downloaded whose file is gone is unmarked; a DOWNLOADED state
                // without the flag gets the flag if the file exists, or returns to NONE.
                boolean keepOffline = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {

                    boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem playingItem;
                    if (isPlaying) {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    String key;
                    for (int index = 0; index < count; ++index) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            key = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            if (activity.audioCacheService.contains(key)) {

                                // Make the downloaded state match the file on disk.
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                // The downloaded flag and the DOWNLOADED state are checked
                                // separately, so a stale value in either is corrected.
                                if (cacheItem.downloaded) {
                                    if (!(keepOffline && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepOffline && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(key, true);
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when auto-download is on, but
                                // only if downloadable and not a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadSimple(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaying || !isPlayingItem)) {
                                    // not the playing item, so reset it
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Match the playing item's cache state to the player.
                            if (isPlaying && isPlayingItem) {
                                // The playing item's record is set to PLAYING, STREAMING or PAUSED
                                // from the live service state; this runs whether or not the cache
                                // held a record for it.
                                if (activity.audioService.isPlaying()) {
                                    if (!activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the on-disk reconciliation runs; playing states are
                    // left untouched.
                    int count = activity.playlist.size();
                    String key;
                    for (int index = 0; index < count; ++index) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            key = item.uri;
                            if (activity.audioCacheService.contains(key)) {
                                // Make the downloaded state match the file on disk.
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.downloaded) {
                                    if (!(keepOffline && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepOffline && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(key, true);
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cache = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
            // no-op
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed;
            changed = (Boolean) result;

            // A cancelled task or an unchanged cache leaves the list as drawn.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter;
                adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}

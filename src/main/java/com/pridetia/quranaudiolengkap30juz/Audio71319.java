/*
 * Shows an audio playlist in a RecyclerView with play, pause, seek, shuffle and repeat controls,
 * and drives playback through a bound AudioService. On a fresh start it either asks
 * Audio71319_PlaylistManager to load or expand the playlist, or builds a built-in one from
 * resource arrays. Results come back as local broadcasts to PlaylistManagerReceiver, which swaps
 * in the new playlist, syncs it with the service and refreshes the list. Playback broadcasts reach
 * AudioServiceReceiver, which updates the seek bar, title and buttons only while the service is
 * playing this activity's playlist. Binding and receiver registration happen in onStart and are
 * undone in onStop, while shuffle and repeat modes are kept in shared preferences and reapplied to
 * every playlist that arrives. Long-pressing a track offers ringtone, notification and alarm
 * sounds (after permission steps), sharing, a metadata dialog, and download and playback actions.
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

/**
 * The adapter calls back into this activity for both row taps (onItemClick) and row long-presses
 * (onCreateItemContextMenu), and the control buttons share the single onClick handler below, which
 * tells them apart by view id.
 */
public class Audio71319 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean defaultFlag = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached, passing the fixed string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set by onToolbarSwatchReady only when it receives a color other than -1, and then used as
     * the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. refreshPlaybackUi compares it with the no_track string to
     * decide whether the title must be fetched again from the service, and onSaveInstanceState
     * keeps it across recreation.
     */
    private String statusText;

    /**
     * Assigned only in playerConnection.onServiceConnected and cleared in onDestroy; it is null
     * until the first bind completes, so every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * When this is null, the download, download-and-play and delete actions fall back to starting
     * AudioCacheService with an explicit intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop so its onPostExecute cannot redraw the list of a stopped
     * activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated afresh each time dialog 2 is created; setupTrackInfoDialogContents fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, saved in instance state and replayed by
     * setupTrackInfoDialogContents; showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are written by fillTrackInfo and saved in instance state, so after a
     * rotation dialog 2 can be filled again without loading metadata a second time.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata is being loaded while the progress dialog 3 is up. It is saved as a
     * parcelable, and onCreate treats a restored value as an unfinished track info request.
     */
    AudioItem pendingTrack;
    /**
     * Background loader started in onPrepareDialog; it is cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared by hasNewHtml: a live stream whose uri equals this value skips the network stream
     * info request and shows empty metadata. It is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    // State that determines if the playlist can be expanded or loaded
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected and refreshAdapter first sees both a playlist and a service consumes it,
     * so track 0 is auto-played at most once.
     */
    private boolean autoPlayPending;
    /**
     * Set to true by onRetainCustomNonConfigurationInstance and back to false in every onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action of the options menu; null until onCreateOptionsMenu runs or when needRefresh
     * is false, in which case start and stop of the animation only touch pendingRefreshAnimation.
     */
    private MenuItem refreshItem;

    // State that determines if the progress animation should be started once the refresh action exists
    private boolean pendingRefreshAnimation;

    // State that determines if the refresh action is visible
    private boolean needRefresh;

    /**
     * True while the track info dialog is open; the dialog's OK button and its cancel listener
     * clear it. It is saved in instance state so the dialog contents are rebuilt after recreation.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist. It may be replaced by the service's own instance when both match,
     * and by the manager's playlist on every PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
     */
    private Playlist playlist;
    private CacheSession cacheSession;

    /**
     * These views are looked up lazily by the setters below; onStop clears seekBar and
     * trackTitleView, so they are looked up again after the activity returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Resource id of the app name, resolved once in onCreate and used for the fallback share text
     * when a track yields nothing to describe.
     */
    int appId = -1;

    /**
     * Sound type code (1 ringtone, 2 notification, 3 alarm) and track index carried across the
     * asynchronous permission dialog, the system settings screen and the permission result; -1 in
     * either means nothing is pending.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionArg = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is created and reused, so a quick series of shuffle or repeat changes replaces the
     * text instead of queueing several toasts.
     */
    private Toast statusToast = null;

    /**
     * Both colors are overwritten by applyThemeColors; activeColor tints the main controls and
     * inactiveColor tints the shuffle and repeat indicators when their mode is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * playerBound becomes true once the connection is up. playerBindPending stops onStart from
     * issuing a second bindService while one is outstanding. onStop resets both after unbinding.
     */
    private boolean playerBound = false;
    private boolean playerBindPending = false;

    /**
     * Feature switches: the first four decide which entries onCreateItemContextMenu adds and which
     * actions onContextItemSelected performs; shareMenuEnabled decides whether the share action
     * stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on every blinker tick, so the current time text alternates between shown and hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on its main thread; track info work from metadata callbacks is
     * posted here so dialogs are shown on that thread.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh launch only;
     * -1 means none. It takes priority over the autoPlayPending rule that plays track 0.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service in serviceRef; the cast assumes the bound service is
            // an AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            playerBound = true;

            // Sync UI
            refreshPlaybackUi();

            // Restores the blinking time text when the service is paused on this playlist, since a
            // new activity instance starts with the blinker stopped.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // The playlist is still null while the manager is loading or expanding it; the sync is
            // then done later by PlaylistManagerReceiver.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service with a non-empty playlist that does not match ours is left alone, so
                // this screen does not disturb another playlist's playback.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.matches(currentPlaylist)) {
                        // The service instance replaces the local copy, so both sides share one
                        // Playlist object. setShuffleMode relies on this through isEqualTo to
                        // avoid shuffling the same list twice.
                        playlist = currentPlaylist;

                        // Reset and pause for scenarios such as screen rotation and activity restart
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // Sync UI
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it gets ours, with the start
                    // index reset and autostart off so handing it over does not start playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // An explicit track from the launching intent wins over the generic autoplay of
                // track 0. Both flags are cleared so playback starts only once, whether this
                // callback or refreshAdapter gets there first, and as there it never interrupts.
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                // Autoplay is allowed only when the service is stopped, or paused on some other
                // playlist. For example, a service paused on this same playlist, or playing
                // anything, gives false and nothing is started.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Set the playlist modes
            updateShuffleAndRepeatIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference, and the null checks
            // elsewhere do not notice the disconnect.
            playerBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Set service properties
            audioCacheService.load("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio71319_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache session is dropped together with the connection.
            cacheSession = null;
        }
    };

    // Makes the current time blink while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Visibility is set from the flag before the flag is flipped, so successive ticks
                // alternate between visible and invisible.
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
     * Polls the service once a second and reschedules itself only while the service reports
     * isPlaying, so the chain ends by itself on pause or stop; refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();

                    // A position of -1 means the service has no position; the bar is given -1,
                    // which SeekBar clamps to its minimum, and the label shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(getTimeText(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the "listening to" text used for sharing. For example, title "Intro", album "Part 1",
     * no artist and year "2010" give "Intro (Part 1, 2010)"; a remote item also gets its uri after
     * a space. With no title the uri alone is used, and with neither an empty label is still
     * passed through the listening_to format.
     */
    private String describeNowPlaying(AudioItem item) {
        String label = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtistName = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Parentheses appear only when at least one of album, artist or year is present,
                // and the parts are joined with ", " in album, artist, year order.
                if (hasAlbum || hasArtistName || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtistName) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtistName) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isRemote()) {
                    label = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    label = title;
                }
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    label = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, label);
    }

    /**
     * Stores the pending code and index first, because the confirm dialog and
     * onRequestPermissionsResult read them later. If storage write is granted, the sound is
     * applied at once; otherwise a rationale dialog or a direct request follows, with soundType as
     * the request code.
     */
    private void applySoundAfterPermission(int soundType, int itemIndex) {
        pendingPermissionCode = soundType;
        pendingPermissionArg = itemIndex;

        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK requests the permission with the stored code, which
                        // onRequestPermissionsResult maps back to a sound type. Cancel and any
                        // other button clear the pending values so a later result cannot act on a
                        // stale track index.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio71319.this,
                                        new String[]{
                                                "android.permission.WRITE_EXTERNAL_STORAGE"
                                        },
                                        pendingPermissionCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionArg = -1;
                    }
                });
            } else {
                // The request code is the sound type itself (1, 2 or 3), which is how
                // onRequestPermissionsResult knows which sound to set.
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                        },
                        soundType);
            }
        } else {
            // Codes 1, 2 and 3 map to the three RingtoneManager types; any other code sets
            // nothing, but the pending values are still cleared below.
            switch (soundType) {
                case 1:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionCode = -1;
            pendingPermissionArg = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved "Audio71319_playlist.json", passing the
     * maximum age given by the caller. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMilliSecs) {
        Intent intent = new Intent(
                "com.pridetia.quranaudiolengkap30juz.Audio71319.PlaylistManager.action.LOAD",
                null, this, Audio71319_PlaylistManager.class);
        intent.putExtra(
                "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                "Audio71319_playlist.json");
        intent.putExtra(
                "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Writes the trackInfo* fields for dialog 2. Metadata is compared with TrackMetadata.empty()
     * by reference, so only the instance that method returns counts as no metadata. Artist, album
     * and year are always emptied here, so those dialog sections stay hidden.
     */
    void fillTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty stream title is added under the item title after a blank line, for
            // example "Intro", a blank line, then "Live now".
            if (metadata.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero online value selects the online status text, and zero selects offline.
            int statusContent =
                    metadata.online != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline;
            // The stream statistics block is five lines: status, current and unique listeners,
            // peak listeners, maximum listeners, then bitrate.
            trackInfoShoutcast = getString(statusContent) + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                    metadata.currentListeners,
                    metadata.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners,
                    metadata.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate,
                    metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called with the loaded metadata. Clearing metadataTask and pendingTrack first means the
     * progress dialog's cancel listener no longer cancels anything and a save of instance state no
     * longer restarts the load. The dialog work is posted to the handler.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        metadataTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not dismissed, so the next showDialog(3)
                    // creates a fresh one and its cancel listener is attached again.
                    removeDialog(3);

                    fillTrackInfo(item, metadata);

                    // Each new track's description starts at the top, instead of at the previous
                    // dialog's scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps whatever icon is set and only applies the active tint; SEQUENTIAL sets the
     * shuffle icon with the inactive tint. Any other value gets the icon and inactive tint and
     * returns before the shared tint line.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton v = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            int color;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    v.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    v.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and, if there is one, the service's playlist, then
     * updates the indicator, persists the mode and shows the optional toast. Turning shuffle on
     * reorders the lists now; turning it off only stores the mode here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;

            // Only shuffle if the audio service is using a different playlist instance,
            // so the local playlist is not shuffled twice
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !audioServicePlaylist.isEqualTo(playlist))) {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // commit writes synchronously, so the next getShuffleMode call, which reads the preference
        // first, already sees the new mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; only OFF
     * gets the inactive tint. Other values get the inactive tint and return before the shared tint
     * line.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            int color;

            switch (repeatMode) {
                case OFF:
                    v.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    v.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    v.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    v.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode first, then the local playlist. The preference is committed
     * because getRepeatMode reads it before either playlist, so the next press of the repeat
     * button steps on from this mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * One listener serves both buttons and decides by the `which` value; the cancel listener
     * covers back presses and outside taps, which press no button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. The pause button is shown only when the service is
     * playing this activity's playlist, so playback of another playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path the service
     * builds from it exists on disk.
     */
    private boolean hasCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True for any non-null string that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null string counts as new.
     */
    private boolean hasNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    private static String getTimeText(int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }

    /**
     * From Android 6.0 (API 23), writing system settings needs the user to allow it on a system
     * screen. OK opens that screen for this package with request code 50, and onActivityResult
     * continues from the stored pending values.
     */
    private void requestWriteSettingsPermission(final int soundType, final int itemIndex) {
        pendingPermissionCode = soundType;
        pendingPermissionArg = itemIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingPermissionArg = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingPermissionArg = -1;
            }
        });
    }

    /**
     * Hands a new playlist to the service while keeping its current track. If the service list
     * differs in order from the local playlist but does not match the new one, the service is left
     * unchanged. Otherwise the playing item's index is carried over and the playback state copied
     * before the service gets the new list.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.hasSameOrder(playlist)) {
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Determine the current track index served by the audio service playlist
                    int currentTrackIndex = currentPlaylist.getCurrentIndex();
                    // The service list's own index is trusted only if it points at the item the
                    // service is playing. Otherwise the item is looked up in the new list, first
                    // as an item and then by uri. For example, index -1 while playing item X,
                    // which sits at position 5 in the new list, gives 5.
                    if (currentTrackIndex == -1 || !AudioItem.areSame(
                            currentPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        // Locate the currently playing track in the new playlist
                        AudioItem currentPlayingItem = audioService.getCurrentItem();
                        if (currentPlayingItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentPlayingItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(currentPlayingItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }

                    // If there still is a currently playing track index,
                    // restore the state of it in the new playlist
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }

                // Sync playback states
                newPlaylist.playbackState = audioService.getState();
            }

            // Update audio service setting the new playlist
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null text shows nothing; otherwise the single reused toast gets the new text and is
     * shown again.
     */
    private void showToast(String statusText) {
        if (statusText != null && statusText.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(statusText);
                statusToast.show();
            }
        }
    }

    /**
     * A color of -1 means take the primary color of the toolbar theme; if no toolbar theme
     * resolves, activeColor keeps its previous value. The inactive color is derived from the
     * active one and equals it when no theme resolves. Controls and time texts get the active
     * color.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int currentThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (currentThemeRes != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, currentThemeRes));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int currentThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (currentThemeRes != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, currentThemeRes), activeColor);
        }

        ImageView v;

        v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView t;

        t = (TextView) findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(activeColor);
        }

        t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(activeColor);
        }

        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators get the inactive tint here whatever their mode; the next
        // updateShuffleIndicator or updateRepeatIndicator call applies the mode-specific tint.
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        t = (TextView) findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and the device has telephony when a ringtone is wanted. Each
     * failure shows its own toast; otherwise SetRingtoneService gets the item, the playlist folder
     * and the type.
     */
    private void setAsRingtone(int itemIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem downloadItem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    downloadItem = playlist.getItem(itemIndex);
                }
                if (downloadItem != null) {
                    if (downloadItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Ringtones can only be set on devices with telephony
                        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra(
                                    "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM",
                                    downloadItem);
                            intent.putExtra(
                                    "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra(
                                    "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE",
                                    soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Marks the track as current locally, then sends the service a play intent with TRACK_INDEX.
     * Nothing else happens when the adapter lacks the item or the service is not bound yet;
     * onCreate must have set recyclerView, because it is dereferenced here.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem info = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (info != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Reset and pause for scenarios such as screen rotation and activity restart
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            // Starting the service, not only binding it, lets playback continue after this
            // activity unbinds in onStop.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the view makes refreshPlaybackUi treat the title as missing and fetch the
            // now-playing text from the service again.
            trackTitleView = null;
            // When not yet bound, the same play intent is used to bind, and the connection
            // callback refreshes the UI, so this call returns early.
            if (!playerBound) {
                playerBindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to the localized name used in error toasts; any other value
     * throws IllegalArgumentException, so callers pass only the three types.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * statusText is recorded even when the title view cannot be found, so the restore check in
     * refreshPlaybackUi and the saved instance state still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds a seed playlist with the current modes and this class as owner, and hands it to the
     * manager through the static setter before starting EXPAND. The intent carries the ids of the
     * four resource arrays, the JSON file name and a flag to save afterwards. A PLAYLIST_EXPANDED
     * broadcast, or an ERROR with ERROR_EXPANDING status, stops the animation.
     */
    private void enqueuePlaylistExpand() {
        Intent intent = new Intent(
                "com.pridetia.quranaudiolengkap30juz.Audio71319.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio71319_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same id string as the built-in playlist built in onCreate, so both paths produce a
        // playlist with one id.
        expander.id = "Audio71319/playlist_496147_504518_71319";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio71319_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(
                "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio71319_track_files);
        intent.putExtra(
                "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio71319_track_titles);
        intent.putExtra(
                "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio71319_track_descriptions);
        intent.putExtra(
                "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio71319_track_types);
        intent.putExtra(
                "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                "Audio71319_playlist.json");
        intent.putExtra(
                "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and only swaps the playlist in later. It then restores
     * the saved scroll position and runs the pending autoplay, with the same rule as
     * onServiceConnected. The autoplay part needs both a playlist and a bound service; otherwise
     * the flags stay set for onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this,
                            this, playlist, R.layout.audio_list_row_audio71319));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            // An explicit track from the launching intent wins over the autoplay of track 0, and
            // both flags are cleared after one attempt whether or not playback started.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this fixed-name preferences file, separate from the
     * per-activity preferences used for the list scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The stored preference always wins. Since loadRepeatModePref falls back to OFF for a missing
     * key, the playlist, service and OFF fallbacks below run only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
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
     * Same order as getRepeatMode: stored preference first, then the playlist, the service and
     * finally SEQUENTIAL when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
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
     * A missing key reads as OFF. A stored name that is not a RepeatMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }
        return repeatMode;
    }

    /**
     * A missing key reads as SEQUENTIAL; as with repeat mode, an unknown stored name makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }
        return shuffleMode;
    }

    /**
     * Reads the position that saveListState wrote into this activity's own preferences; without
     * one the list scrolls to position 0.
     */
    private void restoreListScroll() {
        SharedPreferences p = getPreferences(MODE_PRIVATE);
        if (p != null) {
            int listIndex = p.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no such row, for example an empty list) stored
     * as 0. When a playlist exists, its playback state name and current index are stored too.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPos == -1) {
                firstPos = 0;
            }

            SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor e = p.edit();
                if (e != null) {
                    e.putInt("listIndex", firstPos);

                    if (playlist != null) {
                        e.putString("playerState", playlist.playbackState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    e.commit();
                }
            }
        }
    }

    /**
     * Used on the Stopped broadcast to zero the bar and the time text without touching the total
     * time.
     */
    private void resetPlaybackDisplay() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The gate used by the broadcast receiver, the buttons and the seek bar: false whenever the
     * service or playlist is missing or the service holds a playlist that does not match ours.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) the settings permission is granted at install time, so no check
     * is needed there.
     */
    private boolean canWriteSettings() {
        boolean write;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            write = Settings.System.canWrite(this);
        } else {
            write = true;
        }

        return write;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only a phone type of NONE gives
     * false, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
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
     * When the refresh item does not exist yet, the request is remembered in
     * pendingRefreshAnimation, and onCreateOptionsMenu starts it once the menu is built; the flag
     * also survives recreation through instance state.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pendingRefreshAnimation = false;
        } else {
            pendingRefreshAnimation = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        pendingRefreshAnimation = false;
    }

    /**
     * Looks the seek bar up again on every call. When the service plays this playlist, it enables
     * the bar, syncs duration, position, times and title, starts the one-second updater if
     * playing, and wires user seeks. Otherwise it disables everything, shows no_track and redraws
     * the list.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum is set before the progress, because SeekBar clamps progress to
                    // its current maximum.
                    seekBar.setMax(audioService.getDuration());

                    // Restore if track title is missing
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String currentTimetext;
                    int currentPosition = audioService.getCurrentPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTimetext = getTimeText(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTimetext = "0:00";
                    }
                    setCurrentTimeText(currentTimetext);

                    int totalTime = audioService.getDuration();
                    // A duration of -1 means unknown, shown as 0:00.
                    setTotalTimeText(totalTime != -1 ? getTimeText(totalTime) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags count. The service is asked to seek only while it is on
                        // this playlist, but the time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(getTimeText(progress));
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
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            // Redraws rows so no row keeps showing a playing state after playback left this
            // playlist.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is handed to the manager through the static setter before the SAVE intent is
     * sent, so it is in place when the service handles the request.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.pridetia.quranaudiolengkap30juz.Audio71319.PlaylistManager.action.SAVE",
                null, this, Audio71319_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                "Audio71319_playlist.json");
        Audio71319_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateShuffleAndRepeatIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Does nothing while the time view is not yet looked up. Otherwise it ends with the text
     * visible, so stopping during a hidden phase cannot leave the time blank.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry encodes the action in its group id and the track position in its item id, which
     * onContextItemSelected decodes. Track info (group 6) needs a non-null item, and the ringtone
     * entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71319_activity_title);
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
        // Class names of possible parent activities come from the activity_000_classes resource
        // array.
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
     * Request code 50 is the write settings screen opened by requestWriteSettingsPermission. The
     * grant is read back through canWriteSettings rather than from resultCode; if granted with
     * values pending, the flow continues to the storage permission step, and otherwise the pending
     * values are dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 &&
                        pendingPermissionArg != -1) {
                    applySoundAfterPermission(
                            pendingPermissionCode, pendingPermissionArg);
                }
            } else {
                pendingPermissionCode = -1;
                pendingPermissionArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the local playlist and its current index (0 without a playlist) to an already
     * bound service; play, pause and stop do nothing while the service is unbound. Shuffle
     * toggles, and repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    // Reset and pause for scenarios such as screen rotation and activity restart
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventAction();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                // Pause button
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }

            } else if (id == R.id.stop) {
                // Stop button
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }

            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service.
                // Otherwise only the local cursor moves, and the list is redrawn so the
                // highlighted row changes without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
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

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track position set in onCreateItemContextMenu, and -1 falls through to
     * the superclass. Group 6 opens the metadata flow, groups 1 to 4 cover sounds and sharing, and
     * groups 11 to 19 drive downloads and playback. Any handled group returns true even when its
     * checks let nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            if (groupId == 6) {
                // Track info
                if (playlist != null) {
                    AudioItem info = playlist.getItem(trackIndex);
                    if (info != null) {
                        // The item is stashed and showDialog(3) is called; onPrepareDialog reads
                        // pendingTrack and starts the matching metadata task.
                        pendingTrack = info;
                        showDialog(3);
                    }
                }
            } else {
                boolean trackEvent = false;

                switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            // Sound types first need the settings write permission and then,
                            // inside applySoundAfterPermission, storage write permission; each
                            // step keeps the type and index in the pending fields.
                            if (canWriteSettings()) {
                                applySoundAfterPermission(1, trackIndex);
                            } else {
                                requestWriteSettingsPermission(1, trackIndex);
                            }
                        }
                        break;

                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                applySoundAfterPermission(2, trackIndex);
                            } else {
                                requestWriteSettingsPermission(2, trackIndex);
                            }
                        }
                        break;

                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                applySoundAfterPermission(3, trackIndex);
                            } else {
                                requestWriteSettingsPermission(3, trackIndex);
                            }
                        }
                        break;

                    case 4: {
                        if (shareEnabled) {
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem selectedItem = playlist.getItem(trackIndex);
                                if (selectedItem != null) {
                                    String text = describeNowPlaying(selectedItem);

                                    // Falls back to naming the app when the description comes out
                                    // empty.
                                    if (text.length() == 0) {
                                        text = getString(R.string.listening_to,
                                                AppInfo.getAppName(this, appId));
                                    }

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this,
                                        R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    }

                    case 11: {
                        // Download and play
                        if (playlist != null) {
                            AudioItem info = playlist.getItem(trackIndex);
                            if (info != null && info.isDownloadable() && !info.type.isLiveStream()) {
                                // The download-and-play path builds a play intent for
                                // AudioService, wraps it in a PendingIntent and gives it to the
                                // cache service, which can fire it once the download is done.
                                int enqueueNotificationId = IdGenerator.next();

                                Playlist currentPlaylist = playlist;
                                String itemTitle = info.title;

                                Intent playIntent = new Intent(
                                        "com.pridetia.quranaudiolengkap30juz.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra(
                                        "com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX",
                                        trackIndex);
                                playIntent.putExtra(
                                        "com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE",
                                        0);

                                if (currentPlaylist != null) {
                                    playIntent.putExtra(
                                            "com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }

                                playIntent.putExtra(
                                        "com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio71319_PlaylistManager.getActionPrefix());

                                if (itemTitle != null && !itemTitle.isEmpty()) {
                                    playIntent.putExtra(
                                            "com.pridetia.quranaudiolengkap30juz.extra.TITLE", itemTitle);
                                }

                                Intent managerLoadIntent = Audio71319_PlaylistManager.buildLoadIntent(this,
                                        "Audio71319_playlist.json");
                                // Request codes from IdGenerator keep the two PendingIntents
                                // distinct; the system treats PendingIntents with the same request
                                // code and matching intents as one.
                                playIntent.putExtra(
                                        "com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(),
                                                managerLoadIntent, 0));

                                PendingIntent autoPlayIntent =
                                        PendingIntent.getService(this,
                                                enqueueNotificationId, playIntent, 0);

                                if (autoPlayIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(info.uri,
                                                false,
                                                true,
                                                autoPlayIntent);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra(
                                                "com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
                                                info.uri);
                                        downloadIntent.putExtra(
                                                "com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY",
                                                true);
                                        downloadIntent.putExtra(
                                                "com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT",
                                                autoPlayIntent);

                                        startService(downloadIntent);
                                    }
                                    trackEvent = true;
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }

                    case 12: {
                        // Download
                        if (playlist != null) {
                            AudioItem info = playlist.getItem(trackIndex);
                            if (info != null && info.isDownloadable() && !info.type.isLiveStream()) {
                                // Without a bound cache service, the download is requested by
                                // intent with AUTOPLAY false; otherwise the service is called
                                // directly.
                                if (audioCacheService == null) {
                                    Intent intent = new Intent(
                                            "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
                                            info.uri);
                                    intent.putExtra(
                                            "com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    audioCacheService.downloadSimple(info.uri);
                                }
                            }
                        }
                        break;
                    }

                    case 13: {
                        // Cancel download
                        if (playlist != null &&
                                audioCacheService != null) {
                            AudioItem info = playlist.getItem(trackIndex);
                            if (info != null) {
                                audioCacheService.cancelDownload(info.uri);
                            }
                        }
                        break;
                    }

                    case 14:
                    case 15:
                        // Play
                        playTrackAt(trackIndex);
                        trackEvent = true;
                        break;

                    case 16: {
                        // Resume
                        if (audioService != null && playlist != null
                                && playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            startService(new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass()));
                        }
                        break;
                    }

                    case 17: {
                        // Stop
                        if (audioService != null && playlist != null
                                && playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            startService(new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass()));
                        }
                        break;
                    }

                    case 18: {
                        // Start over
                        if (audioService != null && playlist != null) {
                            boolean refresh = false;
                            // For the track the service is on, playback is rewound to 0 before its
                            // stored position is reset.
                            if (playlist.matches(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(trackIndex)) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);

                                if (audioCacheService != null) {
                                    // The stored progress for this track's uri is reset to 0 in
                                    // the cache service, and the list is redrawn to show it.
                                    audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                                }
                                refresh = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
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
                    }

                    case 19: {
                        // Delete
                        if (playlist != null) {
                            AudioItem info = playlist.getItem(trackIndex);
                            if (info != null) {
                                // Without a bound cache service the delete is requested by intent;
                                // otherwise the service deletes directly.
                                if (audioCacheService == null) {
                                    Intent intent = new Intent(
                                            "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
                                            info.uri);
                                    startService(intent);
                                } else {
                                    audioCacheService.delete(info.uri);
                                }
                            }
                        }
                        break;
                    }

                    default:
                        return super.onContextItemSelected(item);
                }

                if (trackEvent) {
                    getEventAction();
                    getActivityTitleForAnalytics();
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The order matters: the controls stub is inflated before the buttons are looked up, the list
     * is set up before any refreshAdapter call, and saved state is restored before the playlist
     * source is chosen. The playlist comes from a manager load, the built-in resource arrays, or a
     * load already in progress whose result arrives by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio71319_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the ids from their own layout, which
            // the findViewById calls below rely on.
            stub.setInflatedId(View.NO_ID);

            // If the stub inflates nothing, it is hidden so it takes no space.
            if (stub.inflate() == null) {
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

        ImageButton v;

        v = (ImageButton) findViewById(R.id.prev);
        if (v != null) {
            v.setOnClickListener(this);
        }

        v = (ImageButton) findViewById(R.id.next);
        if (v != null) {
            v.setOnClickListener(this);
        }

        v = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setOnClickListener(this);
        }

        v = (ImageButton) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView must exist in the layout; it is dereferenced without a null check here and
        // in several methods.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppInfo.getAppNameResId(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending track means a metadata load was interrupted, which also counts as
            // restoring the track info dialog.
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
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

            pendingRefreshAnimation = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // The intent's autoplay track is read only on a fresh launch, so a rotation does not
            // replay it.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Opening from a notification returns to the existing playback, so the generic autoplay of
        // track 0 is skipped.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // While the manager is already loading or expanding, no new request is sent; the playlist
        // arrives through the broadcast receiver registered in onStart.
        if (!Audio71319_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio71319_track_types,
                    R.array.Audio71319_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // 86400000 ms is 24 hours; while a track info dialog is open or being restored, 0
                // is passed instead.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Set the built-in playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio71319/playlist_496147_504518_71319";

                expander = expander.fromResources(this,
                        R.array.Audio71319_track_files,
                        R.array.Audio71319_track_titles,
                        R.array.Audio71319_track_descriptions,
                        R.array.Audio71319_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshAdapter();
            }
        } else {
            // After a recreation these two flags were restored from the bundle, so they are only
            // computed on a fresh launch.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio71319_track_types,
                        R.array.Audio71319_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio71319_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation time.
        Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        // -1 asks applyThemeColors to take the color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: onCreateDialog runs once per id until removeDialog, while onPrepareDialog
     * runs on every show. Dialog 2 shows track info, and dialog 3 is the progress dialog shown
     * while metadata loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;

        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Audio71319.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio71319.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog d = new ProgressDialog(this);
                result = d;
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the load and removes the dialog, so
                        // the next request creates it again with its listener.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * The refresh item exists only when needRefresh is set; an animation requested before the menu
     * existed is started here, now that the item is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Show a "refresh" button
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (pendingRefreshAnimation) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Pending metadata work is cancelled and the service reference cleared so late callbacks find
     * no service. Unbinding is left to onStop.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;

        audioService = null;
        stopBlinking();
        super.onDestroy();
    }

    /**
     * Refresh saves the list position and starts an expansion. The repeat items work only with a
     * playlist. The shuffle items return false, so the item is also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.refresh:
                saveListState();
                enqueuePlaylistExpand();
                getEventAction();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                    break;
                }
                result = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                    break;
                }
                result = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                    break;
                }
                result = false;
                break;

            case R.id.share: {
                String shareText = "";

                // Share prefers the service's now-playing text, adding the uri for a remote item;
                // without a service track it describes the local current item, and the app name is
                // the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String itemTitle = audioService.getNowPlayingText();
                    if (itemTitle != null && itemTitle.length() > 0 &&
                            !itemTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, itemTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeNowPlaying(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                result = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                result = true;
                break;

            default:
                result = false;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved every time the activity leaves the foreground, so
        // refreshAdapter can scroll back to it.
        saveListState();

        retainingInstance = false;
    }

    /**
     * Runs only while the dialog is flagged as showing. Each section (artist, album, year, stream
     * statistics, description) shows its heading, divider and text only when its field is
     * non-empty; a missing title shows track_has_no_title.
     */
    private void setupTrackInfoDialogContents() {
        if (showingTrackInfo && trackInfoView != null) {
            TextView t;

            t = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (t != null) {
                t.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View headerText;
            View headerLine;

            headerText = trackInfoView.findViewById(R.id.artist_heading);
            headerLine = trackInfoView.findViewById(R.id.artist_line);
            t = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (headerText != null) {
                    headerText.setVisibility(View.VISIBLE);
                }
                if (headerLine != null) {
                    headerLine.setVisibility(View.VISIBLE);
                }
                if (t != null) {
                    t.setText(trackInfoArtist);
                    t.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerText != null) {
                    headerText.setVisibility(View.GONE);
                }
                if (headerLine != null) {
                    headerLine.setVisibility(View.GONE);
                }
                if (t != null) {
                    t.setVisibility(View.GONE);
                }
            }

            headerText = trackInfoView.findViewById(R.id.album_heading);
            headerLine = trackInfoView.findViewById(R.id.album_line);
            t = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (headerText != null) {
                    headerText.setVisibility(View.VISIBLE);
                }
                if (headerLine != null) {
                    headerLine.setVisibility(View.VISIBLE);
                }
                if (t != null) {
                    t.setText(trackInfoAlbum);
                    t.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerText != null) {
                    headerText.setVisibility(View.GONE);
                }
                if (headerLine != null) {
                    headerLine.setVisibility(View.GONE);
                }
                if (t != null) {
                    t.setVisibility(View.GONE);
                }
            }

            headerText = trackInfoView.findViewById(R.id.year_heading);
            headerLine = trackInfoView.findViewById(R.id.year_line);
            t = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (headerText != null) {
                    headerText.setVisibility(View.VISIBLE);
                }
                if (headerLine != null) {
                    headerLine.setVisibility(View.VISIBLE);
                }
                if (t != null) {
                    t.setText(trackInfoYear);
                    t.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerText != null) {
                    headerText.setVisibility(View.GONE);
                }
                if (headerLine != null) {
                    headerLine.setVisibility(View.GONE);
                }
                if (t != null) {
                    t.setVisibility(View.GONE);
                }
            }

            headerText = trackInfoView.findViewById(R.id.shoutcast_heading);
            headerLine = trackInfoView.findViewById(R.id.shoutcast_line);
            t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (headerText != null) {
                    headerText.setVisibility(View.VISIBLE);
                }
                if (headerLine != null) {
                    headerLine.setVisibility(View.VISIBLE);
                }
                if (t != null) {
                    t.setText(trackInfoShoutcast);
                    t.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerText != null) {
                    headerText.setVisibility(View.GONE);
                }
                if (headerLine != null) {
                    headerLine.setVisibility(View.GONE);
                }
                if (t != null) {
                    t.setVisibility(View.GONE);
                }
            }

            headerText = trackInfoView.findViewById(R.id.description_heading);
            headerLine = trackInfoView.findViewById(R.id.description_line);
            t = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (headerText != null) {
                    headerText.setVisibility(View.VISIBLE);
                }
                if (headerLine != null) {
                    headerLine.setVisibility(View.VISIBLE);
                }
                if (t != null) {
                    t.setText(trackInfoDescription);
                    t.setVisibility(View.VISIBLE);

                    // Restore the scroll position of the track info
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new text is laid out; before
                        // layout the content has no height to scroll into.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headerText != null) {
                    headerText.setVisibility(View.GONE);
                }
                if (headerLine != null) {
                    headerLine.setVisibility(View.GONE);
                }
                if (t != null) {
                    t.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * For dialog 3 this starts the loader that fits the item. A live stream gets a stream info
     * task unless its uri equals lastBadHtml, in which case empty metadata is shown at once.
     * Assets and other files get their own tasks, and with no pending item the dialog is removed.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2) {
            setupTrackInfoDialogContents();
        } else if (dialogId == 3) {
            final AudioItem info = pendingTrack;
            if (info != null) {
                if (info.type.isLiveStream()) {
                    if (hasNewHtml(info.uri)) {
                        pendingTrack = info;
                        StreamInfoTask task = new StreamInfoTask(new Audio71319MetadataListener(this, info));
                        metadataTask = task;
                        task.execute(new String[]{info.uri});
                        return;
                    }
                    showTrackInfo(info, TrackMetadata.empty());
                    return;
                }

                pendingTrack = info;
                TrackInfoCallback listener = new Audio71319TrackInfoLoadedCallback(this, info);

                if (info.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    metadataTask = task;
                    try {
                        String path = info.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path joins the playlist folder and the uri: folder "audio" and
                        // uri "a.mp3" give "audio/a.mp3", and a null or empty folder leaves
                        // "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(info, TrackMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                FileMetadataTask task = new FileMetadataTask(listener);
                metadataTask = task;
                task.execute(new String[]{info.uri});
                return;
            }

            // The removal is posted so it runs after showDialog has finished with this dialog.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem m;

        m = menu.findItem(R.id.shuffle_mode);
        if (m != null) {
            SubMenu subMenu = m.getSubMenu();
            if (subMenu != null) {
                int resourceId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem subMenuItem = subMenu.findItem(resourceId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        m = menu.findItem(R.id.repeat_mode);
        if (m != null) {
            SubMenu subMenu = m.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resourceId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        resourceId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resourceId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem subMenuItem = subMenu.findItem(resourceId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type code sent by applySoundAfterPermission. A grant sets
        // the sound for the stored track index, and the pending values are cleared in every case,
        // including a denial.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionCode = -1;
        pendingPermissionArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return: an EXPANDED status triggers a new
        // expansion, and SAVED reloads the file with the same 86400000 ms (24 h) value as a fresh
        // launch.
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio71319_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                enqueuePlaylistExpand();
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
     * The keys mirror the reads in onCreate. The scroll offset is stored only while the dialog is
     * open; otherwise the key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", pendingRefreshAnimation);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds with the START action and no startService, so binding alone does not play anything.
     * The three receivers are registered only when null, and onStop unregisters and nulls them, so
     * each start pairs with one stop. The UI refresh at the end shows the no-track state until the
     * connection callback refreshes again.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!playerBound && !playerBindPending) {
            playerBindPending = true;

            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter playFilter =
                    new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            playFilter.addAction(
                    "com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playFilter.addAction(
                    "com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            playFilter.addAction(
                    "com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            playFilter.addAction(
                    "com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");

            // The category is added to each filter, so only broadcasts whose categories it covers
            // are received.
            playFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, playFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");

            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.pridetia.quranaudiolengkap30juz.Audio71319.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.pridetia.quranaudiolengkap30juz.Audio71319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.pridetia.quranaudiolengkap30juz.Audio71319.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.pridetia.quranaudiolengkap30juz.Audio71319.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.pridetia.quranaudiolengkap30juz.Audio71319.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager already did
        if (playlistExpandable && !Audio71319_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding only when bound; the flags are reset so the next onStart binds again.
        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            playerBindPending = false;
        }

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

        // Cleared so the next start looks the views up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A primary color of -1 leaves the controls background unchanged, but the title color is
     * always passed on to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts registered in onStart.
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
     * LOADED and EXPANDED swap in the manager's playlist with the stored modes, sync it with the
     * service and refresh the list. NOT_LOADED falls back to expanding from resources, and an
     * ERROR with ERROR_EXPANDING status stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pridetia.quranaudiolengkap30juz.Audio71319.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean playingThisPlayList = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    // Decided before the swap, against the old local playlist: true when the
                    // service has no playlist or its playlist matches ours. Since it can only be
                    // true inside the null check, audioService is non-null where it is used below.
                    playingThisPlayList = (currentPlaylist == null ||
                            currentPlaylist.matches(playlist));
                }

                // The modes are read before the swap, because their getters fall back to the
                // current playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio71319_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Restore modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleAndRepeatIndicators();
                    // A loaded playlist is saved again right away; the expansion path passes
                    // SAVE_AFTER_EXPANDING instead.
                    savePlaylist();

                    if (playingThisPlayList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.pridetia.quranaudiolengkap30juz.Audio71319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                enqueuePlaylistExpand();
                return;
            }
            if ("com.pridetia.quranaudiolengkap30juz.Audio71319.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playingThisPlayList = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    playingThisPlayList = (currentPlaylist == null ||
                            currentPlaylist.matches(playlist));
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio71319_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Restore modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleAndRepeatIndicators();

                    if (playingThisPlayList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
                return;
            }
            // Only an ERROR broadcast reaches this branch; PLAYLIST_SAVED ends here without any
            // change. A status name that is not a PlaylistStatus constant makes valueOf throw.
            if (!"com.pridetia.quranaudiolengkap30juz.Audio71319.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.pridetia.quranaudiolengkap30juz.Audio71319.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra(
                        "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus playListStatus = PlaylistStatus.valueOf(status);
                    switch (playListStatus) {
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
     * Every action is ignored unless the service is playing this activity's playlist. State
     * changes update buttons, title and blinking; position and now-playing text update their
     * views, and an error message replaces the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                // Ignore broadcasts from another playlist
                return;
            }

            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing already counts as playing for the buttons, so the pause button
                        // appears before audio starts.
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetPlaybackDisplay();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // On stop the title is cleared, unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing needs the full refresh to pick up the new duration and start the
                        // one-second updater.
                        refreshPlaybackUi();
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

                // Every state change redraws the rows so their playing or paused marks follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(getTimeText(seekPosition));
                }
                return;
            }

            if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra(
                        "com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // A non-empty text arriving while the service is stopped becomes empty,
                    // matching the title cleared by the Stopped case; a missing or empty text
                    // shows no_track.
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }

            // Only the ERROR action reaches this branch; TRACK_CHANGED and other actions end here
            // without change.
            if (!"com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground reads this activity's playlist
         * and services from the worker thread.
         */
        Audio71319 activity;

        /**
         * With a service, each cached item has its downloaded flag checked against its file.
         * Queued downloads are restarted when auto-download is on, and playing or streaming marks
         * move to STOPPED on non-current items. The current item then gets the player's state.
         * Without a service only the file check runs. The result says whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another playlist, the empty item is used, so no row
                    // counts as current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // For example, an item flagged downloaded whose file is gone,
                                    // or with the cache disabled, is set to not downloaded; a
                                    // DOWNLOADED state without the flag is confirmed or reset to
                                    // NONE depending on the file.
                                    if (!(storageAvailable && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadSimple(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState playerState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playerState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playerState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current item whose player is neither playing nor paused,
                                    // for example stopped, keeps its cache state unchanged.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playerState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, playerState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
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
         * The list is redrawn only when the task was not cancelled and doInBackground reported a
         * change; the boxed Boolean it returned is unboxed here.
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

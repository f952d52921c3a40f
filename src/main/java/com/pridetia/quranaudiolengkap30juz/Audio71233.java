/*
 * Runs the audio player screen: it shows a track list and drives playback through a bound
 * AudioService. onCreate wires the controls, then either builds the playlist straight from
 * resource arrays or asks Audio71233_PlaylistManager to load or expand it; the answer arrives
 * later as a local broadcast. onStart binds the player service and registers three local broadcast
 * receivers, and onStop unbinds and unregisters them. State, position and title broadcasts from
 * the service keep the seek bar, time labels, title and play/pause buttons current. A track's
 * context menu can set it as ringtone, notification or alarm sound after permission steps, share
 * it, show its metadata in a dialog, or download, cancel, reset or delete its cached copy.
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

/**
 * The activity is its own listener for the transport buttons and for the adapter's item-click and
 * context-menu callbacks, so `this` is passed wherever one of those listeners is needed.
 */
public class Audio71233 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * -1 means the label resource has not been looked up yet; onCreate fills it once through
     * AppInfo.getAppNameResId. The share actions use it for their fallback text when a track gives
     * no description.
     */
    int appLabelResId = -1;
    /**
     * The activity's own playlist. It is null until onCreate builds it or a manager broadcast
     * delivers it. It may be swapped for the service's instance when the two match, so that both
     * then share one object, including its current index.
     */
    private Playlist playlist;
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayout;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Holds the pending sound request across the storage-permission dialog and the write-settings
     * screen. The type uses the codes 1, 2 and 3 (ringtone, notification, alarm), not
     * RingtoneManager types, and the index is the track position. -1 means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the visible
     * one instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * This initial value holds only until applyThemeColors resolves a theme color. Active controls
     * (play, pause, prev, next, title, times) and the indicators in their on state are tinted with
     * it.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop.
     * audioService itself is not cleared on disconnect, so a non-null audioService does not imply
     * a live binding.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested, so that onStart does not issue a second bind while the
     * first connection is still on its way. Cleared again in onStop.
     */
    private boolean serviceStarted = false;
    /**
     * These flags gate the ringtone, notification, alarm and share entries of the track context
     * menu and their handlers. shareVisible decides whether the options menu keeps its share item.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * The visibility the blink runnable applies on its next tick. It is flipped after every tick.
     */
    private boolean blinkVisible = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop, so a cache sync never outlives the visible screen.
     */
    private Audio71233.CacheSyncTask cacheTask;
    /**
     * Set by cacheConnection. cacheService stays null while unbound, and several context menu
     * actions fall back to sending intents to AudioCacheService in that case.
     */
    private boolean cacheBound;
    private CacheSession cacheServiceHandle;
    private AudioCacheService cacheService;
    /**
     * Created with the activity, so posted runnables run on the main thread. Dialog changes
     * requested by metadata callbacks go through it.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation when onCreate ran, or -1 if no display was available.
     */
    private int initialRotation = -1;
    /**
     * The track index from the "AutoPlayTrack" intent extra on a fresh start, or -1. It is
     * consumed once, by onServiceConnected or refreshTrackList, whichever first finds both a
     * playlist and the service.
     */
    private int autoPlayTrack = -1;
    private View trackInfoView;
    /**
     * True while the track info dialog is open. It is saved with the instance state and cleared by
     * the dialog's OK button or by cancel.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's scroll view. It is captured in onSaveInstanceState and
     * reapplied after the description is shown again.
     */
    int trackInfoScrollY;
    /**
     * The texts shown in the info dialog. populateTrackInfo fills them, and they are saved and
     * restored across recreation. An empty or null value hides that section.
     */
    String trackInfoTitle,
           trackInfoAlbum,
           trackInfoArtist,
           trackInfoYear,
           trackInfoShoutcast,
           trackInfoDescription;
    /**
     * The item whose metadata is being fetched while the progress dialog is up. It is saved as a
     * parcelable so a recreated activity shows the progress dialog again and onPrepareDialog
     * restarts the fetch.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo once results arrive.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with a live stream's URI before its metadata is fetched: when equal, no fetch runs
     * and an empty metadata dialog is shown. It is saved and restored under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The last title text set, whether or not the title view existed. refreshPlaybackUi and the
     * stop handling compare it with the "no track" string to decide whether to overwrite it.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * True only for a fresh start that did not come from a notification. It starts track 0 once
     * the playlist and the service are both ready, and is then cleared.
     */
    private boolean shouldAutoPlay;
    /**
     * Set when the activity is being kept across a configuration change and cleared in onPause.
     */
    private boolean returningFromStop;
    /**
     * Records a refresh spinner request made before the refresh menu item existed.
     * onCreateOptionsMenu starts the spinner when it sees the flag.
     */
    private boolean progressPending;
    /**
     * Decides whether the options menu keeps its refresh item. It is true only for expandable
     * playlists.
     */
    private boolean needsRefresh;
    /**
     * True when the resource arrays describe a playlist that has to be expanded by the playlist
     * manager instead of being built directly. Loading on start and restart, and saving on stop,
     * happen only in that case.
     */
    private boolean playlistExpandable;
    /**
     * The refresh item, whose action view is expanded to show a spinner and collapsed to hide it.
     * It is null when the item was removed or the menu does not exist yet.
     */
    private MenuItem refreshMenuItem;

    /**
     * The id given to every playlist this screen builds.
     */
    private static final String CachePlaylistId = "Audio71233/playlist_496147_504518_71233";
    /**
     * The file the playlist manager loads from and saves to for this screen.
     */
    private static final String PlaylistFilename = "Audio71233_playlist.json";
    /**
     * On cache connection the cache service loads this file first, and then mergeAndDelete is
     * called with the legacy name.
     */
    private static final String CacheFilename = "audio_cache.dat";
    private static final String LegacyCacheFilename = "Audio71233_cache.dat";
    /**
     * Request code for the system write-settings screen. onActivityResult picks up the pending
     * sound request with it.
     */
    private static final int ChooseRingtoneRequestCode = 50;
    /**
     * These three values serve as permission request codes, as the pending ringtone type codes and
     * as the context menu group ids. setSoundWithPermission and onRequestPermissionsResult map
     * them to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int RingtonePermissionRequestCode = 1;
    private static final int NotificationPermissionRequestCode = 2;
    private static final int AlarmPermissionRequestCode = 3;
    /**
     * Managed dialog ids passed to showDialog and removeDialog: one for the track info dialog, one
     * for the indeterminate progress shown while metadata loads.
     */
    private static final int TrackInfoDialogId = 2;
    private static final int GettingTrackInfoDialogId = 3;
    private static boolean sEnabled = true;
    /**
     * Shared by all instances. isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    /**
     * Called when the player service binds. It stores the service, refreshes the UI, reconciles
     * the activity's playlist with the service's, and then performs any pending auto play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder hands the service over through serviceRef. Its get() result is stored
            // unchanged, and the checks that follow allow for it being null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before any playlist swap, using whatever playlist the service
            // holds right now.
            refreshPlaybackUi();
            // Resumes the blinking time label when the service is paused on this screen's
            // playlist, so the paused look comes back right after rebinding.
            if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if(blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // If the service already holds a non-empty playlist that matches ours, the activity
            // adopts the service's instance so both share one object. If the service has none or
            // an empty one, ours is handed over. A non-matching service playlist is left alone.
            // startIndex 0 and setAutoStart(false) stop the service from starting playback by
            // itself.
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    // matches compares the two playlists. Only when it holds does the adapter
                    // switch to the service's instance; otherwise the list keeps showing the
                    // activity's own.
                    if(playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // && binds tighter than ||, so this reads "stopped, or paused on a different
                // playlist". Example: the service is paused on this same playlist, so canStart is
                // false and coming back to the screen does not restart the paused track.
                boolean canStart = audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                // An explicit track wins over the generic start of track 0. Both requests are
                // consumed even when canStart is false, so each fires at most once.
                if(autoPlayTrack >= 0) {
                    if(canStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                }
                else if(shouldAutoPlay) {
                    if(canStart) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
            // Both indicators show the modes stored in preferences, which getShuffleMode and
            // getRepeatMode read before anything else.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Binding for the download cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The current cache file is loaded first so that the legacy file's entries are handed
            // to mergeAndDelete after it.
            cacheService.load(CacheFilename);
            cacheService.mergeAndDelete(LegacyCacheFilename);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheService keeps its last value here, so code that checks only cacheService for
            // null still reaches it after a disconnect.
            cacheBound = false;
            cacheServiceHandle = null;
        }
    };
    // Toggles the current time text on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until the current time view has been looked up. Starting from
            // blinkVisible false, ticks go hidden, visible, hidden and so on.
            if(currentTimeView != null) {
                if(blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it is playing. It stops rescheduling itself as soon as
     * isPlaying is false, so a pause ends the loop, and refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position. The bar is then given -1, which
                    // ProgressBar clamps into its range, and the label shows "0:00".
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The next poll is posted on the seek bar view, so it runs on the main thread.
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(Audio71233.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share sentence for one track from the listening_to format string. Example: title
     * "A", album "B", artist "C", year "2001" gives "A (B, C, 2001)"; with only the artist it is
     * "A (C)". A remote item also gets " " and its URI appended.
     */
    private String describeTrack(AudioItem item) {
        // Stays empty for a null item, or for one with neither a title nor a URI; the format
        // string is still applied to it.
        String emphasizedText = "";
        if(item != null) {
            String title = item.title;
            // Without a title, the track is described by its URI alone, and album, artist and year
            // are ignored.
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The album comes first when present, then the artist, then the year, each
                // separated by ", ". Only the fields that are present are added.
                if(hasArtist || hasAlbum || hasYear) {
                    String albumArtistYear = title + " (";
                    if(hasAlbum) {
                        albumArtistYear += album;
                        if(hasArtist) {
                            albumArtistYear += ", " + artist;
                        }
                        if(hasYear) {
                            albumArtistYear += ", " + year;
                        }
                    }
                    else if(hasArtist) {
                        albumArtistYear += artist;
                        if(hasYear) {
                            albumArtistYear += ", " + year;
                        }
                    }
                    else if(hasYear) {
                        albumArtistYear += year;
                    }
                    // Closes the parenthesis opened above, so title becomes e.g. "A (B, 2001)".
                    title = albumArtistYear + ")";
                }
                emphasizedText = title;
                // Only remote items carry their URI in the text, so the person receiving the share
                // can open the stream or file.
                if(item.isRemote()) {
                    if(emphasizedText.length() > 0) {
                        emphasizedText += " ";
                    }
                    emphasizedText += item.uri;
                }
            }
            else {
                String streamUri = item.uri;
                if(streamUri != null && streamUri.length() > 0) {
                    emphasizedText = item.uri;
                }
            }
        }
        // The result is always passed through the listening_to format, so it is never empty.
        // Callers that test for length 0 therefore never see an empty string here.
        return this.getString(R.string.listening_to, emphasizedText);
    }

    /**
     * Saves the request first, because the permission and dialog callbacks read it back from the
     * fields. With storage permission missing, the request goes either through a rationale dialog
     * or straight to the system. Otherwise the sound is set at once and the pending state is
     * cleared.
     */
    private void setSoundWithPermission(int ringtoneType, int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;

        // WRITE_EXTERNAL_STORAGE is checked by its string name; the sound file is written to
        // external storage by SetRingtoneService.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Show an explanation to the user asynchronously -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The type code doubles as the request code, so
                                // onRequestPermissionsResult can tell which sound was asked for.
                                int permissionResult = pendingRingtoneType;
                                ActivityCompat.requestPermissions(Audio71233.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionResult);
                                break;
                            // Cancel, and any other button value, drops the request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog with back or an outside touch drops the request as
                        // well.
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // No rationale is due, so the system prompt is shown directly. The answer arrives
                // in onRequestPermissionsResult under the same code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        }
        else {
            // Permission has already been granted
            switch(ringtoneType) {
                // Maps the internal codes 1, 2 and 3 to RingtoneManager types. Any other value
                // does nothing, and the pending state is cleared anyway.
                case RingtonePermissionRequestCode:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NotificationPermissionRequestCode:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case AlarmPermissionRequestCode:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Clearing here means a later permission result cannot fire a second request for the
            // same track.
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis
     * through unchanged. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver, and the latter triggers expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        // The intent targets Audio71233_PlaylistManager explicitly by class, so only that service
        // receives the action.
        Intent loadIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71233.PlaylistManager.action.LOAD", null, this, Audio71233_PlaylistManager.class);
        loadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", PlaylistFilename);
        loadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(loadIntent);
    }

    /**
     * Fills the info dialog fields for one item. Live stream metadata adds a second title line and
     * a status block. Artist, album and year are always emptied here, so those sections stay
     * hidden, and the description comes from the item.
     */
    private void populateTrackInfo(AudioItem item, TrackMetadata trackInfo) {
        String shoutcastInfo = "";
        // TrackMetadata.empty() is compared by reference, so only that shared instance counts as
        // "no metadata".
        if(trackInfo != null && trackInfo != TrackMetadata.empty()) {
            String newLine = System.getProperty("line.separator");

            if(trackInfo.getStreamTitle().length() > 0) {
                // If we received a StreamTitle, combine it with the station's
                // name into the displayed title.
                this.trackInfoTitle = item.title + newLine + newLine + trackInfo.getStreamTitle();
            }
            else {
                this.trackInfoTitle = item.title;
            }

            // Any non-zero online value selects the online status text. The lines that follow add
            // listener counts, peak, maximum and bitrate, one per line.
            shoutcastInfo += this.getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcastInfo += newLine + this.getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners));
            shoutcastInfo += newLine + this.getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners));
            shoutcastInfo += newLine + this.getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners));
            shoutcastInfo += newLine + this.getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
        }
        else {
            this.trackInfoTitle = item.title;
        }

        // Empty when there was no metadata, which hides the status section in onPrepareDialog.
        this.trackInfoShoutcast = shoutcastInfo;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Called by the metadata callbacks once results are ready. Clearing pendingTask and
     * pendingItem first means a save from now on no longer records a fetch in progress.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata trackInfo) {
        this.pendingTask = null;
        this.pendingItem = null;
        if(this.handler != null) {
            // The dialog switch is posted to the handler, so it runs on the main thread whichever
            // thread called this.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(Audio71233.GettingTrackInfoDialogId);
                    populateTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio71233.this.showDialog(Audio71233.TrackInfoDialogId);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Updates the shuffle button for the given mode. SEQUENTIAL and any other value reset the icon
     * and use the inactive tint. SHUFFLE only switches to the active tint and leaves the icon as
     * it is.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        int iconResId, tintColor;
        if(shuffleButton != null) {
            switch(mode) {
                case SEQUENTIAL:
                    iconResId = R.drawable.ic_shuffle_black_24dp;
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(iconResId));
                    tintColor = inactiveColor;
                    break;
                case SHUFFLE:
                    tintColor = activeColor;
                    break;
                default:
                    iconResId = R.drawable.ic_shuffle_black_24dp;
                    tintColor = inactiveColor;
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(iconResId));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's queue, updates the
     * indicator, stores the mode and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String reason) {
        // A null playlist skips this step; the mode is still applied to the service and saved.
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        // When the service holds the same instance as the activity, or a playlist already in the
        // same order, it is not shuffled again. Otherwise its own copy is shuffled.
        Playlist serviceQueue = this.audioService != null ? this.audioService.getPlaylist() : null;
        if(serviceQueue != null) {
            serviceQueue.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !serviceQueue.hasSameOrder(this.playlist))) {
                serviceQueue.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        // The mode is stored under "PLAYLIST_MODE" as its enum name. commit writes synchronously,
        // so a read right after sees the new value.
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(reason != null && reason.length() > 0) {
            this.showToast(reason);
        }
    }

    /**
     * Updates the repeat indicator: OFF shows the repeat icon with the inactive tint, ONE_TRACK
     * the repeat-one icon with the active tint, and ALL_TRACKS the repeat icon with the active
     * tint. The last statement of the method applies the tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        int iconResId, tintColor;
        if(repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    iconResId = R.drawable.ic_repeat_black_24dp;
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(iconResId));
                    tintColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    iconResId = R.drawable.ic_repeat_one_black_24dp;
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(iconResId));
                    tintColor = activeColor;
                    break;
                case ALL_TRACKS:
                    iconResId = R.drawable.ic_repeat_black_24dp;
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(iconResId));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tintColor = activeColor;
                    break;
                default:
                    iconResId = R.drawable.ic_repeat_black_24dp;
                    tintColor = inactiveColor;
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(iconResId));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            // Common case
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode even when it is playing another playlist. The mode is then stored
     * under "REPEAT_MODE" and shown on the indicator.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String reason) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(reason != null && reason.length() > 0) {
            this.showToast(reason);
        }
    }

    /**
     * Builds a two-button alert. The same listener serves OK and Cancel, so it has to switch on
     * the button value. cancelHandler covers back presses and outside touches.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(cancelHandler).create().show();
    }

    /**
     * The pause button shows only when isOn holds and the service is on this screen's playlist;
     * otherwise the play button shows. Each button is looked up lazily the first time it is
     * needed.
     */
    private void updatePlayPauseButtons(boolean isOn) {
        boolean hasTrack = isOn && this.isPlayingCurrentPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(hasTrack) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(hasTrack) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps a cached file name to a full path through the cache service and tests whether the file
     * exists. A missing service or an empty name gives false. CacheSyncTask calls this from its
     * background thread.
     */
    private boolean hasCachedFile(String filePath) {
        if(this.cacheService == null || filePath == null || filePath.length() <= 0) return false;

        String trackPath = this.cacheService.getFilePath(filePath);
        return new File(trackPath).exists();
    }

    /**
     * False for a null URL. True when the URL differs from lastBadHtml, which includes the case
     * where lastBadHtml is null.
     */
    private boolean differsFromLastBad(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Saves the request, then asks the user to allow system-setting changes. OK opens the system
     * screen for this package, and the answer arrives in onActivityResult under
     * ChooseRingtoneRequestCode.
     */
    private void requestWriteSettingsThenSet(int ringtoneType, int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The write-settings permission can only be granted on this system screen,
                        // not through a runtime prompt.
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                        // The result comes back in onActivityResult, which checks canWriteSettings
                        // again and continues with the stored request.
                        Audio71233.this.startActivityForResult(settingsIntent, ChooseRingtoneRequestCode);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded playlist to the service, carrying over the current track and the
     * playback state when the service is already playing a matching list.
     */
    private void restorePlaylistPosition(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                // If the service still holds a playlist equal to the old one, the index lookup is
                // skipped and only the state is copied. If it holds something unrelated, the
                // method returns without replacing it.
                if(!servicePlaylist.isEqualTo(this.playlist)) {
                    if(!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it points at the item being played.
                    // Otherwise the playing item is searched in the new list, first as an item and
                    // then by URI. Example: the service index is -1 and the playing URI sits at
                    // position 7 of the new list, so the current index becomes 7.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one beyond the new list, leaves the list's current index
                    // unchanged.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so rows can show playing or
                // paused correctly.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // Reached also when the service held no playlist, in which case the new list is handed
            // over without any index or state copied.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Blank and null texts are ignored. Otherwise the shared toast gets the new text and is shown
     * again.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Resolves the active and inactive colors and tints the controls with them. -1 means "derive
     * from the toolbar theme's primary color"; if no toolbar theme is set, the previous
     * activeColor is kept. The inactive color is derived from the active one, or equals it without
     * a theme.
     */
    private void applyThemeColors(int color) {
        if(color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.activeColor = color;
            }
        }
        else {
            this.activeColor = color;
        }
        // This default only holds when no toolbar theme is resolved below.
        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeColor);
        }
        // Transport buttons, title and times use the active color. The shuffle and repeat
        // indicators start inactive, and their update methods retint them for the current mode.
        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if(playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if(titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        TextView currentView = (TextView) this.findViewById(R.id.time_current);
        if(currentView != null) {
            currentView.setTextColor(this.activeColor);
        }
        ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if(prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if(nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if(shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if(repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) this.findViewById(R.id.time_total);
        if(totalView != null) {
            totalView.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, that the item is not a
     * live stream, and phone support for ringtones. Each failure shows its own toast. When all
     * pass, SetRingtoneService does the work.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if(isExternalStorageMounted()) {
            if(this.playlist != null) {
                AudioItem item;
                if(this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }
                if(item != null) {
                    // A live stream has no file to copy, so it cannot become a sound; the toast
                    // names the sound type that was requested.
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only ringtones need telephony. Notification and alarm sounds are allowed on
                    // devices without a phone.
                    if(!this.hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service gets the item, the playlist folder and the RingtoneManager type.
                    // It reports back through the RINGTONE_SET and ERROR broadcasts that
                    // SetRingtoneReceiver listens for.
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    ringtoneIntent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(ringtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the view up lazily, because onStop nulls other cached views and the layout may not
     * contain this one.
     */
    private void setTotalTimeText(String text) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if(this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * The current index is set on the activity's playlist before anything else, so the list
     * highlights the choice even when nothing can play yet. The service is only told to play when
     * the adapter has an item at that index and the service reference exists.
     */
    private void playTrack(int trackIndex) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
        // The adapter check keeps an out-of-range index from reaching the service.
        if((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            // The play action name comes from the service itself, and the index travels as
            // TRACK_INDEX.
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", trackIndex);
            this.startService(playIntent);
            // Nulling the cached title view makes refreshPlaybackUi treat the title as unset and
            // replace it with the service's now-playing text.
            this.trackTitleView = null;
            // When the connection was lost, the service is rebound with the same intent.
            // onServiceConnected then refreshes the UI in place of the refresh below.
            if(!this.serviceBound) {
                this.serviceStarted = true;
                this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlaybackUi();
        }
    }

    /**
     * Same lazy lookup as for the total time: nothing happens when the view is missing.
     */
    private void setCurrentTimeText(String text) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Produces "audio_event", the lowercased type followed by "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name. Any type other than alarm, ringtone or
     * notification throws IllegalArgumentException, so callers must pass RingtoneManager
     * constants, not the internal codes 1 to 3.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameResId;
        if(ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch(ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameResId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        }
        else {
            nameResId = R.string.alarm_sound;
        }
        return this.getString(nameResId);
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * compared later.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if(this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. The skeleton
     * playlist, with id, modes and owner, is handed over through the manager's shared slot; the
     * intent carries only resource ids and options. The answer is a PLAYLIST_EXPANDED broadcast or
     * an ERROR_EXPANDING error, and both stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71233.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio71233_PlaylistManager.class);
        // The builder takes its modes from the stored preferences, so the expanded list keeps the
        // user's shuffle and repeat choices.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = CachePlaylistId;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        // The shared slot must be filled before startService, because the manager reads the
        // playlist from there, not from the intent.
        Audio71233_PlaylistManager.setSharedPlaylist(builder.build());
        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71233_track_files);
        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71233_track_titles);
        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71233_track_descriptions);
        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71233_track_types);
        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", PlaylistFilename);
        // The manager is asked to save right after expanding, so a later start can load the file
        // instead of expanding again.
        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        // Shows the spinner, or marks it pending when the menu is not built yet.
        this.startRefreshSpinner();
    }

    /**
     * Attaches or updates the adapter for the current playlist, restores the saved scroll position
     * and performs a pending auto play. Without a service or a playlist, auto play waits for
     * onServiceConnected.
     */
    private void refreshTrackList() {
        if(this.trackList == null) {
            return;
        }
        // The adapter is created once. Later calls only swap in the new playlist object.
        if(this.trackList.getAdapter() == null) {
            this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio71233));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // Scrolls to the first fully visible row that was stored in onPause or on refresh.
        this.restoreListPosition();
        // Same start rule as in onServiceConnected: play only when the service is stopped, or
        // paused on another playlist. An explicit track index takes precedence over track 0.
        if(this.playlist != null && this.audioService != null) {
            if(this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // Nothing is pending, so the early return leaves shouldAutoPlay untouched.
                if(!this.shouldAutoPlay) {
                    return;
                }
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            // Reached after either branch, so auto play is attempted at most once even when the
            // start rule said no.
            this.shouldAutoPlay = false;
        }
    }

    /**
     * A named preferences file, so the stored repeat and shuffle modes are independent of this
     * class. The list position uses getPreferences instead, which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolves the repeat mode. The stored value wins whenever the preferences exist, which always
     * gives a value because of the OFF default, so the playlist, service and OFF fallbacks only
     * apply when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // A stored name that is not a RepeatMode constant makes valueOf throw
        // IllegalArgumentException.
        Playlist.RepeatMode mode = this.readRepeatMode();
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.repeatMode;
            }
            else if(this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.readShuffleMode();
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            }
            else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads "REPEAT_MODE" with OFF as the default, as an enum constant name.
     */
    private Playlist.RepeatMode readRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        // The default is passed as a name and parsed back, so a missing key yields OFF.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode readShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls the list to the row stored under "listIndex", or to the top when nothing is stored.
     */
    private void restoreListPosition() {
        // getPreferences uses a file private to this activity class, separate from the mode file
        // in getPrefs.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(this.trackLayout != null) {
                this.trackLayout.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first completely visible row and, when a playlist exists, its playback state name
     * and current index. It does nothing before the layout manager exists.
     */
    private void saveListPosition() {
        if(this.trackLayout != null) {
            // -1 means no row is completely visible, for example while the list is empty or while
            // one tall row overflows the screen; 0 is stored in that case.
            int firstVisible = this.trackLayout.findFirstCompletelyVisibleItemPosition();
            if(firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    // The playback state and index are stored under "playerState" and
                    // "currentTrack" as well.
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists, a playlist exists, and the two match. Seeking, the
     * transport buttons and the service broadcasts all act on this screen only in that case.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 there is no runtime write-settings permission, so writing is assumed to
     * be allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * With no TelephonyManager the device counts as having a phone. Otherwise phone type
     * PHONE_TYPE_NONE means no telephony, as on Wi-Fi-only devices.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED; read-only or removed storage fails the
     * check.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu item exists. Otherwise it records the
     * request so that onCreateOptionsMenu starts the spinner when the menu is built.
     */
    private void startRefreshSpinner() {
        boolean pending;
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        }
        else {
            pending = true;
        }
        this.progressPending = pending;
    }

    /**
     * Clears the pending flag as well, so a menu built later does not restart a spinner for work
     * that has already finished.
     */
    private void stopRefreshSpinner() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressPending = false;
    }

    /**
     * Synchronizes the seek bar, time labels, title and play/pause buttons with the service. It
     * looks the bar up fresh on every call because onStop nulls it. When the service is not on
     * this screen's playlist, everything is reset to the idle "no track" look.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            // The bar is only enabled while the service plays this screen's playlist.
            if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when it has not been set yet or shows "no track",
                    // so an error message or a cleared title stays in place.
                    if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    String positionText;
                    if(position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    this.setCurrentTimeText(positionText);
                    int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the one-second polling loop. Paused and stopped states leave the bar
                    // at the position just set.
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is attached on every refresh. A user drag seeks only while this
                // playlist is still playing, but the label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if(fromUser && audioService != null) {
                            if(isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // The idle look also stops blinking and redraws the rows, so no row keeps a stale
            // playing state.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            // trackList is assumed to be set, since onCreate assigns it before any refresh can
            // run.
            RecyclerView.Adapter adapter = this.trackList.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Saves the current playlist to the playlist file. As with expanding, the object goes through
     * the manager's shared slot and the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71233.PlaylistManager.action.SAVE", null, this, Audio71233_PlaylistManager.class);
        saveIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", PlaylistFilename);
        // Set before startService so that the manager finds this playlist when it handles SAVE.
        Audio71233_PlaylistManager.setSharedPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * Stops the blink timer and forces the time label visible, so a stop during a hidden phase
     * does not leave the label invisible. It does nothing before the label has been looked up.
     */
    private void stopBlinking() {
        if(this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Plays the tapped row.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        // Negative positions are ignored; they can come from a row that is no longer bound.
        if(trackIndex < 0) return;
        this.playTrack(trackIndex);
        // Analytics hooks; their results are not used.
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track context menu. Each entry's group id names the action and its item id
     * carries the track index, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        Playlist playlist = this.playlist;
        // An invalid index builds no menu at all.
        if(playlist == null || !playlist.isValidIndex(trackIndex)) return;
        AudioItem item = this.playlist.getItem(trackIndex);
        if(item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 is the track info entry, added only for a real item. A null item only
            // changes the header title.
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Groups 1 to 3 match the ringtone type codes used by the permission flow, and group 4 is
        // share. The ringtone entry is hidden on devices without telephony.
        if (this.ringtoneAllowed && this.hasPhoneService()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if (this.notificationAllowed) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (this.alarmAllowed) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if(this.shareAllowed) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Return the title to use for analytics.
     *
     * @return the title to use for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio71233_activity_title);
    }

    /**
     * Return the type to use for analytics.
     *
     * @return the type to use for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Does this activity want to handle the window color?
     *
     * @return whether this activity wants to handle the window color.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Return an array of strings containing the names of the activity's parent classes.
     *
     * @return an array of class names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Return whether or not this activity is a detail view.
     *
     * @return true if this is a detail view; false otherwise.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Return whether or not the parent activity is reachable.
     *
     * @return true if the parent is reachable; false otherwise.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio71233.parentResolver.isReachable(this, "material");
    }

    /**
     * Return whether or not the toolbar is enabled.
     *
     * @return true if the toolbar is enabled; false otherwise.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings screen uses request code 50. The decision rests on canWriteSettings,
     * not on resultCode. The stored request continues only when both its type and its index are
     * still set, and is dropped otherwise.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch(requestCode) {
            case Audio71233.ChooseRingtoneRequestCode:
                if(this.canWriteSettings()) {
                    // From here the storage permission step runs, so both permissions are in place
                    // before the sound is set.
                    if(this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                        this.setSoundWithPermission(this.pendingRingtoneType, this.pendingTrackIndex);
                    }
                } else {
                    this.pendingRingtoneType = -1;
                    this.pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and both indicators. Next and previous act on the service when
     * it is playing this playlist, and otherwise only move the list's current index.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            switch(v.getId()) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each time with a toast that
                // names the new mode.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode mode = this.getRepeatMode();
                    switch(mode) {
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        default:
                            break;
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Any mode other than SEQUENTIAL counts as "on", so the button switches back
                    // to sequential.
                    if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.next:
                    // When the service is on another playlist or idle, next only advances the
                    // local current index and redraws the rows; nothing starts playing.
                    if(this.isPlayingCurrentPlaylist()) {
                        Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(nextIntent);
                    } else {
                        RecyclerView.Adapter adapter;
                        if(this.playlist != null) {
                            this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                            adapter = this.trackList.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.pause:
                    if(this.audioService != null) {
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                    }
                    break;
                case R.id.play:
                    if(this.audioService != null) {
                        // Play always hands the current playlist to the service first, so pressing
                        // play while another playlist is loaded switches the service to this one.
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startIndex = 0;
                        Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        // The current index of the playlist becomes the track to play; with no
                        // playlist, index 0 is sent.
                        int trackId = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", trackId);
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                        this.startService(playIntent);
                        // Analytics hooks; their results are not used.
                        getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.prev:
                    if(this.isPlayingCurrentPlaylist()) {
                        Intent previousIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        this.startService(previousIntent);
                    } else {
                        if(this.playlist != null) {
                            this.playlist.previous();
                            RecyclerView.Adapter trackAdapter = this.trackList.getAdapter();
                            if(trackAdapter != null) {
                                trackAdapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Stop sends the service's stop action. The case continues into default, which
                // only breaks.
                case R.id.stop:
                    if(this.audioService != null) {
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Handles the track context menu. The item id is the track index, and -1 goes straight to the
     * base class. Every group handled here returns true, even when a precondition made it do
     * nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent setSoundIntent = null;
        // Set from the position given when the menu was built in onCreateItemContextMenu.
        int trackIndex = item.getItemId();
        if(trackIndex != -1) {
            switch(item.getGroupId()) {
                // Groups 1, 2 and 3 set a ringtone, a notification or an alarm sound. Without
                // permission to write system settings, the write-settings screen comes first; the
                // storage permission step follows either way.
                case 1:
                    if(this.ringtoneAllowed) {
                        if(!this.canWriteSettings()) {
                            int ringtoneType = 1;
                            this.requestWriteSettingsThenSet(ringtoneType, trackIndex);
                        }
                        else {
                            this.setSoundWithPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if(this.notificationAllowed) {
                        if (!this.canWriteSettings()) {
                            int notificationType = 2;
                            this.requestWriteSettingsThenSet(notificationType, trackIndex);
                        }
                        else {
                            this.setSoundWithPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if(this.alarmAllowed) {
                        if (!this.canWriteSettings()) {
                            int alarmType = 3;
                            this.requestWriteSettingsThenSet(alarmType, trackIndex);
                        }
                        else {
                            this.setSoundWithPermission(3, trackIndex);
                        }
                    }
                    break;
                // Group 4 shares the track as plain text through a chooser-less SEND intent.
                // Missing data shows a toast in its place.
                case 4:
                    if(this.shareAllowed) {
                        int errorMessage = 0;
                        if (this.playlist != null) {
                            AudioItem singleItem = this.playlist.getItem(trackIndex);
                            if (singleItem != null) {
                                String message = describeTrack(singleItem);
                                // Falls back to a sentence naming the app when the description is
                                // empty.
                                if (message.length() == 0) {
                                    message = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appLabelResId));
                                }

                                setSoundIntent = new Intent("android.intent.action.SEND");
                                setSoundIntent.setType("text/plain");
                                setSoundIntent.putExtra("android.intent.extra.TEXT", message);
                            }
                            else {
                                errorMessage = R.string.error_could_not_get_selected_item;
                            }
                        }
                        else {
                            errorMessage = R.string.error_no_playlist;
                        }

                        // No intent means one of the two error strings was chosen above.
                        if(setSoundIntent == null) {
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                        else {
                            this.startActivity(setSoundIntent);
                        }
                    }
                    break;
                case 5:
                case 7:
                case 8:
                case 9:
                case 10:
                default:
                    return super.onContextItemSelected(item);
                // Group 6 stores the item and shows the progress dialog. onPrepareDialog then
                // starts the metadata fetch for pendingItem.
                case 6:
                    if(this.playlist != null) {
                        AudioItem pendingItem = this.playlist.getItem(trackIndex);
                        if(pendingItem != null) {
                            this.pendingItem = pendingItem;
                            // showDialog creates the dialog once through onCreateDialog and
                            // prepares it on every show.
                            this.showDialog(GettingTrackInfoDialogId);
                        }
                    }
                    break;
                // Group 11 downloads the track and plays it when done. It builds the service's
                // PLAY intent for the track and wraps it in a PendingIntent handed to the cache
                // download. Downloadable, non-live items only.
                case 11:
                    if(this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(trackIndex);
                        if(downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            // Request codes come from IdGenerator.next(). The system treats
                            // PendingIntents that differ only in extras as the same one, so the
                            // request code keeps separate play intents from being matched with
                            // each other.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String trackTitle = downloadItem.title;
                            // The play intent names AudioService directly, since the bound service
                            // may be missing here.
                            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                            if(currentPlaylist != null) {
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX", Audio71233_PlaylistManager.getPackagePrefix());
                            if(trackTitle != null && !trackTitle.isEmpty()) {
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", trackTitle);
                            }

                            Intent loadIntent = Audio71233_PlaylistManager.createLoadIntent(this, PlaylistFilename);
                            // The player gets a second PendingIntent that makes the playlist
                            // manager reload the playlist file.
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // Flags 0 means an existing PendingIntent with the same request code
                            // and intent is reused as it is.
                            PendingIntent trackPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if(trackPlayIntent != null) {
                                // When the cache service is not bound, the same download is
                                // requested by intent, with AUTOPLAY set and the play intent
                                // attached.
                                if(this.cacheService != null) {
                                    this.cacheService.download(downloadItem.uri, false, true, trackPlayIntent);
                                }
                                else {
                                    // The application context is used, so the request does not
                                    // depend on this activity.
                                    Intent cacheIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", downloadItem.uri);
                                    cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", trackPlayIntent);
                                    this.startService(cacheIntent);
                                }
                                // Analytics hooks; their results are not used.
                                getEventName();
                                this.getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Group 12 downloads only, without playing. It too is limited to downloadable,
                // non-live items.
                case 12:
                    if(this.playlist != null) {
                        AudioItem itemToCache = this.playlist.getItem(trackIndex);
                        if(itemToCache != null && itemToCache.isDownloadable() && !itemToCache.type.isLiveStream()) {
                            if(this.cacheService != null) {
                                this.cacheService.downloadSimple(itemToCache.uri);
                            }
                            else {
                                setSoundIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                setSoundIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", itemToCache.uri);
                                setSoundIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                                this.startService(setSoundIntent);
                            }
                        }
                    }
                    break;
                // Group 13 cancels a running download. It needs a bound cache service; there is no
                // intent fallback.
                case 13:
                    if(this.playlist != null && this.cacheService != null) {
                        AudioItem itemToCancel = this.playlist.getItem(trackIndex);
                        if(itemToCancel != null) {
                            this.cacheService.cancelDownload(itemToCancel.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the track.
                case 14:
                case 15:
                    playTrack(trackIndex);
                    // Analytics hooks; their results are not used.
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Group 16 pauses, but only when the chosen row is the current track of the
                // playlist the service is playing. Other rows do nothing.
                case 16:
                    if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist())) {
                        if(this.playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoStart(false);
                            setSoundIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        }
                        else {
                            break;
                        }

                        this.startService(setSoundIntent);
                    }
                    break;
                // Group 17 stops, with the same current-track rule as pause.
                case 17:
                    if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist())) {
                        if(this.playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoStart(false);
                            setSoundIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        }
                        else {
                            break;
                        }

                        this.startService(setSoundIntent);
                    }
                    break;
                // Group 18 restarts from the beginning. The current playing track is sought to 0
                // and its stored progress reset. For any other track only the stored progress is
                // reset, which needs a bound cache service.
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        boolean repositioned = false;
                        boolean currentPlaylistPlaying = this.playlist.matches(this.audioService.getPlaylist());
                        if(currentPlaylistPlaying && this.playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoStart(false);
                            this.audioService.seekTo(0);
                            if(this.cacheService != null) {
                                this.cacheService.setProgress2(this.playlist.getUri(trackIndex), 0);
                            }

                            repositioned = true;
                        }
                        else if(this.cacheService != null) {
                            // setProgress2 stores position 0 for that track's URI in the cache
                            // service.
                            this.cacheService.setProgress2(this.playlist.getUri(trackIndex), 0);
                            repositioned = true;
                        }

                        if(repositioned) {
                            RecyclerView.Adapter adapter = this.trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 19 deletes the cached copy, directly or by a DELETE intent when the cache
                // service is not bound.
                case 19:
                    if(this.playlist != null) {
                        AudioItem itemToDelete = this.playlist.getItem(trackIndex);
                        if(itemToDelete != null) {
                            if(this.cacheService != null) {
                                this.cacheService.delete(itemToDelete.uri);
                            }
                            else {
                                setSoundIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                setSoundIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", itemToDelete.uri);
                                this.startService(setSoundIntent);
                            }
                        }
                    }
            }

            // Any non-negative index counts as handled, including groups whose conditions were not
            // met.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen: controls, list, restored state, auto play decision, playlist source,
     * volume stream, ad and theme colors, in that order. The playlist either comes from the
     * manager asynchronously or is built here synchronously.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // Pass string resource to AndromoActivity so it can customize the toolbar title
        this.setToolbarTitle(R.string.Audio71233_activity_title);

        // The music controls live in a ViewStub and are inflated here from
        // R.layout.music_controls.
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            // onToolbarSwatchReady looks them up as a LinearLayout under R.id.music_controls.
            controlsStub.setInflatedId(View.NO_ID);
            // The stub is hidden if inflation yields no view.
            if(controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.trackList = (RecyclerView)this.findViewById(R.id.recycler);
        // Declares that the list's size does not depend on its contents, so adapter changes do not
        // force a new layout of the RecyclerView itself.
        this.trackList.setHasFixedSize(true);
        this.trackLayout = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.trackLayout);
        // Looked up once; later share texts reuse it.
        if(this.appLabelResId == -1) {
            this.appLabelResId = AppInfo.getAppNameResId(this);
        }

        boolean showingInfo = false;
        // Restores the state written by onSaveInstanceState. Each key here must match the one used
        // there.
        if(savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A metadata fetch that was still in progress counts as a dialog being shown, which
            // affects the load age chosen below.
            if(this.pendingItem != null) {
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
            // A restored title is shown at once, before the service connects.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if(intent != null) {
            // Read only on a fresh start, so recreation after rotation does not replay the auto
            // play.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Launches from a notification never start track 0 on their own.
        this.shouldAutoPlay = savedInstanceState == null && !fromNotification;
        // When the manager is already loading or expanding, nothing new is requested; its
        // broadcast will deliver the playlist.
        if(!Audio71233_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio71233_track_types, R.array.Audio71233_track_files);
            if(this.playlistExpandable) {
                this.needsRefresh = true;
                long maxAgeMillis;
                // 86400000 ms is 24 hours. While an info dialog is being restored, 0 is passed
                // instead.
                if(!this.showingTrackInfo && !showingInfo) {
                    maxAgeMillis = 86400000L;
                }
                else {
                    maxAgeMillis = 0L;
                }
                this.loadPlaylistIfStale(maxAgeMillis);
            }
            else {
                // A playlist that needs no expanding is built synchronously from the four resource
                // arrays and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = Audio71233.CachePlaylistId;
                Playlist.PlaylistExpander builder = expander.fromResources(this, R.array.Audio71233_track_files, R.array.Audio71233_track_titles, R.array.Audio71233_track_descriptions, R.array.Audio71233_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshTrackList();
            }
        }
        else {
            // On recreation the restored expandable flag is kept. Only a fresh start computes it
            // again.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio71233_track_types, R.array.Audio71233_track_files);
                this.needsRefresh = this.playlistExpandable;
            }

            // Expansion already running: the spinner is shown, or marked pending until the menu
            // exists.
            if(Audio71233_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        // With STREAM_MUSIC the hardware volume keys change media volume while
        // this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The ad goes into contentAdLayout; onDelayedAdLoad loads into the same layout again.
        LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
        WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if(display != null) {
            this.initialRotation = display.getRotation();
        }

        // -1 derives colors from the toolbar theme. onToolbarSwatchReady applies them again once
        // the swatch is known.
        this.applyThemeColors(-1);
    }

    /**
     * Managed dialogs are created once per id and then reused. onPrepareDialog fills them before
     * each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TrackInfoDialogId:
                // The inflated view is kept so that onPrepareDialog and onSaveInstanceState can
                // reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both the OK button and cancelling clear showingTrackInfo, so a later save does
                // not reopen the dialog.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case GettingTrackInfoDialogId:
                // Indeterminate progress shown while metadata loads.
                ProgressDialog progressdialog = new ProgressDialog(this);
                dialog = progressdialog;
                progressdialog.setMessage(this.getString(R.string.getting_track_info));
                progressdialog.setIndeterminate(true);
                progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling only acts while a task is running. The dialog is removed, not
                        // just dismissed, so the next showDialog creates a new one.
                        if(pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            Audio71233.this.removeDialog(GettingTrackInfoDialogId);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Inflates the options menu, then keeps or removes the share and refresh items according to
     * shareVisible and needsRefresh.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With shareVisible, share is shown as an always-visible action with its own icon;
        // otherwise it is removed.
        if(this.shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is remembered for the spinner, and a spinner requested before the menu
        // existed starts now.
        if(this.needsRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.progressPending) {
                this.startRefreshSpinner();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the ad again into the same layout after a delayed-load signal from the base activity.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    /**
     * A cancelled AsyncTask does not run onPostExecute, so the metadata callback can no longer
     * show a dialog on this destroyed activity.
     */
    @Override
    public void onDestroy() {
        if(this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingItem = null;
        // The service reference is dropped here, not on unbind.
        this.audioService = null;
        stopBlinking();
        super.onDestroy();
    }

    /**
     * Handles the options menu. Shuffle items report themselves as unhandled, so the base class
     * also sees them after the mode has been set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch(item.getItemId()) {
            // Always answers with the "no current track" toast, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so the expanded list can return to it in
                // refreshTrackList.
                this.saveListPosition();
                this.expandPlaylist();
                // Analytics hooks; their results are not used.
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat items only act when a playlist exists; without one they fall through to
            // the base class.
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            // Share prefers what the service is playing, even when it belongs to another playlist;
            // only otherwise does it describe the list's current track.
            case R.id.share:
                String message = "";
                // The now-playing text is used unless it is empty or equals "no track", and remote
                // items add their URI.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        message = this.getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // getCurrentIndex was just checked against -1, so there is a current item to
                    // describe.
                    AudioItem selectedItem = this.playlist.getCurrentItem();
                    message = describeTrack(selectedItem);
                }

                // Falls back to a sentence naming the app.
                if (message.length() == 0) {
                    message = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appLabelResId));
                }

                Intent messageIntent = new Intent("android.intent.action.SEND");
                messageIntent.setType("text/plain");
                messageIntent.putExtra("android.intent.extra.TEXT", message);
                this.startActivity(messageIntent);
                handled = true;
                break;
            // Returns false after changing the mode, so the base class still processes the item.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
        }

        // Handled items return true at once; everything else goes to the base class.
        boolean result;
        if(!handled) {
            result = super.onOptionsItemSelected(item);
        }
        else {
            result = true;
        }
        return result;
    }

    /**
     * Saves the scroll row, the playback state and the current index each time the screen leaves
     * the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.returningFromStop = false;
    }

    /**
     * Fills the managed dialogs before each show. The info dialog gets its texts and section
     * visibility; the progress dialog starts the metadata fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        int resId;
        switch (id) {
            case TrackInfoDialogId:
                // Does nothing unless the dialog is meant to be showing and its view was inflated.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    resId = R.id.title_text;
                    TextView titleText = (TextView) this.trackInfoView.findViewById(resId);
                    if (titleText != null) {
                        String infoTitle = this.trackInfoTitle;
                        // An empty or missing title shows the "no title" string.
                        if (infoTitle == null || infoTitle.length() <= 0) {
                            infoTitle = this.getString(R.string.track_has_no_title);
                        }

                        titleText.setText(infoTitle);
                    }

                    // Each section's heading, divider line and text are shown (View.VISIBLE) or
                    // hidden (View.GONE) together, so an empty field leaves no gap.
                    resId = R.id.artist_heading;
                    View artistHeading = this.trackInfoView.findViewById(resId);
                    int resId1 = R.id.artist_line;
                    View artistLine = this.trackInfoView.findViewById(resId1);
                    int resId2 = R.id.artist_text;
                    TextView artistText = (TextView) this.trackInfoView.findViewById(resId2);
                    // Artist, album, year, stream status and description follow the same pattern;
                    // only the description also restores the scroll position.
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        int visible = View.VISIBLE;
                        if (artistHeading != null) {
                            artistHeading.setVisibility(visible);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(visible);
                        }

                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(visible);
                        }
                    } else {
                        int gone = View.GONE;
                        if (artistHeading != null) {
                            artistHeading.setVisibility(gone);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(gone);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(gone);
                        }
                    }

                    resId = R.id.album_heading;
                    View albumHeading = this.trackInfoView.findViewById(resId);
                    int albumLine1 = R.id.album_line;
                    View albumLine = this.trackInfoView.findViewById(albumLine1);
                    int albumText1 = R.id.album_text;
                    TextView albumText = (TextView) this.trackInfoView.findViewById(albumText1);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        int visible = View.VISIBLE;
                        if (albumHeading != null) {
                            albumHeading.setVisibility(visible);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(visible);
                        }

                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(visible);
                        }
                    } else {
                        int gone = View.GONE;
                        if (albumHeading != null) {
                            albumHeading.setVisibility(gone);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(gone);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(gone);
                        }
                    }

                    resId = R.id.year_heading;
                    View yearHeading = this.trackInfoView.findViewById(resId);
                    int yearLine1 = R.id.year_line;
                    View yearLine = this.trackInfoView.findViewById(yearLine1);
                    int yearText1 = R.id.year_text;
                    TextView yearText = (TextView) this.trackInfoView.findViewById(yearText1);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        int visible = View.VISIBLE;
                        if (yearHeading != null) {
                            yearHeading.setVisibility(visible);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(visible);
                        }

                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(visible);
                        }
                    } else {
                        int gone = View.GONE;
                        if (yearHeading != null) {
                            yearHeading.setVisibility(gone);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(gone);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(gone);
                        }
                    }

                    resId = R.id.shoutcast_heading;
                    View shoutcastHeading = this.trackInfoView.findViewById(resId);
                    int shoutcastLine1 = R.id.shoutcast_line;
                    View shoutcastLine = this.trackInfoView.findViewById(shoutcastLine1);
                    int shoutcastText1 = R.id.shoutcast_text;
                    TextView shoutcastText = (TextView) this.trackInfoView.findViewById(shoutcastText1);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        int visible = View.VISIBLE;
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(visible);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(visible);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(visible);
                        }
                    } else {
                        int gone = View.GONE;
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(gone);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(gone);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(gone);
                        }
                    }

                    resId = R.id.description_heading;
                    View descriptionHeading = this.trackInfoView.findViewById(resId);
                    int descriptionLine1 = R.id.description_line;
                    View descriptionLine = this.trackInfoView.findViewById(descriptionLine1);
                    int descriptionText1 = R.id.description_text;
                    TextView descriptionText = (TextView) this.trackInfoView.findViewById(descriptionText1);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        int visible = View.VISIBLE;
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(visible);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(visible);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(visible);
                            // The scroll offset is applied only when a description exists, since
                            // only then does the dialog need to scroll.
                            resId = R.id.scrollview;
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(resId);
                            if (scrollView != null) {
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                };
                                // Posted so that the scroll runs after the text has been laid out;
                                // scrolling before layout would be clamped to zero height.
                                scrollView.post(runnable);
                            }
                        }
                    } else {
                        int gone = View.GONE;
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(gone);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(gone);
                        }

                        if (descriptionText != null) {
                            descriptionText.setVisibility(gone);
                        }
                    }
                }
                break;
            // Starts the metadata fetch that matches the item's kind. Each result ends in
            // showTrackInfo through a callback that holds this activity.
            case GettingTrackInfoDialogId:
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    // Live streams query the stream itself, unless the URI equals lastBadHtml;
                    // then an empty-metadata dialog is shown at once.
                    if (item.type.isLiveStream()) {
                        if (this.differsFromLastBad(item.uri)) {
                            this.pendingItem = item;
                            StreamInfoTask.TrackListener observer = new Audio71233MetadataListener(this, item);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(observer);
                            this.pendingTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            // TrackMetadata.empty() makes populateTrackInfo show only the title
                            // and description.
                            this.showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        this.pendingItem = item;
                        TrackInfoCallback observer = new Audio71233TrackInfoLoadedCallback(this, item);
                        // Assets are opened through the AssetManager; other items are read by path
                        // or URI.
                        if (item.isAsset()) {
                            AssetMetadataTask metadataTask = new AssetMetadataTask(observer);
                            this.pendingTask = metadataTask;
                            try {
                                String fileName = item.uri;
                                String scanFolder = this.playlist != null ? this.playlist.folder : null;
                                // Example: folder "audio" and URI "a.mp3" give "audio/a.mp3". A
                                // null or empty folder uses "a.mp3" alone.
                                String assetPath = scanFolder != null && !"".equals(scanFolder) ? scanFolder + "/" + fileName : fileName;
                                metadataTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.pendingTask = null;
                                this.pendingItem = null;
                                // Removal is posted so that it runs after this prepare call
                                // returns.
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(Audio71233.GettingTrackInfoDialogId);
                                        }
                                    });
                                }
                            }
                        } else {
                            // The file task gets the URI string unchanged.
                            FileMetadataTask metadataTask = new FileMetadataTask(observer);
                            this.pendingTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (this.handler != null) {
                    // No pending item, for example after a restore without one, simply closes the
                    // progress dialog.
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(Audio71233.GettingTrackInfoDialogId);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Checks the radio items that match the current shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if(shuffleModeMenu != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                int shuffleOptionId = R.id.shuffle_mode_off;
                // Any shuffle mode other than SEQUENTIAL checks the "on" item.
                if(shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleOptionId = R.id.shuffle_mode_on;
                }

                MenuItem shuffleModeOption = shuffleModeMenu.findItem(shuffleOptionId);
                if(shuffleModeOption != null) {
                    shuffleModeOption.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if(repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if(repeatModeMenu != null) {
                Playlist.RepeatMode repeatModeOption = this.getRepeatMode();
                // OFF is the default, so any mode other than ALL_TRACKS or ONE_TRACK checks "off".
                int menuID = R.id.repeat_mode_off;
                switch(repeatModeOption) {
                    case ALL_TRACKS:
                        menuID = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuID = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = repeatModeMenu.findItem(menuID);
                if(menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type code, so it picks the RingtoneManager type. Only an
     * explicit grant proceeds; a denial or an empty result drops the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The track comes from pendingTrackIndex as it stands when the result arrives.
        switch(requestCode) {
            case RingtonePermissionRequestCode:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NotificationPermissionRequestCode:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case AlarmPermissionRequestCode:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every code, including those passed to the base class.
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists it repeats the step the manager last completed: an expanded list is
     * expanded again, and a saved one is reloaded if older than 24 hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Non-expandable playlists are built in onCreate and need nothing here.
        if(this.playlistExpandable) {
            AdHelper.reset();
            // readStatus reports the manager's last recorded outcome.
            PlaylistStatus status = Audio71233_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylistIfStale(86400000L);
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
     * Called when the activity is kept across a configuration change, so the flag marks a
     * recreation as opposed to a user leaving. onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.returningFromStop = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and title state that onCreate reads back. The keys must stay identical on
     * both sides.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only an in-progress fetch is saved; its presence makes onCreate treat a dialog as
        // showing.
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is up. Otherwise
        // no TrackInfoScrollY is written and onCreate restores 0.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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
        outState.putBoolean("NeedRefreshAction", this.needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player service, registers the service, ringtone and playlist receivers, then draws
     * the current playback state.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type is read on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarted prevents a second bind while the first is pending. BIND_AUTO_CREATE
        // creates the service if it is not running.
        if(!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when null. onStop unregisters and nulls it, so every start
        // registers one fresh instance.
        if(this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if(this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71233.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71233.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71233.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71233.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // On a first start the service is usually not connected yet, so this draws the idle state
        // until onServiceConnected refreshes again.
        this.refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels cache syncing, unbinds, unregisters
     * the receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Saving is skipped while the manager is already saving or expanding.
        if(this.playlistExpandable && !Audio71233_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinding clears both flags, so the next onStart binds again.
        if(this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }

        if(this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The title view and seek bar are looked up again after the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        // Collapses the spinner and clears the pending flag, so a rebuilt menu does not restart
        // it.
        this.stopRefreshSpinner();
    }

    /**
     * Applies the toolbar swatch colors to the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int titleTextColor) {
        // Update play buttons with new theme
        if(background != -1) {
            // -1 means no background color was provided, and the control bar keeps its background.
            this.toolbarColor = background;
            LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        // The title color becomes the active color; -1 derives it from the theme as in onCreate.
        this.applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Inflates audio_main, which holds the list, the seek bar and the music_controls stub looked
     * up by id elsewhere.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the current
     * one, a failed load falls back to expanding, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Decides whether the new playlist is pushed to the service as well. It ends up false
            // when there is no service, or when the service holds a non-null playlist that does
            // not match the old one.
            boolean isTrackImporting = true;
            String action = intent.getAction();
            if("com.pridetia.quranaudiolengkap30juz.Audio71233.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked against the playlist before the replacement. A null service forces
                // false, so the push below never dereferences null.
                if(Audio71233.this.audioService == null || (Audio71233.this.audioService.getPlaylist() != null && !Audio71233.this.audioService.getPlaylist().matches(Audio71233.this.playlist))) {
                    isTrackImporting = false;
                }
                // Modes come from the stored preferences and overwrite whatever the loaded file
                // holds.
                Playlist.RepeatMode repeatMode = Audio71233.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio71233.this.getShuffleMode();
                Playlist loadedPlaylist = Audio71233_PlaylistManager.getSharedPlaylist();
                // A missing shared playlist leaves the screen unchanged.
                if(loadedPlaylist != null) {
                    Audio71233.this.playlist = loadedPlaylist;
                    Audio71233.this.playlist.repeatMode = repeatMode;
                    Audio71233.this.playlist.shuffleMode = shuffleMode;
                    // restorePlaylistPosition may already hand the playlist to the service with
                    // the carried-over index; the push below repeats that when allowed.
                    Audio71233.this.restorePlaylistPosition(Audio71233.this.playlist);
                    Audio71233.this.refreshTrackList();
                    Audio71233.this.updateShuffleIndicator(Audio71233.this.getShuffleMode());
                    Audio71233.this.updateRepeatIndicator(Audio71233.this.getRepeatMode());
                    // The loaded list is written back at once, with the preference modes now
                    // applied.
                    Audio71233.this.savePlaylist();
                    if(isTrackImporting) {
                        Audio71233.this.audioService.setPlaylist(Audio71233.this.playlist);
                        Audio71233.this.audioService.startIndex = 0;
                    }

                    Audio71233.this.refreshPlaybackUi();
                    // Brings back the blinking time label when the service is paused on this list.
                    if(Audio71233.this.audioService != null && Audio71233.this.isPlayingCurrentPlaylist() && Audio71233.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio71233.this.blinkTimer != null) {
                        Audio71233.this.blinkTimer.start();
                    }
                }
            }
            else if("com.pridetia.quranaudiolengkap30juz.Audio71233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that produced no playlist is answered with a full expansion from the
                // resource arrays.
                Audio71233.this.expandPlaylist();
            }
            else if("com.pridetia.quranaudiolengkap30juz.Audio71233.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except that there is no save (the manager saves after
                // expanding) and no playback UI refresh.
                if(Audio71233.this.audioService == null || (Audio71233.this.audioService.getPlaylist() != null && !Audio71233.this.audioService.getPlaylist().matches(Audio71233.this.playlist))) {
                    isTrackImporting = false;
                }
                Playlist.RepeatMode repeatMode = Audio71233.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio71233.this.getShuffleMode();
                Playlist loadedPlaylist = Audio71233_PlaylistManager.getSharedPlaylist();
                if(loadedPlaylist != null) {
                    Audio71233.this.playlist = loadedPlaylist;
                    Audio71233.this.playlist.repeatMode = repeatMode;
                    Audio71233.this.playlist.shuffleMode = shuffleMode;
                    Audio71233.this.restorePlaylistPosition(Audio71233.this.playlist);
                    Audio71233.this.refreshTrackList();
                    Audio71233.this.updateShuffleIndicator(Audio71233.this.getShuffleMode());
                    Audio71233.this.updateRepeatIndicator(Audio71233.this.getRepeatMode());
                    if(isTrackImporting) {
                        Audio71233.this.audioService.setPlaylist(Audio71233.this.playlist);
                        Audio71233.this.audioService.startIndex = 0;
                    }
                }

                // Stops the spinner whether or not a playlist arrived.
                Audio71233.this.stopRefreshSpinner();
            }
            else if("com.pridetia.quranaudiolengkap30juz.Audio71233.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if("com.pridetia.quranaudiolengkap30juz.Audio71233.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be an exact PlaylistStatus name; valueOf throws for
                // unknown text. Only ERROR_EXPANDING has an effect.
                String playlistStatus = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if(playlistStatus != null) {
                    PlaylistStatus playlistError = PlaylistStatus.valueOf(playlistStatus);
                    switch(playlistError) {
                        case ERROR_EXPANDING:
                            Audio71233.this.stopRefreshSpinner();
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
     * Applies player broadcasts to the controls. Broadcasts while the service plays another
     * playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // We're only interested in broadcasts when playing tracks from
            // our own playlist, so discard ones that aren't.
            if(!Audio71233.this.isPlayingCurrentPlaylist()) {
                return;
            }

            // The STATE extra must be an exact PlaybackState name; valueOf throws for null or
            // unknown text.
            if("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

                switch(AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title and the pause button and resets the bar and
                    // counter, before any position is known.
                    case Preparing:
                        if(Audio71233.this.audioService != null) {
                            Audio71233.this.setTrackTitle(Audio71233.this.audioService.getNowPlayingText());
                        }

                        Audio71233.this.updatePlayPauseButtons(true);
                        Audio71233.this.stopBlinking();
                        // Reset the progress bar
                        if(Audio71233.this.seekBar != null) {
                            Audio71233.this.seekBar.setProgress(0);
                        }

                        // Reset counters
                        Audio71233.this.setCurrentTimeText("0:00");
                        break;
                    // Playing runs a full refresh, which sets the duration and restarts the
                    // one-second polling.
                    case Playing:
                        Audio71233.this.refreshPlaybackUi();
                        Audio71233.this.updatePlayPauseButtons(true);
                        Audio71233.this.stopBlinking();
                        break;
                    // Paused shows the play button and starts blinking the time label.
                    case Paused:
                        Audio71233.this.updatePlayPauseButtons(false);
                        if(Audio71233.this.blinkTimer != null) {
                            Audio71233.this.blinkTimer.start();
                        }
                        break;
                    // Stopped resets the bar, the counter and the buttons. The bar is looked up
                    // again because onStop may have nulled it.
                    case Stopped:
                        if(Audio71233.this.seekBar == null) {
                            Audio71233.this.seekBar = (SeekBar) Audio71233.this.findViewById(R.id.seekbar);
                        }

                        if(Audio71233.this.seekBar != null) {
                            Audio71233.this.seekBar.setProgress(0);
                        }

                        Audio71233.this.setCurrentTimeText("0:00");
                        Audio71233.this.updatePlayPauseButtons(false);
                        Audio71233.this.stopBlinking();

                        // The title is blanked rather than set to "no track", unless it already
                        // shows "no track".
                        if(Audio71233.this.statusText != null && !Audio71233.this.statusText.equals(Audio71233.this.getString(R.string.no_track))) {
                            Audio71233.this.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so they reflect the new state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while the bar exists; a missing extra gives 0.
                if(Audio71233.this.seekBar != null) {
                    int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    Audio71233.this.seekBar.setProgress(position);
                    Audio71233.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes "no track".
                String audioStatus = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");

                if(audioStatus == null || audioStatus.length() == 0) {
                    audioStatus = Audio71233.this.getString(R.string.no_track);
                }
                else if(Audio71233.this.audioService != null && Audio71233.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio71233.this.statusText != null && !Audio71233.this.statusText.equals(Audio71233.this.getString(R.string.no_track))) {
                    // Once the service has stopped, a non-empty text is blanked, unless the title
                    // already shows "no track".
                    audioStatus = "";
                }
                Audio71233.this.setTrackTitle(audioStatus);
            }
            else if(!"com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)) {
                // TRACK_CHANGED is deliberately skipped by the condition above. An error message,
                // when present, replaces the title.
                if("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        Audio71233.this.setTrackTitle(errorMessage);
                    }
                }
            }

        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the player's state,
     * off the main thread. It returns true when any record changed, and onPostExecute then redraws
     * the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, since every step reads the activity's playlist and
         * services through it.
         */
        Audio71233 owner;

        @Override
        protected final Object doInBackground(Object[] objectArray) {
            boolean result = false;
            // Needs both a playlist and a bound cache service. The loops stop early once the task
            // is cancelled.
            if(this.owner.playlist != null && this.owner.cacheService != null) {
                boolean cacheStorageEnabled = CacheSettings.isCacheEnabled();
                boolean queuedDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                // With a service, playback state is synchronized as well. Without one, only the
                // downloaded flags are checked against the files.
                if(this.owner.audioService != null) {
                    boolean currentPlaylist = this.owner.playlist.matches(this.owner.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in, and
                    // currentPlaylist keeps the status branch at the end of the loop off.
                    AudioItem currentItem = currentPlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    for(int trackCount = this.owner.playlist.size(), i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        AudioItem listItem = this.owner.playlist.getItem(i);
                        if(listItem != null) {
                            String trackKey = listItem.uri;
                            // Entries are keyed by the item's URI.
                            boolean isCurrentItem = listItem.isSameAs(currentItem);
                            if(this.owner.cacheService.contains(trackKey)) {
                                CacheItem cacheItem = this.owner.cacheService.getItem(trackKey);
                                // A record marked downloaded whose file is gone, or whose storage
                                // is disabled, is marked not downloaded.
                                if(cacheItem.downloaded) {
                                    boolean fileExists = cacheStorageEnabled && this.owner.hasCachedFile(cacheItem.fileName);
                                    if(!fileExists) {
                                        this.owner.cacheService.setDownloaded(trackKey, false);
                                        result = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the flag is repaired either way:
                                    // the flag is set when the file exists, and the state is reset
                                    // to NONE otherwise.
                                    boolean fileExists = cacheStorageEnabled && this.owner.hasCachedFile(cacheItem.fileName);
                                    if(fileExists) {
                                        this.owner.cacheService.setDownloaded(trackKey, true);
                                    }
                                    else {
                                        this.owner.cacheService.setStatus(trackKey, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                // Read from the record fetched before any status change above.
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download enabled, queued downloadable, non-live items
                                // are requested again.
                                if(queuedDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if(listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                                        this.owner.cacheService.downloadSimple(listItem.uri);
                                    }
                                }
                                else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record that is not the service's
                                    // current item is marked STOPPED.
                                    if(!currentPlaylist || !isCurrentItem) {
                                        this.owner.cacheService.setStatus(trackKey, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current item takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused. Any other state leaves
                            // the record as it is.
                            if(currentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if(this.owner.audioService.isPlaying()) {
                                    if(this.owner.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    // Neither playing nor paused: continue skips the status write
                                    // for this item.
                                    if(!this.owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                this.owner.cacheService.setStatus(trackKey, newState);
                                result = true;
                            }
                        }
                    }
                }
                else {
                    // Same file checks as above, with no playback state involved.
                    for(int i = 0, trackCount = this.owner.playlist.size(); i < trackCount && !this.isCancelled(); ++i) {
                        AudioItem listItem = this.owner.playlist.getItem(i);
                        if(listItem != null) {
                            String trackKey = listItem.uri;
                            if(this.owner.cacheService.contains(trackKey)) {
                                CacheItem cacheItem = this.owner.cacheService.getItem(trackKey);
                                if(cacheItem.downloaded) {
                                    boolean fileExists = cacheStorageEnabled && this.owner.hasCachedFile(cacheItem.fileName);
                                    if(!fileExists) {
                                        this.owner.cacheService.setDownloaded(trackKey, false);
                                        result = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheStorageEnabled && this.owner.hasCachedFile(cacheItem.fileName);
                                    if(fileExists) {
                                        this.owner.cacheService.setDownloaded(trackKey, true);
                                    }
                                    else {
                                        this.owner.cacheService.setStatus(trackKey, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            else if(this.owner.playlist != null) {
                AudioCacheService playlistCache = this.owner.cacheService;
            }

            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the task was not cancelled and at least one record changed.
         */
        @Override
        protected final void onPostExecute(Object resultObj) {
            Boolean result = (Boolean) resultObj;
            // trackList is checked because the activity may have been torn down meanwhile.
            if(!this.isCancelled() && result && this.owner.trackList != null) {
                RecyclerView.Adapter adapter = this.owner.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}

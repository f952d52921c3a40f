/*
 * Shows one fixed playlist of audio tracks in a RecyclerView with a control bar, and controls
 * playback by sending action intents to a bound AudioService. The playlist is either built at once
 * from array resources or, when it is expandable, loaded or expanded by
 * Audio71290_PlaylistManager, which answers through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the player service and registers the receivers, and
 * onStop saves the playlist, unbinds and unregisters them, so service-dependent code must tolerate
 * a null or unbound service. The activity's playlist and the service's playlist are kept in step:
 * most control and list updates first check isPlayingThisPlaylist, and shuffle and repeat modes
 * are persisted in shared preferences and pushed to both playlists. Long-pressing a list item
 * opens a context menu whose group ID selects an action (ringtone with a permission flow, sharing,
 * a track info dialog, cache downloads and playback) and whose item ID carries the list position.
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
 * Acts as its own click listener for the control bar buttons and as the adapter's item-click and
 * context-menu listener, so list taps arrive in onItemClick and menu building in
 * onCreateItemContextMenu.
 */
public class Audio71290 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

/**
 * Looked up lazily in setCurrentTime; the blink timer also toggles this view's visibility, so it
 * stays null until the first time text is set.
 */
private TextView currentTimeView;
private SeekBar seekBar;
/**
 * Set in onServiceConnected and cleared in onServiceDisconnected or onStop; playTrack binds again
 * only when this is false.
 */
private boolean serviceBound = false;
/**
 * Set before a bind request so onStart does not issue a second bind while one is in flight; onStop
 * clears it together with serviceBound.
 */
private boolean serviceStarting = false;
private boolean cacheBound;
/**
 * Taken from the binder's serviceRef when the player connection completes, and set to null in
 * onDestroy; almost every caller checks it for null first.
 */
private AudioService audioService;
/**
 * Set when the cache connection completes; when it is null, the download and delete menu actions
 * fall back to starting AudioCacheService with an intent instead of calling it directly.
 */
private AudioCacheService audioCacheService;
/**
 * Created with the activity, so posts run on the UI thread; metadata tasks use it to hand their
 * results back before touching dialogs and views.
 */
private final Handler handler = new Handler();
protected RecyclerView recyclerView;
protected LinearLayoutManager layoutManager;
/**
 * The activity's own playlist; it is replaced by the service's instance when the two match on
 * connect, and by the manager's playlist on PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts.
 */
private Playlist playlist;
private PlayerType streamType = PlayerType.STREAM;
/**
 * True only on a fresh start that did not come from the notification; the first of refreshList or
 * onServiceConnected that has both a playlist and a service consumes it, so autoplay happens at
 * most once.
 */
private boolean autoPlayPending;
/**
 * Track index from the AutoPlayTrack intent extra, or -1 for none; a requested track takes
 * priority over autoPlayPending and both are cleared together.
 */
private int autoPlayTrack = -1;
/**
 * Records that the refresh indicator should be shown while the menu item does not exist yet;
 * onCreateOptionsMenu applies it once refreshItem is found.
 */
private boolean refreshProgressPending;
/**
 * Keeps the refresh item in the options menu; it is true whenever the playlist is expandable, and
 * is saved and restored with the instance state.
 */
private boolean refreshNeeded;
/**
 * Result of Playlist.isExpandable for the track type and file arrays; it decides whether onStop
 * saves the playlist and whether onRestart reloads or expands it.
 */
private boolean playlistExpandable;
/**
 * -1 means the app name resource has not been looked up yet; onCreate resolves it once and the
 * share actions use it as a fallback title.
 */
int appNameResId = -1;
private CacheSession cacheInfoCallback;
private CacheSyncTask cacheSyncTask;
/**
 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
 */
private boolean configRetained;
/**
 * Static, so one checker is shared by every instance of this activity.
 */
private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
private static boolean enabled = true;

private int controlsColor;
private AudioServiceReceiver audioServiceReceiver;
private SetRingtoneReceiver ringtoneReceiver;
private PlaylistManagerReceiver playlistReceiver;
private LocalBroadcastManager localBroadcastManager;

/**
 * The options menu's refresh item, or null before the menu exists and when refresh was removed
 * from the menu; enableRefresh and disableRefresh both tolerate null.
 */
private MenuItem refreshItem;

/**
 * Created on first use by showToast and then reused, so a new message replaces the text of the one
 * on screen instead of queuing behind it.
 */
private Toast toast = null;
/**
 * These flags gate both adding the matching context menu entries and running the actions when they
 * are selected.
 */
private boolean ringtoneActionEnabled = true;
private boolean notificationActionEnabled = true;
private boolean alarmActionEnabled = true;
private boolean shareActionEnabled = true;
private boolean showShareAction = true;

// Kinds of pending permission requests, also used as request codes.
private static final int RINGTONE = 1;
/**
 * Besides naming the pending action, these values are passed as permission request codes, so
 * onRequestPermissionsResult can switch on them directly.
 */
private static final int NOTIFICATION_SOUND = 2;
private static final int ALARM_SOUND = 3;
/**
 * Dialog IDs share numbers with NOTIFICATION_SOUND and ALARM_SOUND, but they are used only with
 * showDialog and removeDialog, a separate numbering from permission request codes.
 */
private static final int ID_ITEM_INFO_DIALOG = 2;
private static final int ID_PROGRESS_DIALOG = 3;
/**
 * Request code for the system write-settings screen; onActivityResult matches it to resume the
 * pending ringtone action.
 */
private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
/**
 * Both pending fields hold -1 when nothing is waiting; they are set before a permission prompt and
 * reset after the answer, a denial or a cancelled dialog.
 */
private int pendingPermissionTrack = -1;
private int pendingPermissionType = -1;

/**
 * True while the track info dialog is open; onPrepareDialog fills the dialog only when it is set,
 * and the dialog's OK and cancel listeners clear it.
 */
boolean showingTrackInfo;

/**
 * Content view of the track info dialog, inflated in onCreateDialog and reused by onPrepareDialog
 * and onSaveInstanceState.
 */
private View infoView;
/**
 * Scroll offset of the description inside the info dialog; it is saved across recreation and
 * reapplied by a posted scrollTo.
 */
int infoScrollY;
/**
 * Saved under the "LastBad7Html" key and restored in onCreate, so the skip rule in isNewUrl
 * survives a configuration change.
 */
volatile String lastFailedUrl;       // the last URL from which metadata could not be retrieved
/**
 * These fields hold the text shown in the info dialog; a null or empty value hides that row's
 * heading, line and text.
 */
String trackInfoTitle;
String trackInfoAlbum;
String trackInfoArtist;
String trackInfoYear;
String trackInfoShoutcast;
String trackInfoDescription;
/**
 * Item whose info is being fetched; a non-null value makes onPrepareDialog start the fetch, and it
 * is saved as a parcelable so a restored activity keeps it.
 */
AudioItem pendingTrackInfoItem;
/**
 * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
 * cancel it.
 */
TrackInfoTask currentInfoTask;

/**
 * Both colors start from the same constant and are replaced by applyThemeColors; idle colors the
 * shuffle and repeat indicators when off, active colors the other controls.
 */
private int idleColor = -536870913, activeColor = -536870913;
/**
 * Mirrors the text last passed to setTrackTitle; other code compares it to the no_track string to
 * decide whether a title is already shown.
 */
private String statusText;
/**
 * Next visibility to apply on a blink tick, flipped after each tick.
 */
private boolean blinkVisible = false;
private ImageButton playButton;
private ImageButton pauseButton;
private TextView trackTitleView;
private TextView totalTimeView;

/**
 * Display rotation read in onCreate; -1 until then.
 */
private int displayRotation = -1;
    /**
     * Each tick flips the current time view between visible and invisible; it is started when
     * playback of this playlist is paused and stopped by stopBlinking.
     */
    private final BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Builds the share text for an item: the title followed by any of artist, album and year in
     * parentheses, then the URI for remote items; with no title it falls back to the URI alone.
     */
    private String formatTrackText(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                // Parts are joined with ", " inside one pair of parentheses; for example a title
                // "A" with artist "B", no album and year "2000" becomes "A (B, 2000)".
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // For a remote item the URI is appended after a space, so the shared text carries
                // the stream or file address.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                // Without a title the URI is used alone, and with neither a title nor a URI the
                // string stays empty before formatting.
                title = "";
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    title = item.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to format string, including when item is
        // null.
        return getString(R.string.listening_to, title);
    }
    /**
     * Polls the service for the playback position once a second; each run posts itself again only
     * while the service is playing, so the loop stops by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if ((audioService != null) && (seekBar != null)) {
                int position = audioService.getCurrentPosition();
                // The service reports -1 when it has no valid position; the time view then shows
                // 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // The next run is posted on the seek bar view, so updates are tied to that view.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Sets a ringtone, notification or alarm sound from the track at fromIndex once storage write
     * permission is granted; with permission already granted it acts at once, otherwise it asks
     * and onRequestPermissionsResult finishes the job.
     */
    private void requestStorageThenSet(int permissionType, int fromIndex) {
        // Indicate what kind of permission approval is pending.
        //
        pendingPermissionType = permissionType;
        // The track index is stored because the permission answer arrives later in a separate
        // callback that receives only the request code.
        pendingPermissionTrack = fromIndex;
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the explanation dialog comes first and the
            // permission is requested only after the positive button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Tell the user why the storage permission is needed,
                // then request it again if they approve.
                //
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    // pendingPermissionType doubles as the request code, so the
                                    // result callback can tell which sound type to set.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // User clicked the Permit button.
                                        //
                                        ActivityCompat.requestPermissions(
                                                Audio71290.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    // Deny and any other button discard the pending request so a
                                    // later permission result cannot act on a stale track.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // User clicked the Deny button.
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // User cancelled the dialog.
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // Request storage permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        } else {
            // Permission is already granted. Perform the action.
            switch (permissionType) {
                // Maps the activity's own type constant to the RingtoneManager type that
                // setAsRingtone and SetRingtoneService expect.
                case RINGTONE:
                    setAsRingtone(fromIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND:
                    setAsRingtone(fromIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND:
                    setAsRingtone(fromIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Nothing is pending once the action ran directly, so both fields go back to -1.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist file; the answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and onCreate passes 0 as the age limit
     * while track info is shown or being fetched and one day otherwise.
     */
    private void loadPlaylistFromFile(long maxAgeInMilliseconds) {

        // Load the playlist in the Audio PlaylistManager service.
        //
        Intent intent = new Intent(
                "com.pridetia.quranaudiolengkap30juz.Audio71290.PlaylistManager.action.LOAD",
                null,
                this,
                Audio71290_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                "Audio71290_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMilliseconds);
        // Loading runs in the manager service, so this returns before the playlist exists;
        // playlist stays as it was until the broadcast is handled.
        startService(intent);
    }

    /**
     * Player connection: on connect it takes the service, refreshes the controls, restarts
     * blinking for a paused track, reconciles the two playlists and runs any pending autoplay.
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder and the service is read from its serviceRef, so
            // audioService becomes null if that reference has already been cleared.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateControls();
            // Restart blinking if paused.
            //
            if ((audioService != null) &&
                    isPlayingThisPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                // A track paused before the activity bound would otherwise show a steady time;
                // blinking restarts only if the service is playing this playlist.
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // If the audio service has a playlist that matches the
            // activity's, use the service's playlist. If the service's
            // playlist is empty, give it the activity's playlist.
            //
            if ((playlist != null) && (audioService != null)) {
                Playlist p = audioService.getPlaylist();
                // An empty service gets the activity's playlist with autostart off, so connecting
                // alone never starts playback.
                if ((p == null) || (p.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(p)) {
                    playlist = p;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
                    if (a != null) {
                        a.setPlaylist(p);
                    }
                }
                // A requested track wins over autoplay of track 0, and both flags are cleared so
                // playback starts only once. As in refreshList, it plays only when the service is
                // stopped, or paused on another playlist.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // For example, with the service paused on this same playlist mayPlay is false, so
                // reopening the screen does not restart the paused track.
                boolean mayPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist);
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn from the saved modes because the service may have brought a
            // different playlist instance.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here; onStart checks it before binding again.
            serviceBound = false;
        }
    };

    /**
     * Cache connection: once connected, the service first loads "audio_cache.dat" and then merges
     * in and deletes this activity's own cache file, in that order.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.load("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio71290_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The cache info callback is dropped when the cache service goes away.
            cacheInfoCallback = null;
        }
    };

    /**
     * Plays the track at index: it marks the index in the playlist, hands the playlist to the
     * service, and sends the play action with the index as an extra.
     */
    private void playTrack(int index) {

        // Set the track in the playlist.
        //
        if (playlist != null) {
            // The index is set before the null checks, so even when no service is connected the
            // list shows the chosen track as current.
            playlist.setCurrentIndex(index);
        }

        // Get the item to play. If there is no audio adapter,
        // the item will be null.
        //
        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (a != null) ? (AudioItem) a.getItem(index) : null;
        // Without an adapter item or a connected service nothing is started; the track index set
        // above remains.
        if ((item == null) || (audioService == null)) {
            return;
        }

        // Make sure the activity's playlist is set in the audio service.
        //
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoStart(false);

        // Play the item. If the service is not bound yet, bind it.
        //
        Intent intent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", index);
        startService(intent);
        // Clearing the cached title view makes updateControls treat the title as missing and show
        // the service's now-playing text for the new track.
        trackTitleView = null;
        // startService keeps playback going after unbinding; bindService is added only when no
        // connection exists yet, and serviceStarting blocks a second bind from onStart.
        if (!serviceBound) {
            serviceStarting = true;
            this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateControls();
        }
    }

    /**
     * The view is looked up once and cached; onStop does not clear this one, unlike the title view
     * and the seek bar.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Returns the display name of a RingtoneManager type for error toasts; any type outside the
     * three handled ones throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int typeNameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(typeNameId);
    }

    private static String eventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * statusText is updated even when the view cannot be found, so saved state and the no_track
     * comparisons see the intended title.
     */
    private void setTrackTitle(String title) {

        // Set the title and assign the text view.
        //
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager service: an expander with the
     * fixed ID, saved modes and owner class is handed over first, then EXPAND runs with
     * SAVE_AFTER_EXPANDING set, and the result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {

        Intent intent = new Intent(
                "com.pridetia.quranaudiolengkap30juz.Audio71290.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio71290_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio71290/playlist_496147_504518_71290";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        // The built playlist is placed in the manager through its static setter before the expand
        // intent is sent.
        Audio71290_PlaylistManager.setCurrentPlaylist(expander.build());

        // Expand the playlist on the activity's manager instance.
        //
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio71290_track_files);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio71290_track_titles);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio71290_track_descriptions);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio71290_track_types);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                "Audio71290_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the refresh item's expanded state until the expanded or error broadcast calls
        // disableRefresh.
        enableRefresh();
    }

    /**
     * Installs the current playlist in the list, creating the adapter on first use, then restores
     * the saved scroll position and consumes any pending autoplay.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // Create the audio adapter and set it to the view,
        // or update the existing one.
        //
        PlaylistAdapter a;
        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times, as context, item click listener and context menu
            // listener, matching the interfaces it implements.
            a = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio71290);
            recyclerView.setAdapter(a);
        } else {
            a = (PlaylistAdapter) recyclerView.getAdapter();
            if (a != null ) {
                a.setPlaylist(playlist);
            }
        }

        // Restore the index of the topmost position on the list.
        //
        restoreListPosition();

        // Start the requested track, or the first track, if the
        // audio service is not busy with this playlist.
        //
        if ((playlist != null) && (audioService != null)) {
            // A requested track plays only when the service is stopped, or paused on another
            // playlist; either way the requests are cleared so they never fire twice.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * A named preferences file for the shuffle and repeat modes, separate from the
     * activity-private getPreferences file used for the list position.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences(
                "com.pridetia.quranaudiolengkap30juz.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * A saved mode wins; because getSavedRepeatMode falls back to OFF when the key is missing, the
     * playlist and service fallbacks below are reached only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;    // default
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: saved preference, then the playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;    // default
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            // valueOf needs the stored string to name an enum constant exactly; setRepeatMode
            // stores mode.name(), which satisfies that.
            repeatMode = Playlist.RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            // Reads the PLAYLIST_MODE key written by setPlaylistMode, defaulting to SEQUENTIAL.
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    preferences.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the stored listIndex, or to the top when none was saved; nothing happens before
     * the layout manager exists.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state and current track
     * when a playlist exists; commit writes synchronously, so the values are on disk before the
     * activity goes on.
     */
    private void saveListPosition() {
        int topIndex = 0;
        if (layoutManager != null) {
            topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no row fully visible, for example an empty list, position 0 is stored instead
            // of NO_POSITION.
            if (topIndex == RecyclerView.NO_POSITION) {
                topIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Returns true if the audio service exists and the service's
    // playlist matches the activity's playlist.
    //
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) &&
                ((playlist != null) &&
                        playlist.matches(audioService.getPlaylist())));
    }

    // Brings a newly loaded playlist in line with the audio service's
    // current track and playback state, then hands it to the service.
    //
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing changes; with a service that has no playlist
        // yet, the new playlist is handed over directly.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                // When the service still holds the activity's current playlist, no index work is
                // needed; otherwise the new playlist must describe the same tracks or the service
                // keeps its own.
                if (!audioPlaylist.isEqualTo(playlist)) {
                    if (!audioPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int trackIndex = audioPlaylist.getCurrentIndex();
                    // The service's stored index is trusted only if the item there is the one
                    // actually playing; otherwise the current item is looked up in the new
                    // playlist by item and then by URI.
                    if ((trackIndex == -1) ||
                            !AudioItem.areSame(
                                    audioPlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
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
                    // A lookup that found nothing leaves -1, which fails isValidIndex, so the new
                    // playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Playback state is copied so the new playlist reports the service's real state,
                // then the service takes over the new instance.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * SEQUENTIAL draws the shuffle icon in the idle color, SHUFFLE tints the current icon with the
     * active color, and any other mode resets to the idle look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = idleColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in the idle color, ONE_TRACK switches to the repeat-one icon in
     * the active color, and ALL_TRACKS shows the repeat icon in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = idleColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the activity's and the service's playlists, redraws the
     * indicator, saves the mode and shows an optional toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {

        // Set playlist mode in this activity's playlist object.
        //
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set the mode in the audio service's playlist, shuffling it
        // unless it is the activity's playlist that was just shuffled.
        //
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // hasSameOrder guards against reshuffling a service playlist that already carries the
            // activity's new order, so both keep the same sequence.
            if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        // Swap the play icons
        //
        updateShuffleIndicator(mode);

        // Save the mode.
        //
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // getSavedShuffleMode reads this value back, so the choice outlasts the activity.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Same steps as setPlaylistMode for the repeat mode, except that the service is told through
     * setRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {

        // Set the mode in the audio service.
        //
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Set playlist mode in this activity's playlist object.
        //
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save the mode.
        //
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and get no toast, while the indicator button passes a message.
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers dismissal by back or a touch outside.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Before Android 6.0 (API 23) apps need no runtime grant to write system settings, so this
     * returns true there.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * Only a reported phone type of PHONE_TYPE_NONE counts as no cellular radio; a missing
     * telephony service is treated as having one.
     */
    private boolean hasCellularRadio() {
        boolean hasCellularRadio = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ((telephony != null) && (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            hasCellularRadio = false;
        }
        return hasCellularRadio;
    }

    private static boolean isExternalStorageMounted() {
        // Only the fully mounted state counts; read-only or absent storage returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Null or empty messages are ignored, so callers may pass optional text.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Shows stream metadata for a live item: it clears the fetch state at once, then on the UI
     * thread removes the progress dialog, builds the dialog text and opens the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {

        // Remove the progress dialog and display the metadata dialog
        // on the UI thread.
        //
        currentInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            // May be called off the UI thread, so all dialog and field updates for display are
            // posted to the handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio71290.this.removeDialog(ID_PROGRESS_DIALOG);
                    String trackInfoShoutcast;
                    // TrackMetadata.empty() is compared by reference, so only that shared instance
                    // counts as no metadata.
                    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                        String newline = System.getProperty("line.separator");
                        // A non-empty stream title is placed under the item title after a blank
                        // line; for example title "A" and stream title "B" give "A", an empty
                        // line, then "B".
                        Audio71290.this.trackInfoTitle = (metadata.getStreamTitle().length() > 0) ?
                                (item.title + newline + newline + metadata.getStreamTitle()) :
                                item.title;

                        // Any non-zero online value selects the online status text.
                        String statusText = Audio71290.this.getString(
                                metadata.online != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline);
                        // The status, listener counts and bit rate each go on their own line, in
                        // that fixed order.
                        trackInfoShoutcast = statusText + newline;
                        String listenersText = Audio71290.this.getString(
                                R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners);
                        trackInfoShoutcast += listenersText + newline;
                        listenersText = Audio71290.this.getString(
                                R.string.metadata_peak_listeners,
                                metadata.peakListeners);
                        trackInfoShoutcast += listenersText + newline;
                        listenersText = Audio71290.this.getString(
                                R.string.metadata_max_listeners,
                                metadata.maxListeners);
                        trackInfoShoutcast += listenersText + newline;
                        String bitRateText = Audio71290.this.getString(
                                R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoShoutcast += bitRateText;
                    } else {
                        Audio71290.this.trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream items have no artist, album or year, so those rows are blanked and
                    // hidden.
                    Audio71290.this.trackInfoShoutcast = trackInfoShoutcast;
                    Audio71290.this.trackInfoArtist = "";
                    Audio71290.this.trackInfoAlbum = "";
                    Audio71290.this.trackInfoYear = "";
                    Audio71290.this.trackInfoDescription = item.description;
                    Audio71290.this.infoScrollY = 0;
                    Audio71290.this.showingTrackInfo = true;
                    Audio71290.this.showDialog(ID_ITEM_INFO_DIALOG);
                    Audio71290.this.isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * A null URL counts as not new, so such an item skips the stream fetch and shows empty
     * metadata.
     */
    private boolean isNewUrl(String url) {
        // Returns true if the URL is not the last one from which
        // metadata could not be retrieved.
        //
        boolean isNew = ((url != null) && !url.equals(lastFailedUrl));
        return isNew;
    }

    /**
     * Asks the user to allow writing system settings and, on the positive button, opens the system
     * screen for this package; onActivityResult re-checks the grant and continues with
     * requestStorageThenSet.
     */
    private void requestSettingsThenSet(int permissionType, int fromIndex) {
        // Indicate what kind of permission approval is pending.
        //
        pendingPermissionType = permissionType;
        pendingPermissionTrack = fromIndex;

        // Tell the user why the permission is needed,
        // then open the settings screen if they approve.
        //
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The answer comes back through onActivityResult under
                                // REQUEST_CODE_WRITE_SETTINGS.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Pause is shown only when the service is playing this playlist; otherwise play is shown, so
     * exactly one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean play = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (play) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Colors the control bar: -1 means take the active color from the toolbar theme, any other
     * value is used as is; the idle color is derived from the active one when the theme resolves.
     */
    private void applyThemeColors(int color) {

        // Get toolbar or default theme's text/foreground color to be used
        // for control bar images.
        //
        if (color == -1) {
            // If the toolbar theme attribute does not resolve, the active color keeps its previous
            // value.
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            activeColor = color;
        }

        // Get the toolbar's text color to be used for control bar images.
        //
        idleColor = activeColor;
        // The idle color starts equal to the active color and is replaced by the theme's inactive
        // variant only when the toolbar theme resolves.
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            idleColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), activeColor);
        }

        // Set color for Play and Pause buttons.
        //
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Set active color for track title and current time.
        //
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        // Set color indicator for Previous track and Next track buttons.
        //
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Set idle color for indicator for Shuffle and Repeat buttons.
        //
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
        }

        // Set active color for maximum track duration.
        //
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Runs the checks in order, storage mounted, playlist present, valid index, not a live stream,
     * ringtone needing a radio, and reports the first failure with a long toast; only when all
     * pass does SetRingtoneService receive the item, the playlist folder and the type.
     */
    private void setAsRingtone(int fromPosition, int type) {

        if (!isExternalStorageMounted()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // Get the item to set.
        //
        AudioItem item = playlist.isValidIndex(fromPosition) ? playlist.getItem(fromPosition) : null;
        if (item == null) {
            Toast.makeText(
                    this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // Live streams cannot be set, and ringtones cannot be set on
        // devices without a phone radio. Otherwise the SetRingtoneService
        // sets the sound.
        //
        if (item.type.isLiveStream()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        } else if (!hasCellularRadio() &&
                (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(
                    this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG)
                    .show();
        } else {
            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
            setRingtoneIntent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
            setRingtoneIntent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER",
                    playlist.folder);
            setRingtoneIntent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", type);
            startService(setRingtoneIntent);
        }
    }

    /**
     * Looked up once and cached until onStop is reached.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Saves the playlist to its JSON file through the manager service; the playlist is handed over
     * through the static setter before the SAVE intent, and completion is broadcast as
     * PLAYLIST_SAVED.
     */
    private void savePlaylist() {

        Intent intent = new Intent(
                "com.pridetia.quranaudiolengkap30juz.Audio71290.PlaylistManager.action.SAVE",
                null,
                this,
                Audio71290_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                "Audio71290_playlist.json");

        // Hand the playlist to the manager.
        //
        Audio71290_PlaylistManager.setCurrentPlaylist(playlist);

        // Save the playlist in the manager's thread.
        //
        startService(intent);
    }

    /**
     * Restores visibility after stopping, because the timer may have left the time view invisible
     * mid-blink.
     */
    private void stopBlinking() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With no menu item yet, the request is remembered in refreshProgressPending and applied when
     * onCreateOptionsMenu runs.
     */
    private void enableRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    /**
     * Always clears the pending flag, so a collapse before the menu exists cancels a queued
     * expand.
     */
    private void disableRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshProgressPending = false;
    }

    /**
     * Syncs the whole control bar with the service: when it plays this playlist the seek bar is
     * enabled and filled and updates start; otherwise every control is reset to the no-track
     * state.
     */
    private void updateControls() {
        // If the progress bar exists...
        //
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // If the audio service exists and is playing this playlist...
            //
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {

                    // Get the track's maximum duration and set in seek bar.
                    //
                    seekBar.setMax(audioService.getDuration());

                    // Update the track title if none is shown.
                    //
                    if ((trackTitleView == null) ||
                            (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Show the track's current position in the seek bar
                    // and the current time TextView.
                    //
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // The service reports -1 for an unknown duration; 0:00 is shown instead.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Only one update chain is started here; progressUpdater keeps rescheduling
                    // itself while playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener replaces the previous one on each call, so only one listener is
                // ever attached.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // If the user changed the seek bar, update
                                // the audio player if it plays this playlist,
                                // and update the current time text view.
                                //
                                if (fromUser && (audioService != null)) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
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

            }
            else {
                // Playback of another playlist or no service resets the bar, buttons, times and
                // title, stops blinking and redraws the list so no row stays marked as playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Refresh the items in the list.
                //
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


@Override
protected boolean isDetailActivity() {
    return false;
}

@Override
protected String getActivityTypeForAnalytics() {
    return "Audio";
}

/**
 * Names the parent activities from a string array resource; the base class uses them for up
 * navigation checks.
 */
@Override
public String[] getParentClassNamesArray() {
    // Return the Activity's parent class names.
    return getResources().getStringArray(R.array.activity_000_classes);
}

@Override
protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
}

@Override
protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio71290_activity_title);
}
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The base class calls this to set the layout before the views below are looked up.
     */
    @Override
    protected void setContentView() {
        // Set the Activity's main view.
        //
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen, restores saved dialog and refresh state, decides on autoplay and starts
     * obtaining the playlist either from the manager service or directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Always call the superclass method first.
        //
        super.onCreate(savedInstanceState);

        // Get LocalBroadcastManager
        //
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title.
        //
        int stringId = R.string.Audio71290_activity_title;
        setToolbarTitle(stringId);

        boolean isConfigSaved = false;
        // The stub is replaced by the music_controls layout; with NO_ID as the inflated ID the
        // inflated view keeps the ID from its own layout.
        ViewStub listControlsStub =
                (ViewStub) findViewById(R.id.music_controls);
        if (listControlsStub != null) {
            listControlsStub.setLayoutResource(R.layout.music_controls);
            listControlsStub.setInflatedId(View.NO_ID);
            boolean matchFound = (listControlsStub.inflate() != null);
            if (!matchFound) {
                listControlsStub.setVisibility(View.GONE);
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

        // Set listeners for the other control buttons.
        //
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Get a reference to the activity's recycler view,
        // and define a layout manager for the recycler view
        // to use.
        //
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that item changes do not alter its own size, so it
        // need not re-measure itself on each change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Restore the saved state.
        //
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isConfigSaved = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                isConfigSaved = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Set title bar item to its original text.
            //
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Autoplay a requested track, or the first track when the
        // activity is freshly started and not from the notification.
        //
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The extra is read only on a fresh start, so a recreation after rotation does not
            // start the requested track again.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // For example, a launch from the notification sets fromNotification, leaving
        // autoPlayPending false so the current playback is not replaced.
        autoPlayPending = ((savedInstanceState == null) && !fromNotification);

        // Unless the Playlist Manager is already loading or expanding
        // the playlist, load an expandable playlist from its file or
        // build the playlist from the array resources.
        //
        if (Audio71290_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio71290_track_types, R.array.Audio71290_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Refresh is shown only while the manager is expanding, not while it is only loading.
            if (Audio71290_PlaylistManager.isExpanding(this)) {
                enableRefresh();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio71290_track_types,
                    R.array.Audio71290_track_files);
            if (playlistExpandable) {
                // Show a refresh button during expansion.
                //
                refreshNeeded = true;

                // Limit the saved file's age to one day unless track
                // info is being shown or retrieved.
                //
                boolean refreshSavedFile =
                        !showingTrackInfo && !isConfigSaved;
                // One day is 1000 × 60 × 60 × 24 = 86,400,000 ms.
                long maxAgeInMilliseconds = refreshSavedFile ?
                        1000 * 60 * 60 * 24 : 0;
                loadPlaylistFromFile(maxAgeInMilliseconds);
            } else {
                // Create a new playlist and populate it.
                //
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.id = "Audio71290/playlist_496147_504518_71290";
                Playlist.PlaylistExpander arrays = pe.fromResources(this,
                        R.array.Audio71290_track_files,
                        R.array.Audio71290_track_titles,
                        R.array.Audio71290_track_descriptions,
                        R.array.Audio71290_track_types);
                arrays.source = Playlist.PlaylistSource.AUTOMATIC;
                arrays.shuffleMode = getShuffleMode();
                arrays.repeatMode = getRepeatMode();
                arrays.ownerClassName = this.getClass().getName();
                playlist = arrays.build();
                refreshList();
            }
        }
        // Makes the volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(
                this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Starts with theme colors; onToolbarSwatchReady can later call applyThemeColors again
        // with a toolbar text color.
        applyThemeColors(-1);
    }
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Shows share as an action icon when enabled, keeps the refresh item only when refreshNeeded,
     * and applies a queued refresh indicator now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is captured here because enableRefresh and disableRefresh work through it.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                enableRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu opens; any
     * shuffle mode other than SEQUENTIAL checks the "on" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle mode.
        //
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        // Check the current repeat mode.
        //
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                // OFF and any unknown mode keep the default repeat_mode_off entry.
                switch (getRepeatMode()) {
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
     * Handles a selected options menu item.
     *
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to
     * proceed, true to consume it here.
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat entries act only when a playlist exists; otherwise the item goes to
                // the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.goto_current_track:
                consumed = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                consumed = true;
                // Share text comes from the service's now-playing text plus the URL for a remote
                // item, else from the playlist's current track, else the app name.
                String title = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    // Set the title to "Listening to {x}" where "{x}" is the
                    // service's track title.
                    //
                    String trackText = audioService.getNowPlayingText();
                    if ((trackText != null) && (trackText.length() > 0) &&
                            !trackText.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackText);
                    }

                    // If the item is a web URL, append it to the name with a space.
                    //
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isRemote())) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    title = formatTrackText(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                // The stop action goes through startService so the service handles it like the
                // control bar stop.
                consumed = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio71290.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.refresh:
                consumed = true;
                // The list position is saved first so refreshList can restore it when the expanded
                // playlist arrives.
                saveListPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;
            default:
                break;
        }
        return (consumed || super.onOptionsItemSelected(item));
    }
    /**
     * Handles a selected item of a list item's context menu. The menu
     * item ID holds the list position of the long-clicked item, and the
     * group ID holds the selected action.
     *
     * @param item The context menu item that was selected.
     * @return boolean Return false to allow normal context menu processing
     * to proceed, true to consume it here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // A menu item ID of -1 carries no list position and is left to the superclass.
        int menuItemId = item.getItemId();
        if (menuItemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                if (ringtoneActionEnabled) {
                    // Write-settings access is checked first; without it the settings screen is
                    // requested, and the storage permission step follows from onActivityResult.
                    if (canWriteSettings()) {
                        requestStorageThenSet(RINGTONE, menuItemId);
                    } else {
                        requestSettingsThenSet(RINGTONE, menuItemId);
                    }
                }
                break;
            case 2:
                if (notificationActionEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(NOTIFICATION_SOUND, menuItemId);
                    } else {
                        requestSettingsThenSet(NOTIFICATION_SOUND, menuItemId);
                    }
                }
                break;
            case 3:
                if (alarmActionEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(ALARM_SOUND, menuItemId);
                    } else {
                        requestSettingsThenSet(ALARM_SOUND, menuItemId);
                    }
                }
                break;
            case 4:
                if (shareActionEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(menuItemId);
                        if (selectedItem != null) {
                            // Set the title to "Listening to {x}" where "{x}" is the
                            // track's title followed by its tags in parentheses.
                            //
                            String title = formatTrackText(selectedItem);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            // Report that unable to get selected playlist item.
                            //
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        // Report that playlist is null.
                        //
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(menuItemId);
                    if (selectedItem != null) {
                        pendingTrackInfoItem = selectedItem;
                        // Showing the progress dialog makes onPrepareDialog start the metadata
                        // fetch for pendingTrackInfoItem.
                        showDialog(ID_PROGRESS_DIALOG);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(menuItemId);
                    // Only downloadable items that are not live streams can be cached.
                    if ((selectedItem != null) && (selectedItem.isDownloadable()) && !selectedItem.type.isLiveStream()) {
                        // Create an intent to start playback when the
                        // download completes.
                        //
                        int requestCode = IdGenerator.next();
                        Playlist p = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent(
                                "com.pridetia.quranaudiolengkap30juz.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", menuItemId);
                        // Player type 0 is the same value the play button and onStart send.
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", p.id);
                        }
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio71290_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
                        }

                        // Create an intent that loads the current playlist
                        // when the audio service is restarted after
                        // downloading.
                        //
                        Intent loadIntent = Audio71290_PlaylistManager.createLoadIntent(
                                this, "Audio71290_playlist.json");

                        // Embed the load intent in the play intent's extras.
                        //
                        playIntent.putExtra(
                                "com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // Wrap the play intent in a PendingIntent.
                        //
                        PendingIntent pe = PendingIntent.getService(
                                this, requestCode, playIntent, 0);

                        // Download the item to the cache, or report an error
                        // if the PendingIntent could not be created.
                        //
                        if (pe != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with autoplay set carries the PendingIntent to the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, pe);
                            } else {
                                Intent intent = new Intent(
                                        "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", pe);
                                startService(intent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(menuItemId);
                    if ((selectedItem != null) && (selectedItem.isDownloadable()) && !selectedItem.type.isLiveStream()) {

                        // Download the item with the cache service if it is
                        // bound, otherwise by starting the service.
                        //
                        Intent intent;
                        // Same bound-or-intent choice as above, but with autoplay off and no
                        // PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.downloadSimple(selectedItem.uri);
                        } else {
                            intent = new Intent(
                                    "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the selection does nothing.
                if ((playlist != null) && (audioCacheService != null)) {
                    // Cancel the download.
                    //
                    AudioItem selectedItem = playlist.getItem(menuItemId);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(menuItemId);
                    if (selectedItem != null) {
                        // If the file cache service exists, delete using the service.
                        // Otherwise, start the service to delete the item.
                        //
                        Intent intent;
                        // Deleting works either way, directly on the bound service or through a
                        // DELETE intent.
                        if (audioCacheService != null) {
                            audioCacheService.delete(selectedItem.uri);
                        } else {
                            intent = new Intent(
                                    "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    // Resets the track's saved position to 0. The player seeks only when it plays
                    // this playlist and the item is its current one. The cache's stored progress is
                    // reset whenever the cache service is bound, and the list is redrawn after
                    // either reset.
                    boolean serviceUpdate = playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(menuItemId);
                    boolean cacheUpdate = (audioCacheService != null);
                    if (serviceUpdate || cacheUpdate) {
                        if (serviceUpdate) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String key = playlist.getUri(menuItemId);
                                audioCacheService.setProgress2(key, 0);
                            }
                            cacheUpdate = true;
                        } else if (audioCacheService != null) {
                            String key = playlist.getUri(menuItemId);
                            audioCacheService.setProgress2(key, 0);
                            cacheUpdate = true;
                        }
                        if (cacheUpdate) {
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null) {
                                a.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            // Both groups play the long-pressed track, the same as a tap.
            case 14:
            case 15:
                // Play the item at the long-clicked position.
                //
                playTrack(menuItemId);
                eventName();
                getActivityTitleForAnalytics();
                break;
            case 17:
                // Stop and pause act only when the item is the current track of the service's
                // playlist, so they cannot stop another playlist's playback.
                if ((audioService != null) && (playlist != null) &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(menuItemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    // autoStart is cleared before stopping so the service does not start the track
                    // again on its own.
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio71290.this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case 16:
                if ((audioService != null) && (playlist != null) &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(menuItemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            Audio71290.this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }
    /**
     * Creates the two managed dialogs: the info dialog, whose OK and cancel both clear
     * showingTrackInfo, and the indeterminate progress dialog, whose cancel aborts the running
     * fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case ID_ITEM_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in infoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                infoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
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
            case ID_PROGRESS_DIALOG:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only has an effect while a task is running; it then clears
                        // the fetch state and removes the dialog so it is rebuilt next time.
                        if (Audio71290.this.currentInfoTask != null) {
                            Audio71290.this.currentInfoTask.cancel(true);
                            Audio71290.this.currentInfoTask = null;
                            Audio71290.this.pendingTrackInfoItem = null;
                            Audio71290.this.removeDialog(Audio71290.ID_PROGRESS_DIALOG);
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
     * Runs each time a managed dialog is shown: the info dialog gets its rows filled from the
     * trackInfo fields, and the progress dialog starts the fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        switch (id) {
            case ID_ITEM_INFO_DIALOG:
                if (showingTrackInfo) {
                    if (infoView != null) {
                        TextView titleView = (TextView) infoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            // An empty title falls back to the track_has_no_title text; the other
                            // rows are hidden when empty.
                            String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                                    trackInfoTitle :
                                    getString(R.string.track_has_no_title);
                            titleView.setText(title);
                        }
                        View heading = infoView.findViewById(R.id.artist_heading);
                        View line = infoView.findViewById(R.id.artist_line);
                        TextView metadataView = (TextView) infoView.findViewById(R.id.artist_text);
                        // Each metadata row shows or hides its heading, divider line and text
                        // together.
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (metadataView != null) {
                                metadataView.setText(trackInfoArtist);
                                metadataView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (metadataView != null) {
                                metadataView.setVisibility(View.GONE);
                            }
                        }
                        heading = infoView.findViewById(R.id.album_heading);
                        line = infoView.findViewById(R.id.album_line);
                        metadataView = (TextView) infoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (metadataView != null) {
                                metadataView.setText(trackInfoAlbum);
                                metadataView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (metadataView != null) {
                                metadataView.setVisibility(View.GONE);
                            }
                        }
                        heading = infoView.findViewById(R.id.year_heading);
                        line = infoView.findViewById(R.id.year_line);
                        metadataView = (TextView) infoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (metadataView != null) {
                                metadataView.setText(trackInfoYear);
                                metadataView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (metadataView != null) {
                                metadataView.setVisibility(View.GONE);
                            }
                        }
                        heading = infoView.findViewById(R.id.shoutcast_heading);
                        line = infoView.findViewById(R.id.shoutcast_line);
                        metadataView = (TextView) infoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (metadataView != null) {
                                metadataView.setText(trackInfoShoutcast);
                                metadataView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (metadataView != null) {
                                metadataView.setVisibility(View.GONE);
                            }
                        }
                        heading = infoView.findViewById(R.id.description_heading);
                        line = infoView.findViewById(R.id.description_line);
                        metadataView = (TextView) infoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (metadataView != null) {
                                metadataView.setText(trackInfoDescription);
                                metadataView.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after the dialog is laid out;
                                // scrolling sooner would have no content height to scroll through.
                                final ScrollView scrollView =
                                        (ScrollView) infoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, infoScrollY);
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
                            if (metadataView != null) {
                                metadataView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case ID_PROGRESS_DIALOG:
                if (pendingTrackInfoItem != null) {
                    // Live streams fetch stream metadata; other items read tags from an asset or a
                    // file.
                    if (pendingTrackInfoItem.type.isLiveStream()) {
                        // Download the stream metadata from the URL in another
                        // thread, unless it could not be retrieved from that URL
                        // the last time.
                        //
                        if (isNewUrl(pendingTrackInfoItem.uri)) {
                            final AudioItem item = pendingTrackInfoItem;
                            StreamInfoTask streamTask = new StreamInfoTask(new Audio71290MetadataListener(this, item));
                            currentInfoTask = streamTask;
                            // The task's result reaches the listener built with this activity and
                            // item.
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(pendingTrackInfoItem, TrackMetadata.empty());
                        }
                    } else {
                        final AudioItem item = pendingTrackInfoItem;
                        // Shared by the asset and file tasks; it clears the fetch state and posts
                        // the dialog update to the UI thread.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo metadata) {
                                currentInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio71290.this.removeDialog(ID_PROGRESS_DIALOG);
                                            Audio71290.this.trackInfoTitle = item.title;
                                            Audio71290.this.trackInfoShoutcast = "";
                                            Audio71290.this.trackInfoDescription = item.description;
                                            if (metadata != null) {
                                                String trackInfoYear = null;
                                                // An empty year leaves trackInfoYear null, which
                                                // hides the year row.
                                                if (metadata.year.length() > 0) {
                                                    trackInfoYear = "" + metadata.year;
                                                }
                                                Audio71290.this.trackInfoAlbum = metadata.album;
                                                Audio71290.this.trackInfoArtist = metadata.artist;
                                                Audio71290.this.trackInfoYear = trackInfoYear;
                                            } else {
                                                Audio71290.this.trackInfoAlbum = "";
                                                Audio71290.this.trackInfoArtist = "";
                                                Audio71290.this.trackInfoYear = null;
                                                // For an asset, a failed metadata read is also
                                                // reported by a toast. The dialog is still shown
                                                // with the title and description.
                                                if (item.isAsset()) {
                                                    String error = getString(R.string.error_asset_metadata, item.uri);
                                                    showToast(error);
                                                }
                                            }
                                            Audio71290.this.infoScrollY = 0;
                                            Audio71290.this.showingTrackInfo = true;
                                            Audio71290.this.showDialog(ID_ITEM_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset names are relative to the playlist folder; for example folder "a"
                        // and URI "b.mp3" open "a/b.mp3".
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            currentInfoTask = assetTask;
                            try {
                                String fileName = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if ((folder != null) && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            String error = getString(R.string.error_asset_metadata, item.uri);
                                            showToast(error);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset items are read by path or URI in a background task.
                            FileMetadataTask fileTask = new FileMetadataTask(callback);
                            currentInfoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch, so an unknown-error toast
                    // is posted instead.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                String error = getString(R.string.error_unknown_could_not_get_metadata);
                                showToast(error);
                            }
                        });
                    }
                }
                break;
        }
    }
    /**
     * Routes the control bar buttons; play, pause and stop go to the service as intents, while
     * previous and next move the local playlist when the service is busy elsewhere.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch(v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Play hands over the activity's playlist and starts its current index, or
                    // index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent serviceIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            Audio71290.this,
                            audioService.getClass());
                    serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra(
                            "com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE",
                            0);
                    startService(serviceIntent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            Audio71290.this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio71290.this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.prev:
                // While the service plays this playlist it handles the previous action; otherwise
                // only the activity's playlist index moves and the list is redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            Audio71290.this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            Audio71290.this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        // MANUAL marks the move as user-driven for the playlist's advance logic.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between the two modes, with a toast announcing the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycle the repeat mode.
                //
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(
                                mode,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(
                                mode,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(
                                mode,
                                getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * cache syncing, unbinds the player and unregisters all three receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable &&
                !Audio71290_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also clears serviceStarting, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // Each receiver is set to null after unregistering so onStart creates and registers a
        // fresh one.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister playlist manager broadcast receiver.
        //
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        disableRefresh();
    }

    /**
     * A background color other than -1 tints the control bar; the text color is always passed on
     * to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            controlsColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * After the write-settings screen returns, the ringtone flow continues only if the grant is
     * now present and a request is still pending.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                // Check for permission again.
                //
                if (canWriteSettings()) {
                    if ((pendingPermissionType != -1) &&
                            (pendingPermissionTrack != -1)) {
                        requestStorageThenSet(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    /**
     * Request codes equal the sound type constants; a grant sets the sound for the stored track,
     * and a denial or empty result arrays do nothing.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {
        switch (requestCode) {
            case RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared after every result, including codes passed to the superclass.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change.
        configRetained = true;
        Object object = super.onRetainCustomNonConfigurationInstance();
        return object;
    }

    @Override
    public void onPause() {
        // Save the index of the topmost position on the list.
        //
        super.onPause();
        // The list position is saved on every pause, so refreshList can restore it later.
        saveListPosition();
        configRetained = false;
    }
    /**
     * Saves the dialog fields and refresh flags under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save the track info dialog state and the refresh flags.
        //
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (infoView != null)) {
            View descriptionScrollView = infoView.findViewById(R.id.scrollview);
            if (descriptionScrollView != null) {
                // The live scroll offset is read from the dialog only while it is shown; otherwise
                // the stored infoScrollY is written.
                infoScrollY = descriptionScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the title currently in the title bar to display
        // after restoring the activity.
        //
        outState.putString("StatusText", statusText);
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
     * Negative indexes come from view holders without a position and are ignored.
     */
    @Override
    public void onItemClick(int index) {
        // Invalid view holder index
        if (index < 0) return;

        // Play the clicked item.
        //
        playTrack(index);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a list item's context menu: the group ID names the action and the item ID is the list
     * position, which onContextItemSelected reads back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with a cellular radio, matching the check
            // in setAsRingtone.
            if (ringtoneActionEnabled && hasCellularRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationActionEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmActionEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareActionEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the ad into the same content layout used in onCreate.
        AdHelper.loadAd(
                this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    /**
     * For an expandable playlist, the manager's last status decides: EXPANDED expands again, SAVED
     * reloads the file with a one-day age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // Refresh the ad. If the Playlist Manager has expanded the
            // playlist, expand it again; if it has saved it, reload it.
            //
            AdHelper.reset();

            PlaylistStatus status = Audio71290_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels a running metadata task and drops the service reference before the superclass tears
     * the activity down.
     */
    @Override
    public void onDestroy()
    {
        if (currentInfoTask != null) {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        stopBlinking();
        super.onDestroy();
    }

    /**
     * Binds the player with a START intent and registers the three local receivers, then updates
     * the controls from whatever state is known.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get preferred player type.
        //
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service so the controls can be updated
        // with the track, state and position.
        //
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent(
                    "com.pridetia.quranaudiolengkap30juz.audio.action.START",
                    null,
                    Audio71290.this,
                    AudioService.class);
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Create AudioServiceReceiver if not created.
        //
        final String stateChanged =
                "com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED";
        final String positionChanged =
                "com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED";
        final String trackChanged =
                "com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED";
        final String nowPlayingTextChanged =
                "com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED";
        final String audioError =
                "com.pridetia.quranaudiolengkap30juz.broadcast.ERROR";
        // Receivers are created only when missing; onStop nulls them, so each start registers
        // exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter =
                    new IntentFilter(stateChanged);
            audioServiceFilter.addAction(nowPlayingTextChanged);
            audioServiceFilter.addAction(positionChanged);
            audioServiceFilter.addAction(trackChanged);
            audioServiceFilter.addAction(audioError);
            // The default category is added to each filter alongside the actions.
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver,
                        audioServiceFilter);
            }
        }

        // Create SetRingtoneReceiver if not created.
        //
        final String ringtoneSet =
                "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET";
        final String ringtoneError =
                "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR";
        if (ringtoneReceiver == null) {
            IntentFilter setRingtoneFilter =
                    new IntentFilter(ringtoneSet);
            setRingtoneFilter.addAction(ringtoneError);
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        ringtoneReceiver,
                        setRingtoneFilter);
            }
        }

        // Create PlaylistManagerReceiver if not created.
        //
        final String loaded =
                "com.pridetia.quranaudiolengkap30juz.Audio71290.PlaylistManager.broadcast.PLAYLIST_LOADED";
        final String notLoaded =
                "com.pridetia.quranaudiolengkap30juz.Audio71290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        final String saved =
                "com.pridetia.quranaudiolengkap30juz.Audio71290.PlaylistManager.broadcast.PLAYLIST_SAVED";
        final String expanded =
                "com.pridetia.quranaudiolengkap30juz.Audio71290.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        final String error =
                "com.pridetia.quranaudiolengkap30juz.Audio71290.PlaylistManager.broadcast.ERROR";
        if (playlistReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter(loaded);
            playlistManagerFilter.addAction(notLoaded);
            playlistManagerFilter.addAction(saved);
            playlistManagerFilter.addAction(expanded);
            playlistManagerFilter.addAction(error);
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistReceiver,
                        playlistManagerFilter);
            }
        }
        // Runs before the service connects, so the controls first show the no-track state until
        // onServiceConnected updates them.
        updateControls();
    }


    /**
     * Background pass over the playlist that reconciles cache entries with the files on disk and
     * with what the player is doing, returning whether anything changed so onPostExecute can
     * redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio71290 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean updated = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean cacheMP3s = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                AudioItem currentItem;
                if (activity.audioService != null) {

                    // Check if the activity and audio service playlists match.
                    //
                    boolean matches = activity.playlist.matches(
                            activity.audioService.getPlaylist());
                    // When the playlists differ, an empty item is used so no entry counts as the
                    // one playing.
                    currentItem = matches ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; ++i) {

                        // Exit loop if the task is cancelled.
                        //
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (activity.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // An entry marked downloaded whose file is missing is unmarked; with
                            // caching disabled mp3Exists is false, so every downloaded entry is
                            // unmarked.
                            if (cacheItem.downloaded) {
                                boolean mp3Exists = (cacheMP3s &&
                                        (activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        new File(activity.audioCacheService.getFilePath(
                                                cacheItem.fileName)).exists());
                                if (!mp3Exists) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean mp3Exists = (cacheMP3s &&
                                        (activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        new File(activity.audioCacheService.getFilePath(
                                                cacheItem.fileName)).exists());
                                if (mp3Exists) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued items that can be downloaded are
                            // started here.
                            if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadSimple(item.uri);
                                }
                            } else if (((state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING)) &&
                                    !(matches && isCurrentItem)) {
                                activity.audioCacheService.setStatus(
                                        uri, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // Ensure that the item currently playing is in a playing state.
                        //
                        if (matches && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(
                                            uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(
                                            uri, CacheItem.CacheState.PLAYING);
                                }
                                updated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(
                                        uri, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run; playing states are left as they
                    // are.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; ++i) {

                        // Exit loop if the task is cancelled.
                        //
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                boolean mp3Exists = (cacheMP3s &&
                                        (activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        new File(activity.audioCacheService.getFilePath(
                                                cacheItem.fileName)).exists());
                                if (!mp3Exists) {
                                    activity.audioCacheService.setDownloaded(
                                            uri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean mp3Exists = (cacheMP3s &&
                                        (activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        new File(activity.audioCacheService.getFilePath(
                                                cacheItem.fileName)).exists());
                                if (mp3Exists) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(
                                            uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return updated;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Only an uncancelled pass that changed something redraws the list.
            boolean updated = (Boolean) result;
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    // Notify the list view that items have changed.
                    //
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    /**
     * Handles the manager's broadcasts: a loaded or expanded playlist replaces the activity's, a
     * missing file triggers expansion, and an expansion error hides the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.quranaudiolengkap30juz.Audio71290.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // The service gets the new playlist only if its playlist
                // is empty or matches the activity's.
                //
                boolean reset = !((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                                !audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio71290_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The saved modes are applied because the stored or expanded playlist may
                    // carry different ones.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved again through the manager right after it is
                    // installed.
                    savePlaylist();
                    if (reset) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Controls and blinking are refreshed because the service may already be
                    // playing or paused on this playlist.
                    updateControls();

                    // Restart blinking if paused.
                    //
                    if ((audioService != null) &&
                            isPlayingThisPlaylist() &&
                            (audioService.getState()
                                    == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Expand the playlist and save it to a file.
                expandPlaylist();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71290.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // Same handover rule as for a loaded playlist; no save here because the expand
                // request already asked the manager to save.
                boolean reset = !((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                                !audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio71290_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (reset) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Expansion is finished, so the refresh indicator is collapsed whether or not a
                // playlist was delivered.
                disableRefresh();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71290.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71290.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String error = intent.getStringExtra(
                        "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING changes
                // the screen.
                PlaylistStatus status = (error != null) ?
                        PlaylistStatus.valueOf(error) : null;
                if (status != null) {
                    switch (status) {
                        case ERROR_EXPANDING:
                            disableRefresh();
                            break;
                        default:
                            break;
                    }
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
     * Updates the control bar from player broadcasts; every broadcast is ignored unless the
     * service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra(
                        "com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE",
                        0);
                // The state extra holds a PlaybackState constant name.
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    default:
                        break;
                    // Preparing shows the new track's title and the pause button, and resets the
                    // time and seek bar.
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
                    // Stopped resets the seek bar and time and blanks the title, unless the
                    // no_track text is already shown.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing re-runs updateControls, which also restarts the once-a-second
                        // progress updates.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }
                // Any state change redraws the list so row indicators follow the player.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions from the service move the seek bar and time without seeking, since
                // setProgress from code is not a user change.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlaying = intent.getStringExtra(
                        "com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder; while stopped, any new text blanks
                // the title unless the placeholder is already shown.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() ==
                                AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                // Errors replace the track title; a broadcast without a message changes nothing.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}

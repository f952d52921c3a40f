/*
 * Shows a playlist of audio tracks with a player bar (play, pause, previous, next, seek bar,
 * shuffle and repeat) and drives a separate AudioService through start intents while mirroring the
 * service's state from local broadcasts. The playlist is either built directly from resource
 * arrays or obtained from the playlist manager service, which answers LOAD, EXPAND and SAVE
 * requests with broadcasts that PlaylistManagerReceiver turns into a new playlist and pushes to
 * the service. onStart binds the service and registers the receivers, and onStop saves, unbinds
 * and unregisters them, so service-dependent code must allow audioService to be null. Shuffle and
 * repeat modes are persisted in shared preferences and applied to both the activity's playlist and
 * the service's. The track context menu opens track-info dialogs filled by background metadata
 * tasks, sets tracks as ringtone, notification or alarm sound behind two permission steps, shares
 * track text, and drives cache downloads and deletions.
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
import android.content.res.AssetManager;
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
 * Acts as its own click listener for the player buttons and as the adapter's item-click and
 * context-menu listener, so list rows and buttons all end in methods of this class.
 */
public class Audio71273 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent is
     * reachable from this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo, and the share actions use it to
     * name the app when no track text is available.
     */
    int appNameResId = -1;
    /**
     * Set in onServiceConnected and cleared in onStop after unbinding; together with
     * serviceBindRequested it stops onStart and playTrack from binding a second time.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment a bind is issued until onStop unbinds, so a bind that has not yet
     * connected is not repeated.
     */
    private boolean serviceBindRequested = false;
    /**
     * Taken from the binder when the connection completes and cleared in onDestroy; almost every
     * control path checks it for null before use.
     */
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by cacheServiceConnection; when it is null the cache actions fall back to start
     * intents sent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The activity's own playlist; it may be a different object from the service's playlist, and
     * matches() decides whether the service is working on this one.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays describe a playlist the manager must expand; kept across
     * recreation and used by onStop to save and by onRestart to reload.
     */
    private boolean playlistExpandable;
    /**
     * Ringtone request in progress: 1 ringtone, 2 notification, 3 alarm, -1 none; with
     * pendingTrackIndex it survives the trip through the permission dialog or the system settings
     * screen.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private CacheSyncTask cacheTask;
    private CacheSession.Listener cacheBinding;
    private Toast toast = null;
    private MenuItem refreshMenuItem;
    /**
     * Overwritten by applyThemeColor from onCreate and onToolbarSwatchReady; the play, pause,
     * prev, next buttons and time texts are tinted with it.
     */
    private int themeColor = -536870913;
    /**
     * Derived from themeColor in applyThemeColor; used for the shuffle and repeat indicators when
     * those modes are off.
     */
    private int secondaryColor = -536870913;
    /**
     * Set when showRefreshAction runs before the options menu exists, so onCreateOptionsMenu can
     * expand the refresh item once it is created; saved in instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True only on a fresh launch that did not come from the notification; consumed once by
     * whichever of onServiceConnected or refreshPlaylistView first sees both a playlist and a
     * service.
     */
    private boolean shouldAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean isRetaining;
    /**
     * The four menu flags decide which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Controls whether the toolbar share item is shown always or removed in onCreateOptionsMenu.
     */
    private boolean shareOptionEnabled = true;
    /**
     * Visibility phase of the elapsed-time text, flipped on each blinker tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity and used to post dialog changes from metadata callbacks and from
     * onPrepareDialog.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra, read only on first creation; -1 means none. It
     * takes precedence over shouldAutoPlay and is cleared after one use.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text given to setTrackTitle; saved in instance state and compared against the no_track
     * string to decide whether the title may be overwritten.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * View inflated for track-info dialog 2; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    View trackInfoView;
    /**
     * True while dialog 2 is meant to be on screen; cleared by its OK button or cancel, and saved
     * so the dialog can be refilled after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the description in dialog 2, restored after recreation and reset to 0 for
     * new info.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem; //current item for which track info is being retrieved
    TrackInfoTask metadataTask; //task currently retrieving track metadata
    /**
     * Compared by isNewMetadata with a stream uri; saved and restored under the "LastBad7Html"
     * key.
     */
    volatile String lastMetadataHtml;
    /**
     * Binding callback for AudioService: on connect it reconciles the two playlists and runs any
     * pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service object; later code still null-checks
            // audioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Controls are redrawn first so the seek bar and title show the service's state before
            // playlist reconciliation.
            refreshPlayerControls();
            // A service paused on this playlist makes the elapsed time blink, matching what
            // AudioServiceReceiver does on a Paused broadcast.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                // A non-empty service playlist is adopted when it matches ours, so the list shows
                // the service's current index and order; a non-matching one is left alone because
                // another playlist owns the service.
                if (activePlaylist != null && activePlaylist.size() != 0) {
                    if (playlist.matches(activePlaylist)) { //set playlist ke playlist service
                        playlist = activePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                } else {
                    // With no playlist, or an empty one, in the service, ours is handed over
                    // without auto start, so nothing plays until a track is chosen.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // Autoplay is allowed only when the service is stopped, or paused on a different
                // playlist. Example: the service paused on this same playlist gives false, so
                // reopening the screen does not restart the track.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // Both autoplay flags are cleared even when playback was not allowed, so autoplay
                // is attempted at most once per launch.
                if (autoPlayTrack >= 0) { //play from autoplay
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack); //mainkan file tertentu
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    if (canAutoPlay) {
                        playTrack(0); //mainkan file ini 0
                    }
                    shouldAutoPlay = false;
                }
            }
            // Icons come from the saved preferences, which win over the modes of either playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; onStart checks it together with serviceBindRequested
            // before binding again.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Same binder pattern as the audio connection: the service object is read from the
            // binder's serviceRef.
            AudioCacheService cacheServiceLocal = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheService = cacheServiceLocal;
            cacheBound = true;
            // The shared cache file is loaded before the per-activity file is merged into it and
            // deleted.
            cacheService.load("audio_cache.dat");
            cacheService.mergeAndDelete("Audio71273_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // The cache listener is dropped together with the binding.
            cacheBinding = null;
        }
    };
    /**
     * Each tick swaps the elapsed-time view between visible and invisible; it is started when
     * playback pauses on this playlist and stopped by resetCurrentTimeBlink, which leaves the view
     * visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Reposts itself every 1000 ms while the service is playing; it stops rescheduling when
     * playback stops or when onStop has set seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    String time;
                    // A position of -1 shows "0:00" instead of a formatted time.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        time = getTrackTimeText(progress);
                    } else {
                        seekBar.setProgress(progress);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * First permission step for setting a sound: records the request, then asks the user before
     * opening the system write-settings screen; onActivityResult continues with request code 50.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        String prompt = getString(R.string.write_settings_permission_request);
        showChoiceDialog(prompt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Negative, any other button and cancel all drop the pending request, so a later
                // result from the settings screen does nothing.
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" uri makes the write-settings screen open for this app
                        // only.
                        intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                }
            }
        },  new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }




    // Builds the share text: title (album, artist, year) plus the uri if it is shared
    private String buildTrackLabel(AudioItem item) {
        // With a null item the label stays empty and is still passed through the listening_to
        // format, so the caller receives that format's text around an empty label.
        String trackLabel = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemAlbum = item.album;
                String itemArtist = item.artist;
                String itemShoutcast = item.year;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasShoutcast = itemShoutcast != null && itemShoutcast.length() > 0;
                // Example: title "A", album "B" and year "C" give "A (B, C)". The title alone
                // gives "A".
                if (hasAlbum || hasArtist || hasShoutcast) {
                    trackLabel = itemTitle + " (";
                    if (hasAlbum) {
                        trackLabel += itemAlbum;
                        if (hasArtist) {
                            trackLabel += ", " + itemArtist;
                        }
                        if (hasShoutcast) {
                            trackLabel += ", " + itemShoutcast;
                        }
                    } else if (hasArtist) {
                        trackLabel += itemArtist;
                        if (hasShoutcast) {
                            trackLabel += ", " + itemShoutcast;
                        }
                    } else if (hasShoutcast) {
                        trackLabel += itemShoutcast;
                    }
                    trackLabel += ")";
                } else {
                    trackLabel = itemTitle;
                }
                // Remote items also carry their uri, separated by a space: title "A" with remote
                // uri U gives "A U", and "A (B)" gives "A (B) U".
                if (item.isRemote()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += item.uri;
                }
            } else {
                // Without a title the uri alone is the label and the remote check is not reached,
                // so the uri is never written twice.
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    trackLabel = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackLabel);
    }
    /**
     * Second permission step: needs external-storage write access. The sound type (1, 2 or 3)
     * doubles as the permission request code so onRequestPermissionsResult can map the grant back
     * to ringtone, notification or alarm.
     */
    private void setSoundWithPermission(final int ringtoneType, final int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(Audio71273.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            // When the user already refused once, an explanation dialog comes first and the
            // request is made only after OK.
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(Audio71273.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String prompt = getString(R.string.file_save_permission_request);
                showChoiceDialog(prompt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio71273.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },  new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // First request, or the user chose not to be asked again; the system decides
                // whether a dialog appears and reports through onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Audio71273.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Request codes 1, 2 and 3 map to ringtone, notification and alarm
            switch (ringtoneType) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request is finished here, so the pending values are reset to -1 right away.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * Asks the playlist manager to load the saved playlist file; the reply arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED and is handled by PlaylistManagerReceiver.
     * maxAgeMilliseconds is passed through unchanged; onCreate uses 0 or one day (1000*60*60*24 =
     * 86,400,000 ms).
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71273.PlaylistManager.action.LOAD", null,
                Audio71273.this, Audio71273_PlaylistManager.class);
        String playlistFileName = "Audio71273_playlist.json";
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", playlistFileName);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        Audio71273.this.startService(intent);
    }
    /**
     * Called with the result of a metadata task; clears the task state at once, then posts to the
     * handler, which closes progress dialog 3, fills the track-info fields and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // The metadata is compared by reference with TrackMetadata.empty(), so only
                    // that exact object counts as no metadata.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        // Use stream metadata plus listener statistics
                        String endl = System.getProperty("line.separator");
                        // A non-empty stream title is added under the item title after two line
                        // separators; otherwise the item title alone is used.
                        trackInfoTitle = metadata.getStreamTitle().length() > 0 ? (item.title + endl + endl + metadata.getStreamTitle()) : item.title;

                        // Builds a multi-line block: online or offline status, then current and
                        // unique listeners, peak, maximum and bitrate, each on its own line.
                        trackInfoShoutcast = "" +
                                (metadata.online != 0 ?
                                        getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + endl +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + endl +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + endl +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + endl +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always emptied here, so dialog 2 hides those
                    // sections for info shown by this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info starts scrolled to the top.
                    trackInfoScrollY = 0;
                    Audio71273.this.showingTrackInfo = true;
                    showDialog(2); //memunculkan info metadata
                    isNewMetadata(item.uri);
                }});
        }
    }
    // Keeps the service playlist in step with a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a freshly loaded playlist to the service. When the service holds a different,
        // non-matching playlist it returns without changing anything; otherwise it carries over
        // the service's current index and playback state before calling setPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service playlist equals the local one, the index lookup is skipped and
                // only the playback state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only if it still points at the item the
                    // service is playing; otherwise the item is searched in the new playlist by
                    // identity, then by uri, giving -1 when absent.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached also when the service has no playlist yet; startIndex is reset to 0 on every
            // handover, as elsewhere in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }
    /**
     * Applies the repeat mode to the service and the local playlist, redraws the icon, and
     * persists it under REPEAT_MODE with a synchronous commit. Menu callers pass null to skip the
     * toast; the repeat button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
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


    // Shows a message with positive and negative buttons; can be cancelled
    private void showChoiceDialog(String message, DialogInterface.OnClickListener onClick,
                                  DialogInterface.OnCancelListener onCancel) {
        // Both buttons share one click listener, which tells them apart by the which argument;
        // tapping outside or back triggers onCancel instead.
        new android.support.v7.app.AlertDialog.Builder(Audio71273.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create().show();
    }
    /**
     * When the argument is true and the service works on this playlist, the play button is hidden
     * and pause shown; in every other case play is shown. Callers pass true for playing and
     * preparing states, so pause appears while sound is active. Exactly one of the two buttons is
     * visible.
     */
    private void updatePlayPauseButtons(boolean paused) {
        final int pauseVisible = paused && isCurrentPlaylistPlaying() ?
                View.GONE : View.VISIBLE;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(pauseVisible == View.VISIBLE ?
                    View.VISIBLE : View.GONE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(pauseVisible == View.VISIBLE ?
                    View.GONE : View.VISIBLE);
        }
    }


    /**
     * True only for a non-null value that differs from lastMetadataHtml; this method does not
     * update lastMetadataHtml.
     */
    private boolean isNewMetadata(String html) {
        boolean metadataIsNew;
        if (html != null && !html.equals(lastMetadataHtml)) {
            metadataIsNew = true;
        } else {
            metadataIsNew = false;
        }
        return metadataIsNew;
    }
    /**
     * False without a cache service or for a null or empty path; otherwise checks that the file at
     * the path resolved by the cache service exists on disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }
    private String getTrackTimeText(int timeInMillis) {
        String time = TimeFormatter.format(timeInMillis);
        return time;
    }
    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the one on
     * screen instead of queueing behind it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio71273.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    /**
     * A themeColor of -1 means resolve the primary color from the toolbar theme; if no toolbar
     * theme is set, the previous field value stays. The parameter shadows the field, so the field
     * is written explicitly.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                this.themeColor = themeColor;
            }
        } else {
            this.themeColor = themeColor;
        }
        // secondaryColor falls back to themeColor and is replaced by the inactive variant whenever
        // a toolbar theme exists.
        this.secondaryColor = this.themeColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResId),
                    this.themeColor);
        }
        // Views are looked up fresh rather than through the cached fields, so tinting works even
        // before those fields are filled.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);

        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.themeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.themeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.themeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for ringtones only, that the device has a phone radio; each
     * failure shows its own long toast. On success SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Live streams cannot be used as a sound
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();

                    } else if (hasPhoneRadio() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);

                    } else {
                        // A device without a phone radio cannot set a ringtone
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }
    /**
     * The view is looked up lazily and cached; onStop does not clear this field.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }
    /**
     * Marks the track current in the local playlist, takes the item from the adapter at the same
     * position, gives the service this playlist and starts the play action with the index. Nothing
     * is started when the adapter has no item there or the service is not connected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio71273.this, audioService.getClass());
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes refreshPlayerControls replace the title with
            // the service's now-playing text, because it rewrites the title whenever
            // trackTitleView is null.
            trackTitleView = null;
            // The play intent doubles as the bind intent when no binding exists;
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerControls();
            }
        }
    }
    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEvent() {
        String event = "Audio".toLowerCase() + "_event";
        return event;
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    //mengisi Artist - Judul lagu/mp3
    private void setTrackTitle(String text) {
        // statusText is stored even when the view is missing, so the text survives in instance
        // state and later comparisons.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }


    /**
     * Asks the playlist manager to build the playlist from the resource arrays and save it; the
     * reply is PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, both of which hide the refresh
     * spinner started at the end.
     */
    private void expandPlaylist() {
        // Start task that expands the playlist
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71273.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio71273_PlaylistManager.class);

        // Put initial playlist skeleton+properties in intent
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same id is used when onCreate builds the playlist directly, so both routes produce
        // playlists with one identity.
        expander.id = "Audio71273/playlist_496147_504518_71273";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist initialPlaylist = expander.build();
        // The skeleton is placed in the manager's static slot before the service starts; the
        // receiver later reads the finished playlist back through getLoadedPlaylist.
        Audio71273_PlaylistManager.setLoadedPlaylist(initialPlaylist);

        // Put initial items in intent
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71273_track_files);
        // Titles, descriptions and track types are passed as array resource ids alongside the
        // files array.
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71273_track_titles);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71273_track_descriptions);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71273_track_types);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71273_playlist.json");

        // Save playlist after expanding it
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The spinner starts after the request is sent; if the menu is not built yet,
        // showRefreshAction only records the wish.
        startService(intent);
        showRefreshAction();
    }
    /**
     * Creates the adapter on the first call with this activity as click and context-menu listener,
     * otherwise swaps in the current playlist; then restores the scroll position and runs any
     * pending autoplay, using the same rule as onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter.ContextMenuListener contextMenuCreator = this;
            PlaylistAdapter.ItemClickListener clickListener = this;
            final PlaylistAdapter adapter = new PlaylistAdapter(this,
                    clickListener, contextMenuCreator, playlist,
                    R.layout.audio_list_row_audio71273);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingRequestedTrack =
                        playlist.matches(audioService.getPlaylist());
                // Example: autoPlayTrack 3 with the service paused on another playlist plays track
                // 3; with the service playing anything nothing happens, and the request is still
                // cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !playingRequestedTrack)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                shouldAutoPlay = false;
            } else if (shouldAutoPlay) {
                boolean playingRequestedPlaylist =
                        playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingRequestedPlaylist)) {
                    playTrack(0); //auto nyala lagu ke 0
                }
                shouldAutoPlay = false;
            }
        }
    }
    /**
     * Shuffle and repeat modes live in this named preferences file, separate from getPreferences,
     * which holds the list scroll and player state.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }
    /**
     * The saved preference wins; because getSavedRepeatMode defaults to OFF whenever prefs exist,
     * the playlist and service fallbacks run only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    /**
     * Defaults to OFF when nothing is stored; a stored name that is not a constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeText = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeText);
        }
        return mode;
    }
    /**
     * Stored under "PLAYLIST_MODE", the same key setShuffleMode writes; defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeText =
                    prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeText);
        }
        return mode;
    }
    /**
     * Reads "listIndex" from the activity's own preferences, default 0, and scrolls so that row is
     * shown.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }
    /**
     * Also stores the playlist's playback state and current index next to the scroll position, all
     * in one synchronous commit.
     */
    private void saveListScroll() {
        // Save position of first visible list item
        if (layoutManager != null) {
            int listPosition = layoutManager.
                    findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible (an empty list, for example), which is stored as 0.
            if (listPosition == -1) {
                listPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * True when the service's playlist matches the local one, whatever the playback state; false
     * when either is missing.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean current;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            current = playlist.matches(servicePlaylist);
        } else {
            current = false;
        }
        return current;
    }
    /**
     * From Android M on, writing system settings needs the user's grant; on older versions it is
     * treated as granted.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }
    /**
     * Counts the device as having a radio unless TelephonyManager reports PHONE_TYPE_NONE; a
     * missing TelephonyManager also counts as having one.
     */
    private boolean hasPhoneRadio() {
        boolean hasRadio = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasRadio = false;
            }
        }
        return hasRadio;
    }
    private static boolean isExternalStorageMounted() {
        boolean externalStorageMounted =
                Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return externalStorageMounted;
    }
    //refresh Playlist
    private void showRefreshAction() {
        // Expanding the refresh item's action view shows progress; without the item the request is
        // remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    /**
     * Always clears the pending request, even when there is no menu item to collapse.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    /**
     * Looks the seek bar up again on every call. When the service works on this playlist it fills
     * duration, position, times and title, starts the progress updater while playing and installs
     * the seek listener; otherwise everything is reset to "0:00", no_track and a disabled bar.
     */
    private void refreshPlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when there is no cached view or the title is
                    // empty or no_track, so an error message or stream title set by a broadcast is
                    // kept.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String currentTime;
                    int position = audioService.getCurrentPosition();
                    // Position or duration of -1 from the service shows as "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = getTrackTimeText(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    String totalTime;
                    int total = audioService.getDuration();
                    if (total != -1) {
                        totalTime = getTrackTimeText(total);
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
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, so setProgress calls from the updater and
                        // broadcasts do not loop back into the service; the text still follows the
                        // drag when the playlist no longer matches.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(getTrackTimeText(progress));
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
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetCurrentTimeBlink();

                // The list is redrawn so no row keeps a playing marker once the service is on
                // another playlist or missing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Puts the current playlist in the manager's static slot and requests a SAVE to the same file
     * loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71273.PlaylistManager.action.SAVE", null,
                Audio71273.this, Audio71273_PlaylistManager.class);
        String playlistFileName = "Audio71273_playlist.json";
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", playlistFileName);
        Audio71273_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }
    /**
     * Works only when the elapsed-time view has been found; it stops the blinker and leaves the
     * text visible.
     */
    private void resetCurrentTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Mirrors service broadcasts into the player bar; every broadcast is ignored while the service
     * works on a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                // A missing or unknown state extra makes valueOf throw, so the service must always
                // send a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetCurrentTimeBlink();
                        // Stopped clears the title, but a no_track title is kept.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the now-playing text with the pause button and a zeroed
                    // position, and stops any blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetCurrentTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing redraws all controls so duration and the progress updater start for
                    // the new track.
                    case Playing:
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        resetCurrentTimeBlink();
                        break;
                    // Paused shows the play button and blinks the elapsed time until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                // Rows are redrawn after every state change so the list shows which track is
                // playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) { //refresh seen list track
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Defaults to 0 when the extra is missing; nothing happens before the seek bar
                    // has been found.
                    int seekPosition = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(getTrackTimeText(seekPosition));
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; while the service is stopped, any title other
                // than no_track is cleared instead.
                boolean noTrack = nowPlaying == null || nowPlaying.length() == 0;
                if (noTrack) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null &&
                         audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                // The error message takes the place of the title; a null message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    //dummy untuk AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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

    /**
     * Receives playlist manager replies and installs a loaded or expanded playlist into the
     * activity and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playbackRequested;
            if ("com.pridetia.quranaudiolengkap30juz.Audio71273.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or one that matches the old local playlist.
                playbackRequested = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                // The modes are read before the swap, so a playlist loaded from disk takes the
                // user's saved modes, not the stored ones.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio71273_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is saved straight back through the manager.
                    savePlaylist();
                    // The service receives the playlist again here even after syncServicePlaylist,
                    // so it holds the new object whenever it was free or already on this playlist.
                    if (playbackRequested) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerControls();

                    if (audioService != null &&
                            isCurrentPlaylistPlaying()) {
                        if (audioService.getState() ==
                                AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71273.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist, so it is built again from the resource arrays.
                expandPlaylist();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71273.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same installation as PLAYLIST_LOADED, without the save, since expandPlaylist
                // asked the manager to save after expanding, and without the player refresh.
                playbackRequested = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio71273_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playbackRequested) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when no playlist came back.
                hideRefreshAction();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71273.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71273.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Shadows the statusText field; the value names a PlaylistStatus constant, and
                // valueOf throws on any other text.
                String statusText = intent.getStringExtra(
                        "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio71273.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both its flag and a phone radio, matching the check in
            // setAsSound.
            if (ringtoneMenuEnabled && hasPhoneRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        String activityTitle = getString(R.string.Audio71273_activity_title);
        return activityTitle;
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        String typeName = "Audio";
        return typeName;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    public String[] getParentClassNamesArray() {
        // The allowed parent activities come from an array resource.
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        boolean materialTheme =
                Audio71273.parentChecker.isReachable(this, "material");
        return materialTheme;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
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
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio71273.this, audioService.getClass());
                    // Without a playlist the play request uses index 0.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio71273.this, audioService.getClass()));
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio71273.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // A true result implies audioService is non-null, so the service call below cannot
                // see a null reference.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio71273.this, audioService.getClass()));
                } else if (playlist != null) {
                    // Only the highlighted row changes; nothing plays until play is pressed.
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
                    startService(new Intent(audioService.getNextAction(), null, Audio71273.this, audioService.getClass()));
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
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            mode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(mode,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            mode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(mode, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            mode = Playlist.RepeatMode.OFF;
                            setRepeatMode(mode, getString(R.string.repeat_is_off));
                            break;
                    }
                }
            }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            // Parent context menu
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent intent;
        switch (groupId) {
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem trackInfoItem = playlist.getItem(itemId);
                    if (trackInfoItem != null) {
                        pendingItem = trackInfoItem;
                        // Opening dialog 3 runs onPrepareDialog, which starts the metadata task
                        // for pendingItem.
                        showDialog(3);
                    }
                }
                break;

            case 1:
                // Each sound option first obtains the write-settings grant, possibly through the
                // settings screen and onActivityResult, and then the storage permission in
                // setSoundWithPermission.
                if (ringtoneMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(1, itemId);
                    } else {
                        setSoundWithPermission(1, itemId);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(2, itemId);
                    } else {
                        setSoundWithPermission(2, itemId);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(3, itemId);
                    } else {
                        setSoundWithPermission(3, itemId);
                    }
                }
                break;

            // Shares plain text built by buildTrackLabel through the system chooser; the app-name
            // text is the fallback for an empty label.
            case 4:
                if (shareMenuEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String messageText = buildTrackLabel(audioItem);
                            if (messageText.length() == 0) {
                                messageText =
                                        getString(R.string.listening_to,
                                                AppInfo.getAppName(Audio71273.this,
                                                        appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, messageText);
                        } else {
                            int msgResId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, msgResId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Downloads the track through the cache service and plays it when done: the play
            // intent, with playlist id, manager prefix, title and a pending load request for the
            // playlist file, is wrapped in a PendingIntent that the download finishes with.
            case 11:
                // Download the track and play it when done
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(itemId);
                    // Only downloadable items that are not live streams are queued; other items do
                    // nothing.
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = downloadItem.title;
                        Intent playIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio71273_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio71273_PlaylistManager.createLoadIntent(this,
                                "Audio71273_playlist.json");
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // PendingIntents are matched without their extras, so a reused request
                        // code with flags 0 would return an older intent with another track's
                        // extras; a new code per call keeps each download's play request apart.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise an
                            // AudioCacheService start intent carries the same uri and autoplay
                            // request.
                            if (cacheService != null) {
                                cacheService.download(downloadItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
                                        downloadItem.uri);
                                downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Download the track without playing it
                if (playlist != null) {
                    // Same eligibility as group 11, but the download is queued without autoplay.
                    AudioItem downloadItem = playlist.getItem(itemId);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", downloadItem.uri);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadSimple(downloadItem.uri);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling works only through a bound cache service.
                if (playlist != null && cacheService != null) {
                    AudioItem queueItem = playlist.getItem(itemId);
                    if (queueItem != null) {
                        cacheService.cancelDownload(queueItem.uri);
                    }
                }
                break;

            // Both groups play the chosen track.
            case 14:
            case 15: {
                playTrack(itemId);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }

            case 16:
                // Pause and stop act only when the chosen row is the current item of the playlist
                // the service is playing.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent =
                            new Intent(audioService.getPauseAction(), null,
                                    Audio71273.this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent =
                            new Intent(audioService.getStopAction(), null,
                                    Audio71273.this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18: {
                // Reset the playback progress of the track
                boolean progressSet = false;
                // A current track is also rewound in the service; for any other track only the
                // stored progress is reset, which needs the cache service. The list is redrawn
                // only when something was reset.
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        progressSet = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(itemId), 0);
                        progressSet = true;
                    }
                    if (progressSet) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19:
                // Delete the downloaded file
                if (playlist != null) {
                    // Deletion goes through a DELETE start intent when no cache service is bound.
                    AudioItem deleteItem = playlist.getItem(itemId);
                    if (deleteItem != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", deleteItem.uri);
                            startService(intent);
                        } else {
                            cacheService.delete(deleteItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports the item as consumed.
        return true;
    }
    /**
     * Builds the player bar and list, restores saved UI state, decides on autoplay, and gets the
     * playlist: directly from resources, through a manager load, or by waiting for a manager job
     * already running.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        final int title = R.string.Audio71273_activity_title;
        setToolbarTitle(title);
        // Inflates the player controls into the stub; NO_ID keeps the id set in the inflated
        // layout instead of overriding it.
        ViewStub viewStub =
                (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View musicControlsView = viewStub.inflate();
            if (musicControlsView == null) {
                viewStub.setVisibility(View.GONE);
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
        // The layout must contain the recycler view; it is used without a null check here and in
        // several later methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean gettingTrackInfo = false;
        // State saved by onSaveInstanceState is read back under the same keys; pendingItem
        // non-null means a metadata fetch was in progress.
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            lastMetadataHtml = icicle.getString("LastBad7Html");
            pendingItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
            gettingTrackInfo = showingTrackInfo || pendingItem != null;
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            statusText = icicle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Autoplay is read only on first creation, so a rotation does not restart a track.
            autoPlayTrack = icicle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A launch from the notification never autoplays.
        boolean freshPlaylist = (icicle == null) && !fromNotification;
        shouldAutoPlay = freshPlaylist;

        // When the manager is idle, an expandable playlist is loaded from its saved file and a
        // plain one is built here from the resource arrays.
        if (!Audio71273_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio71273_track_types,
                            R.array.Audio71273_track_files);
            if (playlistExpandable) { //show loading playlist rss
                needRefreshAction = true;
                // With track info being shown or fetched the max age is 0; otherwise one day,
                // 86,400,000 ms.
                long maxAge = showingTrackInfo || gettingTrackInfo ?
                        0 : 1000 * 60 * 60 * 24;
                loadPlaylist(maxAge);
            } else {
                // Create playlist from constants
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                // Same id as expandPlaylist, so both routes give playlists of the same identity.
                expander.id = "Audio71273/playlist_496147_504518_71273";
                Playlist.PlaylistExpander filledExpander = expander.fromResources(this,
                        R.array.Audio71273_track_files,
                        R.array.Audio71273_track_titles,
                        R.array.Audio71273_track_descriptions,
                        R.array.Audio71273_track_types);
                filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                filledExpander.shuffleMode = getShuffleMode();
                filledExpander.repeatMode = getRepeatMode();
                filledExpander.ownerClassName = getClass().getName();
                playlist = filledExpander.build();
                refreshPlaylistView();
            }
        } else  {
            // A running manager job will broadcast its result once onStart registers the receiver;
            // here only the expandable flag, on first creation, and the spinner are set.
            if (icicle == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio71273_track_types,
                                R.array.Audio71273_track_files);
                needRefreshAction = playlistExpandable;
            }
            boolean running =
                    Audio71273_PlaylistManager.isExpanding(this);
            if (running) { //show loading playlist rss
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColor resolve the color from the toolbar theme; onToolbarSwatchReady
        // may later apply a computed color.
        applyThemeColor(-1);
    }
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3:
                ProgressDialog pendingTrackDialog = new ProgressDialog(Audio71273.this);
                dialog = pendingTrackDialog;
                pendingTrackDialog.setMessage(getString(R.string.getting_track_info));
                pendingTrackDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener trackInfoCancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancel removes the dialog only while a task is running.
                                if (metadataTask != null) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        };
                pendingTrackDialog.setOnCancelListener(trackInfoCancelListener);
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(Audio71273.this);
                int trackInfoLayoutId = R.layout.audio_track_info;
                this.trackInfoView = inflater.inflate(trackInfoLayoutId, null);
                DialogInterface.OnClickListener trackInfoDialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Audio71273.this.showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener trackInfoDialogCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Audio71273.this.showingTrackInfo = false;
                    }

                };
                dialog = new android.support.v7.app.AlertDialog.Builder(Audio71273.this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, trackInfoDialogClickListener)
                        .setOnCancelListener(trackInfoDialogCancelListener)
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int menuResourceId;
        menuResourceId = R.menu.audio_list_options_menu;
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(menuResourceId, menu);
        if (shareOptionEnabled) {
            final int shareItemId = R.id.share;
            MenuItem shareItem = menu.findItem(shareItemId);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        resetCurrentTimeBlink();
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Audio71273.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop is forwarded whether or not the service works on this playlist.
                    startService(new Intent(
                            audioService.getStopAction(), null,
                            Audio71273.this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                saveListScroll();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                String messageText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0
                            && !trackName.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (messageText.length() > 0) {
                            messageText += " ";
                        }
                        messageText += audioItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    messageText = buildTrackLabel(audioItem);
                }
                if (messageText.length() == 0) {
                    messageText =
                            getString(R.string.listening_to,
                                    AppInfo.getAppName(Audio71273.this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

        }
        return handled || super.onOptionsItemSelected(item);
    }
    @Override
    public void onPause() {
        super.onPause();
        saveListScroll();
        isRetaining = false;
    }
    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        switch (id) {
            case 3:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams use the stream-info task only for new metadata; otherwise
                    // dialog 2 opens at once with empty metadata.
                    if (item.type.isLiveStream()) {
                        // Display metadata for live stream
                        String url = item.uri;
                        // The stream uri is what isNewMetadata compares with lastMetadataHtml.
                        boolean newMetadata =
                                isNewMetadata(url);
                        if (newMetadata) {
                            pendingItem = item;
                            StreamInfoTask.TrackListener listener = new Audio71273MetadataListener(this, item);
                            metadataTask = new StreamInfoTask(listener);
                            ((StreamInfoTask) metadataTask).execute(url);
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback metadataListener = new Audio71273TrackInfoLoadedCallback(this, item);
                        // Non-asset items are read from their uri, asset items from the assets
                        // through a file descriptor.
                        if (!item.isAsset()) {
                            // Display metadata from downloaded track
                            metadataTask = new FileMetadataTask(metadataListener);
                            ((FileMetadataTask) metadataTask).execute(item.uri);
                        } else {
                            // Display metadata from asset track
                            metadataTask = new AssetMetadataTask(metadataListener);
                            // The asset name is the uri, prefixed with the playlist folder and "/"
                            // when there is a folder.
                            AssetManager assets = getAssets();
                            try {
                                String fileName = item.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                String assetName;
                                if (assetFolder == null || "".equals(assetFolder)) {
                                    assetName = fileName;
                                } else {
                                    assetName = assetFolder + "/" + fileName;
                                }
                                AssetFileDescriptor fd = assets.openFd(assetName);
                                ((AssetMetadataTask) metadataTask).execute(fd);
                            } catch (IOException e) {
                                // When the asset cannot be opened the fetch is abandoned, the
                                // dialog removed and an error toast shown, all posted to the
                                // handler.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                                Toast.makeText(Audio71273.this,
                                                        R.string.unable_to_get_track_info,
                                                        Toast.LENGTH_LONG).show();
                                            }});
                                }
                            }
                        }
                    }
                } else if (handler != null) {
                    // Without a pending item, as when state was lost, the progress dialog is
                    // removed on the next handler turn.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    final int titleId = R.id.title_text;
                    textView = (TextView) trackInfoView.findViewById(titleId);
                    if (textView != null) {
                        // An empty title is shown as track_has_no_title.
                        String title =
                                trackInfoTitle != null &&
                                        trackInfoTitle.length() > 0 ? trackInfoTitle :
                                        getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }
                    View artistHeading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine =
                            trackInfoView.findViewById(R.id.artist_line);
                    textView =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section hides its heading, divider line and text together when its
                    // value is empty or null, and shows all three otherwise.
                    boolean hasArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
                    if (hasArtist) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                    }
                    if (textView != null) {
                        if (hasArtist) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        } else {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    View albumHeading =
                            trackInfoView.findViewById(R.id.album_heading);
                    View albumLine =
                            trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    boolean hasAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                    if (hasAlbum) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                    }
                    if (textView != null) {
                        if (hasAlbum) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        } else {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    View yearHeading =
                            trackInfoView.findViewById(R.id.year_heading);
                    View yearLine =
                            trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    boolean hasYear = trackInfoYear != null && trackInfoYear.length() > 0;
                    if (hasYear) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                    }
                    if (textView != null) {
                        if (hasYear) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        } else {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    View shoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    boolean hasShoutcast = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                    if (hasShoutcast) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                    }
                    if (textView != null) {
                        if (hasShoutcast) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        } else {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    textView =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    boolean hasDescription =
                            trackInfoDescription != null &&
                                    trackInfoDescription.length() > 0;
                    if (hasDescription) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                    }
                    if (textView != null) {
                        if (hasDescription) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The saved scroll is applied after the view has been laid out, so
                                // it is not lost before the text has height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        } else {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem =
                menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem menuItem = submenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF, and any mode not listed below, checks repeat_mode_off.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = submenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        int type = -1;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(pendingTrackIndex, type);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(pendingTrackIndex, type);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_ALARM;
                    setAsSound(pendingTrackIndex, type);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status =
                    Audio71273_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onSaveInstanceState(Bundle saveInstanceState) {
        super.onSaveInstanceState(saveInstanceState);
        if (pendingItem != null) {
            saveInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        saveInstanceState.putString("LastBad7Html", lastMetadataHtml);
        saveInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                saveInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        saveInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        saveInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        saveInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        saveInstanceState.putString("TrackInfoYear", trackInfoYear);
        saveInstanceState.
                putString("TrackInfoShoutcast", trackInfoShoutcast);

        saveInstanceState.
                putString("TrackInfoDescription", trackInfoDescription);

        saveInstanceState.
                putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        saveInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        saveInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saveInstanceState.
                putString("StatusText", statusText);
    }
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent(
                    "com.pridetia.quranaudiolengkap30juz.audio.action.START", null, Audio71273.this,
                    AudioService.class);
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
           IntentFilter intentFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
           intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71273.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71273.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71273.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71273.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71273.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        refreshPlayerControls();
    }
    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is written out before the activity stops, unless the manager is
        // saving or expanding it.
        if (playlistExpandable &&
                !Audio71273_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both flags are reset so onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        // The cached title view and seek bar are dropped so later calls look them up again and the
        // progress updater stops rescheduling.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }
    @Override
    protected void onToolbarSwatchReady(int actionBarColor, int toolbarColor) {
        if (actionBarColor != -1) {
            this.toolbarColor = actionBarColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    protected void setContentView() {
        // Sets audio_main as the content layout.
        int layoutId = R.layout.audio_main;
        setContentView(layoutId);
    }

    /**
     * Updates the local playlist and the service's playlist and persists the mode under
     * "PLAYLIST_MODE". The service's playlist is shuffled only when its order differs from ours:
     * when the service holds our playlist object, the shuffle above has already reordered it and a
     * second shuffle is skipped.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isDifferentPlaylist =
                        playlist == null || !servicePlaylist.hasSameOrder(playlist);
                if (isDifferentPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * SEQUENTIAL shows the shuffle icon in secondaryColor; SHUFFLE keeps the current drawable and
     * tints it with themeColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView;
        shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = themeColor;
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * OFF shows the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both tinted with themeColor by the final setColorFilter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView;
        repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = themeColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = themeColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Brings the cache state of each playlist item in line with the player and storage
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and services
         * through it.
         */
        Audio71273 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageReady = CacheSettings.isCacheEnabled();
                boolean autoDownloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, currentItem is AudioItem.empty(),
                    // and the later current-item update is skipped anyway because samePlaylist is
                    // false.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A downloaded flag is cleared when caching is disabled or the
                                // file is gone; an entry in DOWNLOADED state without the flag gets
                                // the flag when its file exists, or is reset to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items are downloaded only when auto download is allowed
                                // and the item is downloadable and not a live stream.
                                if (autoDownloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadSimple(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item takes STREAMING or PLAYING while the service plays,
                            // PAUSED while it is paused, and keeps its status in any other state.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    // Same download-flag reconciliation as above; entries whose flag and file
                    // already agree are skipped and do not count as a change.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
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
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or an unchanged cache leaves the list as it is; otherwise every row
            // is redrawn.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

/*
 * Runs a screen that lists the tracks of one playlist and controls playback through a bound
 * AudioService. onStart binds the player service and registers local broadcast receivers for
 * player state, ringtone and playlist-manager events, and onStop undoes each of these. The
 * playlist is built straight from resource arrays, or, when the tracks are expandable, loaded or
 * expanded by Audio71246_PlaylistManager, whose results arrive as broadcasts that replace the
 * shared playlist field. Transport buttons, the seek bar, the shuffle and repeat indicators, a
 * per-track context menu and the permission flows all read and write that playlist and the
 * service's own copy, and compare the two with matches() before acting.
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
 * The activity is its own listener: it is passed with setOnClickListener to each control button
 * and handed to PlaylistAdapter when the adapter is first created, so row clicks and row context
 * menus come back to onItemClick and onCreateItemContextMenu.
 */
public class Audio71246
        extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * One static checker is shared by every instance and asked in isParentReachable whether the
     * parent screen can be reached with the "material" theme key.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;
    /**
     * Background colour from the toolbar swatch, applied to the music_controls layout in
     * onToolbarSwatchReady; it keeps its default until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing.
     * refreshPlaybackUi and the Stopped handling compare it with the no_track string, and it is
     * saved and restored across recreation.
     */
    private String statusText;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when refresh is
     * removed from the menu; startRefreshAnimation then only records progressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set in onServiceConnected from the binder's weak-style reference and cleared in onDestroy;
     * nearly every caller checks it for null, because binding finishes after onStart returns.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The activity's copy of the track list. It is replaced by the service's instance when the
     * lists match on connect and by the manager's instance on load or expand broadcasts; the
     * service holds its own reference and the two are compared with matches().
     */
    private Playlist playlist;
    /**
     * Requests playback of track 0 once both the playlist and the service are ready; only true on
     * a fresh launch not started from a notification, and cleared after the first attempt.
     */
    private boolean autoPlayOnStart;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; it wins over
     * autoPlayOnStart and is reset to -1 after one attempt.
     */
    private int autoPlayTrack = -1;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects, so no session outlives its service.
     */
    private CacheSession cacheSession;
    /**
     * Background reconciliation of cache records; cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True when the track list must be built by the playlist manager rather than read directly
     * from resources; it decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable.
     */
    private boolean refreshNeeded;
    /**
     * Records that the refresh animation was requested before the menu item existed, so
     * onCreateOptionsMenu starts it once the item is found; saved across recreation.
     */
    private boolean progressPending;
    /**
     * True while the track-info dialog is meant to be on screen; cleared by its OK button or
     * cancel, and saved so the dialog's contents and scroll survive recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched; non-null means a lookup is in flight and is saved so
     * onCreate knows a lookup was pending.
     */
    AudioItem trackInfoItem;
    private View trackInfoView;
    /**
     * The running metadata task; the progress dialog's cancel and onDestroy both cancel it with
     * interruption.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * A stream URL compared by isNewHtml; volatile because metadata callbacks may write it off the
     * main thread. Saved under the key "LastBad7Html", which onCreate reads back with the same
     * spelling.
     */
    volatile String lastBadHtml;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the app-name resource has not been looked up yet; onCreate fills it once and the
     * share paths use it for the fallback text.
     */
    int appNameResId = -1;
    /**
     * Tint for the play, pause, previous and next controls and for the title and time text; holds
     * its initial value until applyColorTheme runs from onCreate and again from
     * onToolbarSwatchReady.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyColorTheme derives
     * it from activeColor and the toolbar theme.
     */
    private int inactiveColor = -536870913;
    /**
     * Context-menu group of a ringtone request waiting on a permission, or -1 for none; it is also
     * used as the permission request code.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Track index that goes with pendingPermissionRequest, or -1; both are cleared together on
     * every exit path of the permission flows.
     */
    private int pendingPermissionTrack = -1;
    /**
     * Set when a non-configuration instance is retained and cleared in onPause.
     */
    private boolean retainingInstance;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the visible one
     * instead of stacking toasts.
     */
    private Toast toast = null;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Flags that decide which context-menu entries are added and whether a selected group is acted
     * on; all start enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides whether the options menu keeps the share item as an always-shown action or removes
     * it.
     */
    private boolean shareActionEnabled = true;
    // Blinks the current time while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // currentTimeView is found lazily by setCurrentTime, so a tick that arrives before the
            // first time update does nothing.
            if (Audio71246.this.currentTimeView != null) {
                TextView textView;
                int visibility;
                if (Audio71246.this.titleBlinkOn) {
                    textView = Audio71246.this.currentTimeView;
                    // INVISIBLE keeps the view's space, so the
                    // controls do not shift while it blinks.
                    visibility = View.VISIBLE;
                } else {
                    textView = Audio71246.this.currentTimeView;
                    visibility = View.INVISIBLE;
                }
                textView.setVisibility(visibility);
                // Flipping the flag makes the next tick take the other branch, so each tick
                // alternates visibility.
                Audio71246.this.titleBlinkOn = !Audio71246.this.titleBlinkOn;
            }
        }
    });
    /**
     * Starts false, so the first tick hides the time and the second shows it again.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread even when the post comes from a background task callback.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Polls the service once a second and mirrors its position on the seek bar and time label; a
     * position of -1 is shown as "0:00".
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            // Both can be null: the service reference is cleared in onDestroy and the seek bar in
            // onStop, which ends the polling loop.
            if (Audio71246.this.audioService != null && Audio71246.this.seekBar != null) {
                int position = Audio71246.this.audioService.getCurrentPosition();
                if (position != -1) {
                    Audio71246.this.seekBar.setProgress(position);
                    Audio71246.this.setCurrentTime(Audio71246.this.formatTimeFor(position));
                } else {
                    Audio71246.this.seekBar.setProgress(position);
                    Audio71246.this.setCurrentTime("0:00");
                }
                // Reschedules only while playing, so pausing or stopping ends the loop;
                // refreshPlaybackUi starts it again.
                if (Audio71246.this.audioService.isPlaying()) {
                    Audio71246.this.seekBar.postDelayed(Audio71246.this.seekBarUpdater, 1000L);
                }
            }
        }
    };
    /**
     * Binding callback for the player service; on connect it reconciles the two playlist copies
     * and runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries the service through serviceRef, which can yield null, so later
            // steps recheck audioService.
            Audio71246.this.audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
            Audio71246.this.serviceBound = true;
            // Runs before the playlist sync so the seek bar, buttons and title reflect the service
            // as it is at connect time.
            Audio71246.this.refreshPlaybackUi();
            // A paused track on this list starts the time blink, matching what the Paused
            // broadcast does.
            if (Audio71246.this.audioService != null && Audio71246.this.isPlayingThisPlaylist() && Audio71246.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio71246.this.titleBlinker != null) {
                    Audio71246.this.titleBlinker.start();
                }
            }
            if (Audio71246.this.playlist != null && Audio71246.this.audioService != null) {
                Playlist playlist = Audio71246.this.audioService.getPlaylist();
                // A non-empty service list that matches ours is adopted, so the activity shares
                // the service's current index and state and the adapter shows the same object. An
                // empty or missing service list instead receives ours.
                if (playlist != null && playlist.size() != 0) {
                    if (Audio71246.this.playlist.matches(playlist)) {
                        Audio71246.this.playlist = playlist;
                        // Every time the service gets a list here, startIndex goes back to 0 and
                        // auto-start is turned off, so handing over a list never starts playback
                        // by itself.
                        Audio71246.this.audioService.startIndex = 0;
                        Audio71246.this.audioService.setAutoStart(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio71246.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Audio71246.this.audioService.setPlaylist(Audio71246.this.playlist);
                    Audio71246.this.audioService.startIndex = 0;
                    Audio71246.this.audioService.setAutoStart(false);
                }
                // Reads as stopped, or paused on a different list. Example: stopped gives true;
                // paused on this list gives false; paused on another list gives true; playing
                // anything gives false, so autoplay never interrupts running audio.
                boolean idle = Audio71246.this.audioService.isStopped() || Audio71246.this.audioService.isPaused() && !Audio71246.this.playlist.matches(Audio71246.this.audioService.getPlaylist());
                // A specific autoplay track takes precedence over the start-of-list request, and
                // both are cleared after one attempt even when playback was not idle, so a later
                // connect does not replay them.
                if (Audio71246.this.autoPlayTrack >= 0) {
                    if (idle) {
                        Audio71246.this.playTrack(Audio71246.this.autoPlayTrack);
                    }
                    Audio71246.this.autoPlayTrack = -1;
                    Audio71246.this.autoPlayOnStart = false;
                } else if (Audio71246.this.autoPlayOnStart) {
                    if (idle) {
                        Audio71246.this.playTrack(0);
                    }
                    Audio71246.this.autoPlayOnStart = false;
                }
            }
            // Icons come from the stored modes rather than the service, so they match the
            // preferences after any list swap above.
            Audio71246.this.updateShuffleIcon(Audio71246.this.getShuffleMode());
            Audio71246.this.updateRepeatIcon(Audio71246.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio71246.this.serviceBound = false;
        }
    };
    /**
     * Binding callback for the cache service; cacheBound and audioCacheService are what the
     * context-menu download paths check.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio71246.this.audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
            Audio71246.this.cacheBound = true;
            // The shared cache data file is loaded first, then mergeAndDelete is called with the
            // per-screen file name; the calls run in that order.
            Audio71246.this.audioCacheService.load("audio_cache.dat");
            Audio71246.this.audioCacheService.mergeAndDelete("Audio71246_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio71246.this.cacheBound = false;
            // The session belongs to the connection, so it is dropped with it.
            Audio71246.this.cacheSession = null;
        }
    };

    /**
     * Builds the share text for a track: the title, then in parentheses whichever of artist, album
     * and year are non-empty, comma separated, then the URI for remote items. Example: title "A",
     * artist "B", no album, year "2000" gives "A (B, 2000)". With no title the URI alone is used;
     * with neither, the label is empty. The result is always wrapped in listening_to.
     */
    private String formatTrackLabel(AudioItem audioItem) {
        String label = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one detail exists, so a bare title
                // stays without "()".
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
                // Remote items also carry their URI so the recipient gets a link; local items
                // share only the title.
                if (audioItem.isRemote()) {
                    label = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    label = title;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                label = audioItem.uri;
            }
        }
        return this.getString(R.string.listening_to, label);
    }

    /**
     * The request code doubles as the context-menu group: 1 ringtone, 2 notification, 3 alarm. The
     * code and the track are stored because the permission result only returns the code.
     */
    private void handleStoragePermission(int requestCode, int trackIndex) {
        // Stored before the permission check, because the dialog callbacks and
        // onRequestPermissionsResult only have these fields to know what to continue.
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionTrack = trackIndex;
        // Without the permission, the dialog or system request runs and the
        // rest of the work continues in onRequestPermissionsResult.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown when the system says an explanation is due; otherwise
            // the system request is made at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // Any other button, or cancelling, drops
                            // the pending request.
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Reads the stored group back as the request code, so
                                // onRequestPermissionsResult can map it to a ringtone type.
                                ActivityCompat.requestPermissions(Audio71246.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio71246.this.pendingPermissionRequest);
                                break;
                            }
                            default: {
                                Audio71246.this.pendingPermissionRequest = -1;
                                Audio71246.this.pendingPermissionTrack = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio71246.this.pendingPermissionRequest = -1;
                        Audio71246.this.pendingPermissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
            return;
        }
        // Permission already held: the group is mapped to a ringtone type, 1 to 1, 2 to 2 and 3 to
        // 4, the work starts at once, and the pending fields are cleared. Any other group only
        // clears them.
        switch (requestCode) {
            default: {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionTrack = -1;
                break;
            }
            case 3: {
                this.startSetRingtone(trackIndex, 4);
                this.pendingPermissionRequest = -1;
                this.pendingPermissionTrack = -1;
                break;
            }
            case 2: {
                this.startSetRingtone(trackIndex, 2);
                this.pendingPermissionRequest = -1;
                this.pendingPermissionTrack = -1;
                break;
            }
            case 1: {
                this.startSetRingtone(trackIndex, 1);
                this.pendingPermissionRequest = -1;
                this.pendingPermissionTrack = -1;
            }
        }
    }

    /**
     * Asks the manager service to read the saved list if it is no older than maxAgeMillis ms. Success or
     * failure comes back through the broadcasts handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // An explicit component plus a screen-specific action routes the request to this screen's
        // manager service; the file name ties it to the same JSON file that savePlaylist and
        // expandPlaylist write.
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71246.PlaylistManager.action.LOAD", null, this, Audio71246_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71246_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the track-info fields read by onPrepareDialog. With metadata, the stream title is
     * appended to the item title after a blank line and the status, listeners, peak, max and
     * bitrate lines are joined by the platform line separator; without it only the title is kept.
     * Artist, album and year are always blanked, so those rows are hidden.
     */
    private void showTrackInfo(AudioItem audioItem, TrackMetadata trackMetadata) {
        String shoutcastInfo = "";
        // The comparison with TrackMetadata.empty() is by reference, so only that exact instance
        // counts as "no metadata".
        if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (trackMetadata.getStreamTitle().length() > 0) {
                this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackMetadata.getStreamTitle();
            } else {
                this.trackInfoTitle = audioItem.title;
            }
            // A non-zero online value picks the online status string.
            shoutcastInfo = this.getString((trackMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + lineSeparator + this.getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + lineSeparator + this.getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + lineSeparator + this.getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + lineSeparator + this.getString(R.string.metadata_bitrate, trackMetadata.bitrate);
        } else {
            this.trackInfoTitle = audioItem.title;
        }
        this.trackInfoShoutcast = shoutcastInfo;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Called by the metadata listeners when a fetch ends. The pending task and item are cleared at
     * once so a cancel no longer targets them, while the dialog swap is posted to the UI thread.
     */
    void postTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        this.pendingInfoTask = null;
        this.trackInfoItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable(){

                @Override
                public final void run() {
                    // Removes the progress dialog (id 3) before showing the info dialog (id 2),
                    // and resets the scroll so a new track does not inherit the old position.
                    Audio71246.this.removeDialog(3);
                    Audio71246.this.showTrackInfo(audioItem, trackMetadata);
                    Audio71246.this.trackInfoScrollY = 0;
                    Audio71246.this.showingTrackInfo = true;
                    Audio71246.this.showDialog(2);
                    Audio71246.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and applies the active tint; SEQUENTIAL and any other
     * value reset the shuffle drawable and apply the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.activeColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both playlist copies, updates the icon, stores the mode name under
     * PLAYLIST_MODE and shows the message only when it is non-empty, so the options-menu path,
     * which passes null, changes the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's copy is reshuffled only when its order differs from the activity's
                // list; with no activity list it is always reshuffled.
                boolean reshuffle = this.playlist == null ? true : !playlist.hasSameOrder(this.playlist);
                if (reshuffle) {
                    playlist.shuffle();
                }
            }
        }
        this.updateShuffleIcon(shuffleMode);
        SharedPreferences sharedPreferences = this.getPlayerPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is on disk before getShuffleMode reads
                // it again.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF and any other value show the plain repeat icon with the inactive tint; ONE_TRACK shows
     * the repeat-one icon and ALL_TRACKS the plain icon, both tinted active.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The final setColorFilter below replaces this filter, so the visible tint for
                    // ALL_TRACKS is activeColor.
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                }
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Writes the mode to the service and the activity's playlist, refreshes the icon and stores
     * the name under REPEAT_MODE; the toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = this.getPlayerPreferences();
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
     * One listener serves both OK and Cancel, so callers switch on the button id; a back-press or
     * outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing and the service is on this playlist; in every other case
        // play shows.
        boolean showPause = playing && this.isPlayingThisPlaylist();
        // The button is found once and cached; later calls reuse the reference.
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
     * False when the cache service is unbound or the name is null or empty; otherwise the file at
     * the path the cache service gives for that name must exist.
     */
    private boolean hasCachedFile(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null URL that differs from lastBadHtml; while lastBadHtml is null every
     * non-null URL counts as new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    private String formatTimeFor(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Stores the pending work, then asks the user to allow system-settings writes. OK opens the
     * platform's write-settings screen for this package with request code 50, which
     * onActivityResult checks; Cancel, other buttons and dismissal clear the pending fields.
     */
    private void handleWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionTrack = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                        Audio71246.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio71246.this.pendingPermissionRequest = -1;
                        Audio71246.this.pendingPermissionTrack = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio71246.this.pendingPermissionRequest = -1;
                Audio71246.this.pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Lets a freshly loaded list keep the service's current track. When the service list differs
     * from the old activity list but matches the new one, its current index is carried over; if
     * that index is -1 or points at a different item than the one playing, the playing item is
     * found in the new list by identity, then by URI. Example: the service plays item X, new list
     * has X at 7, so index 7 is set.
     */
    private void selectPlayingTrack(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // isValidIndex filters out -1 from failed lookups, so the new list's own
                    // current index stays.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whether or not the index was carried over, so the
                // new list reports the service's state.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // startIndex is reset to 0 each time the service gets a new list.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null messages are ignored.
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
     * Found lazily and cached; onStop does not clear this view.
     */
    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * Colours the controls. A colour of -1 asks for the toolbar theme's primary colour; if no
     * toolbar theme resolves, activeColor keeps its previous value. inactiveColor starts equal to
     * activeColor and is derived from it only when a toolbar theme exists. The play, pause,
     * previous and next icons and the title and time text take the active tint, while the shuffle
     * and repeat indicators take the inactive tint.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeColor);
        }
        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.pause)) != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        if ((textView = (TextView)this.findViewById(R.id.time_current)) != null) {
            textView.setTextColor(this.activeColor);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.prev)) != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.next)) != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.indicator_shuffle)) != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView)this.findViewById(R.id.indicator_repeat)) != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        if ((textView = (TextView)this.findViewById(R.id.time_total)) != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid and item found,
     * not a live stream, and a phone radio for ringtones only. Each failure shows a long toast;
     * success hands item, folder and type to SetRingtoneService.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        if (Audio71246.isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasCellularService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Found lazily and cached, and then also read by the blink timer.
     */
    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Starts a track: moves the playlist cursor, takes the item from the adapter, and only when
     * both item and service exist hands over the list and sends a play intent carrying the index.
     * startService is used so playback survives unbinding.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            audioItem = (AudioItem)playlistAdapter.getItem(trackIndex);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing the cached title view makes the next refreshPlaybackUi take the branch that
            // reloads the now-playing text.
            this.trackTitleView = null;
            // When not bound, the same intent is used to bind; serviceStarted keeps onStart from
            // binding a second time before the connection arrives.
            if (!this.serviceBound) {
                this.serviceStarted = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }
        }
    }

    /**
     * Builds the lowercase event name "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their display names; any other value throws
     * IllegalArgumentException. Example: callers turn context group 3 into type 4 before calling,
     * because 3 itself would throw here.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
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
     * statusText is updated first, so a missing view still leaves the text for saved state and
     * later comparisons.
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
     * Rebuilds the list from the resource arrays through the manager. A playlist shell carrying
     * id, source, stored shuffle and repeat modes and the owning class is published through the
     * manager's static current playlist; the EXPAND intent then names the four arrays and the JSON
     * file and asks for a save after expanding. The refresh animation runs until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71246.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio71246_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio71246/playlist_496147_504518_71246";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Playlist playlist = playlistExpander.build();
        // The manager reads the shell from this static slot; nothing about it travels in the
        // intent.
        Audio71246_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71246_track_files);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71246_track_titles);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71246_track_descriptions);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71246_track_types);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71246_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping its list
     * afterwards, then scrolls to the saved position. The autoplay block repeats the one in
     * onServiceConnected, so whichever of playlist arrival and service connection happens second
     * starts the pending track.
     */
    private void refreshTrackList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio71246));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean sameList = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.autoPlayOnStart = false;
            } else if (this.autoPlayOnStart) {
                boolean sameList = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                    this.playTrack(0);
                }
                this.autoPlayOnStart = false;
            }
        }
    }

    /**
     * A fixed-name preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
     * per-activity preferences that hold the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return this.getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins. Because loadRepeatMode passes OFF as the default, it is null only when
     * the preferences object is null, and only then do the playlist, then the service, then OFF
     * decide.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadRepeatMode();
        Playlist.RepeatMode result = repeatMode;
        if (repeatMode == null) {
            result = this.playlist != null ? this.playlist.repeatMode : (this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }
        return result;
    }

    /**
     * Same order as getRepeatMode: stored value, else playlist, else service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
        Playlist.ShuffleMode result = shuffleMode;
        if (shuffleMode == null) {
            result = this.playlist != null ? this.playlist.shuffleMode : (this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }
        return result;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences sharedPreferences = this.getPlayerPreferences();
        // valueOf throws IllegalArgumentException when the stored text is not a RepeatMode name.
        return sharedPreferences != null ? Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences sharedPreferences = this.getPlayerPreferences();
        return sharedPreferences != null ? Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads listIndex from this activity's own preferences, defaulting to the top of the list.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible or the list is empty,
     * plus the playlist's state name and current index.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True when the service's list matches this activity's list, whether or not anything is
     * playing.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 the permission is granted at install, so the check is skipped.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    private boolean hasCellularService() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // Counts a missing TelephonyManager as having service.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh item's action view shows the progress; without the item the request is
     * parked in progressPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }
    }

    /**
     * Clears progressPending even when no item exists, so a later menu creation does not start the
     * animation again.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressPending = false;
    }

    /**
     * Redraws the player area. The seek bar is looked up again on every call because onStop clears
     * it; without a seek bar nothing changes. When the service is on this list the bar is enabled,
     * times, title and buttons follow the service and the poller starts if playing; otherwise
     * everything resets to "0:00" and no_track, the blink stops and the list is redrawn.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                String time;
                int millis;
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    // The maximum is set before the progress, because the seek bar clamps progress
                    // to its current range.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no title view is cached, nothing was shown
                    // yet, or it shows no_track; a title set by a broadcast is left alone.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    millis = this.audioService.getCurrentPosition();
                    if (millis != -1) {
                        this.seekBar.setProgress(millis);
                        time = this.formatTimeFor(millis);
                    } else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }
                    this.setCurrentTime(time);
                    millis = this.audioService.getDuration();
                    time = millis != -1 ? this.formatTimeFor(millis) : "0:00";
                    this.setTotalTime(time);
                    // Starts the one-second poller only while audio is actually playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.seekBarUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser excludes the poller's and broadcasts' setProgress calls, so
                        // only a drag by the user seeks.
                        if (fromUser && Audio71246.this.audioService != null) {
                            // When the service is on another list the drag only moves the label,
                            // not the audio.
                            if (Audio71246.this.isPlayingThisPlaylist()) {
                                Audio71246.this.audioService.seekTo(progress);
                            }
                            Audio71246.this.setCurrentTime(Audio71246.this.formatTimeFor(progress));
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
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopTitleBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager takes the list from its static slot rather than from the intent, so
     * setCurrentPlaylist must run before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71246.PlaylistManager.action.SAVE", null, this, Audio71246_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71246_playlist.json");
        Audio71246_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Forces the time visible after stopping, since the timer may stop in its hidden phase;
     * nothing happens until the time view has been found.
     */
    private void stopTitleBlink() {
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as a row that is no longer bound to the adapter, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Audio71246.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The group id carries the action and the item id carries the row position, which
     * onContextItemSelected reads back. Track info appears only for a real item, and the ringtone
     * entry only on devices with a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && this.hasCellularService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio71246_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen. If writing is now allowed and a
     * request is still pending, the flow continues into the storage-permission step; otherwise the
     * pending request is dropped. super always runs afterwards.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingPermissionTrack != -1) {
                    this.handleStoragePermission(this.pendingPermissionRequest, this.pendingPermissionTrack);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play hands the list to the service and sends the
     * playlist's current index, or 0 without a list. Previous and next go to the service when it
     * is on this list; otherwise they only move the local cursor and redraw the rows.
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
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio71246.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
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
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast saying which is now
                // on.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Example: starting
                // from OFF, three taps show "repeating current song", "repeating all songs", then
                // "repeat is off".
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * The item id is the track index set when the menu was built; -1 goes straight to super.
     * Unknown groups also go to super, and each handled group returns true even when its checks
     * stop it from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean isCurrentTrack;
        boolean redraw = true;
        int trackIndex = menuItem.getItemId();
        if (trackIndex != -1) {
            switch (menuItem.getGroupId()) {
                default: {
                    return super.onContextItemSelected(menuItem);
                }
                case 19: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem == null) break;
                        // With the cache service unbound, the delete is sent as an intent that
                        // starts it; when bound, the call is made directly.
                        if (this.audioCacheService == null) {
                            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                            break;
                        }
                        this.audioCacheService.delete(audioItem.uri);
                        break;
                    }
                    break;
                }
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        // Counts only when the service is on this list and the row is the
                        // playlist's current track.
                        isCurrentTrack = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
                        // For the current track the service seeks to 0 and the stored cache
                        // progress is reset; for any other track only the stored progress is
                        // reset.
                        if (isCurrentTrack) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoStart(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress2(this.playlist.getUri(trackIndex), 0);
                            }
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUri(trackIndex), 0);
                        } else {
                            // Nothing changed when the track is not current and no cache service
                            // is bound, so the list is not redrawn.
                            redraw = false;
                        }
                        if (redraw) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    }
                    break;
                }
                case 17: {
                    if (this.audioService == null || this.playlist == null) break;
                    // Stop is sent only for the track the service is on; other rows are ignored.
                    isCurrentTrack = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
                    if (!isCurrentTrack) break;
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                    break;
                }
                case 16: {
                    if (this.audioService == null || this.playlist == null) break;
                    // Pause follows the same rule as stop: only the current track on this list.
                    isCurrentTrack = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
                    if (!isCurrentTrack) break;
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                    break;
                }
                case 15: 
                // Groups 14 and 15 both start the selected track.
                case 14: {
                    this.playTrack(trackIndex);
                    Audio71246.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 13: {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 12: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        // Only downloadable, non-live items are queued; downloadSimple is used
                        // when bound, otherwise a DOWNLOAD intent with AUTOPLAY false starts the
                        // cache service.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService == null) {
                                Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                                this.startService(intent);
                                break;
                            }
                            this.audioCacheService.downloadSimple(audioItem.uri);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 11: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Distinct request codes keep each PendingIntent separate, because the
                            // system treats intents differing only in extras as the same
                            // PendingIntent.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;
                            // Builds a play intent for AudioService carrying the track index,
                            // player type 0, playlist id, manager action prefix and title, plus a
                            // PendingIntent that reloads the saved playlist. Wrapped in a
                            // PendingIntent, it is handed to the cache service so playback can
                            // start after the download.
                            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX", Audio71246_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio71246_PlaylistManager.createLoadIntent(this, "Audio71246_playlist.json");
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pendingIntent != null) {
                                if (this.audioCacheService == null) {
                                    Intent downloadIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(downloadIntent);
                                } else {
                                    this.audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                }
                                Audio71246.getEventName();
                                this.getActivityTitleForAnalytics();
                                break;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 6: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Stores the item and shows the progress dialog; onPrepareDialog for
                            // id 3 starts the fetch.
                            this.trackInfoItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                case 4: {
                    if (!this.shareMenuEnabled) break;
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String label = this.formatTrackLabel(audioItem);
                            // An empty label falls back to listening_to with the app name.
                            String text = label.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : label;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent == null) break;
                    this.startActivity(intent);
                    break;
                }
                case 3: {
                    if (!this.alarmMenuEnabled) break;
                    // Write-settings permission is checked first; only with it granted does the
                    // storage step run. The group number travels as the request code.
                    if (this.canWriteSettings()) {
                        this.handleStoragePermission(3, trackIndex);
                        break;
                    }
                    this.handleWriteSettingsPermission(3, trackIndex);
                    break;
                }
                case 2: {
                    if (!this.notificationMenuEnabled) break;
                    if (this.canWriteSettings()) {
                        this.handleStoragePermission(2, trackIndex);
                        break;
                    }
                    this.handleWriteSettingsPermission(2, trackIndex);
                    break;
                }
                case 1: {
                    if (!this.ringtoneMenuEnabled) break;
                    if (this.canWriteSettings()) {
                        this.handleStoragePermission(1, trackIndex);
                        break;
                    }
                    this.handleWriteSettingsPermission(1, trackIndex);
                    break;
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Builds the screen: inflates the music controls, wires the buttons and list, restores saved
     * state, sets up autoplay, and obtains the playlist either from the manager or directly from
     * resources.
     */
    @Override
    public void onCreate(Bundle bundle) {
        boolean fromNotification;
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio71246_activity_title);
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id that the inflated layout declares instead of giving the root a
            // new one.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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
        ImageButton imageButton;
        if ((imageButton = (ImageButton)this.findViewById(R.id.prev)) != null) {
            imageButton.setOnClickListener(this);
        }
        if ((imageButton = (ImageButton)this.findViewById(R.id.next)) != null) {
            imageButton.setOnClickListener(this);
        }
        if ((imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle)) != null) {
            imageButton.setOnClickListener(this);
        }
        if ((imageButton = (ImageButton)this.findViewById(R.id.indicator_repeat)) != null) {
            imageButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Row size changes do not resize the RecyclerView, so it can skip layout passes when items
        // change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean lookupPending = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // The key spelling matches the one written in onSaveInstanceState.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            // A saved trackInfoItem means a metadata lookup was in flight when the old instance
            // went away.
            lookupPending = this.trackInfoItem != null;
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
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        fromNotification = false;
        if (intent != null) {
            // The intent extra is used only on first creation, so recreation after rotation does
            // not restart a track.
            this.autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Only a first creation not launched from a notification plays track 0 once everything is
        // ready.
        boolean freshLaunch = bundle == null && !fromNotification;
        this.autoPlayOnStart = freshLaunch;
        // While the manager is already loading, no second request is sent; the result will arrive
        // as a broadcast.
        if (!Audio71246_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio71246_track_types, R.array.Audio71246_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // Track info showing or pending passes 0 instead of 86,400,000 ms (24 hours) as
                // the maximum age of the saved list.
                long maxAge = this.showingTrackInfo || lookupPending ? 0L : 86400000L;
                this.loadPlaylist(maxAge);
            } else {
                // Non-expandable lists are built synchronously from the resource arrays with the
                // stored modes and shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio71246/playlist_496147_504518_71246";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Audio71246_track_files, R.array.Audio71246_track_titles, R.array.Audio71246_track_descriptions, R.array.Audio71246_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshTrackList();
            }
        } else {
            // Only a first creation computes these flags here; a recreation already restored them
            // from the bundle.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio71246_track_types, R.array.Audio71246_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Audio71246_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // With the music stream, volume keys adjust playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 applies the toolbar theme's colours until onToolbarSwatchReady supplies real ones.
        this.applyColorTheme(-1);
    }

    /**
     * Id 3 is an indeterminate progress dialog whose cancel aborts the running fetch; id 2 is the
     * track-info dialog. Other ids go to super.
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
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling a fetch also removes the dialog, so the next showDialog(3)
                        // builds it again and onPrepareDialog starts a new fetch.
                        if (Audio71246.this.pendingInfoTask != null) {
                            Audio71246.this.pendingInfoTask.cancel(true);
                            Audio71246.this.pendingInfoTask = null;
                            Audio71246.this.trackInfoItem = null;
                            Audio71246.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            case 2: 
        }
        // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll.
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                // Clearing the flag stops the dialog being restored after recreation.
                Audio71246.this.showingTrackInfo = false;
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio71246.this.showingTrackInfo = false;
            }
        }).create();
    }

    /**
     * Share becomes an always-visible action with its own icon, or is removed when disabled. The
     * refresh item is kept only when the list can be refreshed, and a parked refresh animation
     * starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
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
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // This passes the inflater and menu to the base activity's own overload, with false as the
        // third argument.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch, stops the blink and drops the service reference; unbinding has
     * already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.pendingInfoTask != null) {
            this.pendingInfoTask.cancel(true);
            this.pendingInfoTask = null;
        }
        this.trackInfoItem = null;
        stopTitleBlink();
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Options are matched by item id. handled stays false for the shuffle items, for unknown ids
     * and for repeat items without a playlist, so super.onOptionsItemSelected also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.refresh: {
                // The scroll position is saved first so the rebuilt list can restore it.
                this.saveListPosition();
                this.expandPlaylist();
                Audio71246.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.goto_current_track: {
                // This option only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.stop: {
                if (this.audioService == null) break;
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                break;
            }
            // With a loaded service track the text is listening_to with the now-playing text, plus
            // the URI for remote items; otherwise the playlist's current item is formatted. An
            // empty result falls back to the app name.
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.formatTrackLabel(this.playlist.getCurrentItem());
                }
                String text = shareText.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : shareText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist == null) {
                    handled = false;
                    break;
                }
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist == null) {
                    handled = false;
                    break;
                }
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist == null) {
                    handled = false;
                    break;
                }
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            default: {
                handled = false;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saving on every pause keeps the list position current even if the process is then killed.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Id 2 fills the info dialog: each section's heading, line and text are shown only when its
     * field is non-empty and hidden with GONE otherwise. Id 3 starts the metadata fetch for
     * trackInfoItem and shows a toast when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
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
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new description text has been
                            // laid out; scrolling earlier would be clamped to the old content
                            // height.
                            scrollView.post(new Runnable(){

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio71246.this.trackInfoScrollY);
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
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                // Live streams use StreamInfoTask, except when the URL equals lastBadHtml, which
                // shows the dialog with empty metadata at once.
                if (audioItem.type.isLiveStream()) {
                    if (this.isNewHtml(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio71246TrackMetadataListener(this, audioItem));
                        this.pendingInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    this.postTrackInfo(audioItem, TrackMetadata.empty());
                    return;
                }
                this.trackInfoItem = audioItem;
                TrackInfoCallback fileCallback = new TrackInfoFetchListener(this, audioItem);
                // Assets are opened through the asset manager; a missing asset lands in the
                // IOException branch, which clears the lookup and posts a short toast.
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetMetadataTask = new AssetMetadataTask(fileCallback);
                    this.pendingInfoTask = assetMetadataTask;
                    try {
                        String url = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
                        // empty folder gives "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetMetadataTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException iOException) {
                        iOException.printStackTrace();
                        this.pendingInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new Runnable(){

                                @Override
                                public final void run() {
                                    Toast.makeText(Audio71246.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is read from its URI by FileMetadataTask.
                FileMetadataTask fileMetadataTask = new FileMetadataTask(fileCallback);
                this.pendingInfoTask = fileMetadataTask;
                fileMetadataTask.execute(new String[]{audioItem.uri});
                return;
            }
            // No item to fetch, for example after the lookup was cleared; the user gets a toast
            // instead of a spinner.
            if (this.uiHandler != null) {
                this.uiHandler.post(new Runnable(){

                    @Override
                    public final void run() {
                        Toast.makeText(Audio71246.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the sub-menu entries that match the stored shuffle and repeat modes each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // OFF is the default check, so any repeat mode other than ALL_TRACKS or ONE_TRACK
                // shows "off".
                int checkedId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    default: {
                        break;
                    }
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
     * The request code is the context-menu group, mapped as 1 to type 1, 2 to 2 and 3 to 4. Work
     * starts only when the first result is granted, and the pending fields are cleared after any
     * result, including codes handled by super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingPermissionTrack, 4);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingPermissionTrack, 2);
                }
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingPermissionTrack, 1);
                }
                break;
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * For expandable lists the manager's last status decides: EXPANDED rebuilds from resources
     * again, SAVED reloads a file no older than 86,400,000 ms; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Audio71246_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog view only while it is showing; the keys
     * written here match those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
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
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type, binds the player service unless already bound or binding, registers
     * the three local receivers, then redraws from whatever the service reports.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarted stops a second bind in the gap between bindService and
        // onServiceConnected.
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            // BIND_AUTO_CREATE creates the service if needed; binding alone does not deliver this
            // START intent to onStartCommand.
            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if absent, and onStop nulls them, so they exist only
        // between onStart and onStop.
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71246.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71246.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71246.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71246.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        this.refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving.
        if (this.playlistExpandable && !Audio71246_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Clearing both flags lets the next onStart bind again.
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Views are dropped so the next refreshPlaybackUi looks them up again, which also ends the
        // seek poller.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A background of -1 leaves the controls' background unchanged.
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
        // foregroundColor goes through unchanged; a value of -1 makes applyColorTheme use the toolbar theme.
        this.applyColorTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles cache records for every playlist track with files on disk and, when the service
     * is bound, with what is playing. The activity field is read directly, so it must be set
     * before execute. The loop stops early on cancel, and the returned flag says whether any
     * record changed.
     */
    final class CacheSyncTask
    extends AsyncTask<Object, Void, Boolean> {
        Audio71246 activity;

        @Override
        protected final Boolean doInBackground(Object ... params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean sameList = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the service is on another list, an empty item stands in, so no track
                    // counts as current.
                    AudioItem currentItem = sameList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < trackCount && !this.isCancelled(); ++index) {
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        boolean isCurrent = audioItem.isSameAs(currentItem);
                        if (this.activity.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                // A record marked downloaded whose file is missing, or when
                                // caching is off, is marked not downloaded.
                                if (!(cacheEnabled && this.activity.hasCachedFile(cacheItem.fileName))) {
                                    this.activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && this.activity.hasCachedFile(cacheItem.fileName)) {
                                    this.activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items start downloading when auto-download is on, but only
                            // downloadable non-live ones.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    this.activity.audioCacheService.downloadSimple(audioItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!sameList || !isCurrent)) {
                                this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track gets STREAMING, PLAYING or PAUSED from the service; a
                        // stopped service leaves its record unchanged.
                        if (sameList && isCurrent) {
                            CacheItem.CacheState playingState;
                            if (this.activity.audioService.isPlaying()) {
                                playingState = this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else {
                                if (!this.activity.audioService.isPaused()) continue;
                                playingState = CacheItem.CacheState.PAUSED;
                            }
                            this.activity.audioCacheService.setStatus(uri, playingState);
                            changed = true;
                        }
                    }
                } else {
                    // Without a service only the file checks run; playback states are not touched.
                    int trackCount = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        if (!this.activity.audioCacheService.contains(uri)) continue;
                        CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                        if (cacheItem.downloaded) {
                            if (cacheEnabled && this.activity.hasCachedFile(cacheItem.fileName)) continue;
                            this.activity.audioCacheService.setDownloaded(uri, false);
                            changed = true;
                            continue;
                        }
                        if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                        if (cacheEnabled && this.activity.hasCachedFile(cacheItem.fileName)) {
                            this.activity.audioCacheService.setDownloaded(uri, true);
                        } else {
                            this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                        }
                        changed = true;
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The list is redrawn only for a completed run that changed something.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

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
     * Applies playlist-manager results. LOADED and EXPANDED adopt the manager's list with the
     * stored modes, carry over the playing track and refresh the rows and icons. LOADED also saves
     * and redraws the player; EXPANDED stops the refresh animation. NOT_LOADED falls back to
     * expanding, and an ERROR with ERROR_EXPANDING status stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.quranaudiolengkap30juz.Audio71246.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced, against the old list; a service with no
                // list counts as being on this list.
                boolean serviceOnThisList = Audio71246.this.audioService != null && (Audio71246.this.audioService.getPlaylist() == null || Audio71246.this.audioService.getPlaylist().matches(Audio71246.this.playlist));
                Playlist.RepeatMode repeatMode = Audio71246.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio71246.this.getShuffleMode();
                Playlist playlist = Audio71246_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio71246.this.playlist = playlist;
                    Audio71246.this.playlist.repeatMode = repeatMode;
                    Audio71246.this.playlist.shuffleMode = shuffleMode;
                    Audio71246.this.selectPlayingTrack(Audio71246.this.playlist);
                    Audio71246.this.refreshTrackList();
                    Audio71246.this.updateShuffleIcon(Audio71246.this.getShuffleMode());
                    Audio71246.this.updateRepeatIcon(Audio71246.this.getRepeatMode());
                    // Saving right after a load rewrites the file, so its age starts again.
                    Audio71246.this.savePlaylist();
                    // Only a service that was already on this list, or had none, receives the new
                    // list, so another screen's playback is left alone.
                    if (serviceOnThisList) {
                        Audio71246.this.audioService.setPlaylist(Audio71246.this.playlist);
                        Audio71246.this.audioService.startIndex = 0;
                    }
                    Audio71246.this.refreshPlaybackUi();
                    if (Audio71246.this.audioService != null && Audio71246.this.isPlayingThisPlaylist() && Audio71246.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio71246.this.titleBlinker != null) {
                            Audio71246.this.titleBlinker.start();
                        }
                    }
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio71246.this.expandPlaylist();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71246.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceOnThisList = Audio71246.this.audioService != null && (Audio71246.this.audioService.getPlaylist() == null || Audio71246.this.audioService.getPlaylist().matches(Audio71246.this.playlist));
                Playlist.RepeatMode repeatMode = Audio71246.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio71246.this.getShuffleMode();
                Playlist playlist = Audio71246_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio71246.this.playlist = playlist;
                    Audio71246.this.playlist.repeatMode = repeatMode;
                    Audio71246.this.playlist.shuffleMode = shuffleMode;
                    Audio71246.this.selectPlayingTrack(Audio71246.this.playlist);
                    Audio71246.this.refreshTrackList();
                    Audio71246.this.updateShuffleIcon(Audio71246.this.getShuffleMode());
                    Audio71246.this.updateRepeatIcon(Audio71246.this.getRepeatMode());
                    if (serviceOnThisList) {
                        Audio71246.this.audioService.setPlaylist(Audio71246.this.playlist);
                        Audio71246.this.audioService.startIndex = 0;
                    }
                }
                Audio71246.this.stopRefreshAnimation();
            } else if (!"com.pridetia.quranaudiolengkap30juz.Audio71246.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.pridetia.quranaudiolengkap30juz.Audio71246.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name it does not know.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            Audio71246.this.stopRefreshAnimation();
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

    /**
     * Applies player broadcasts to the controls, but only while the service is on this list;
     * broadcasts for another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio71246.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title, the pause button and a zeroed position, and
                    // ends any blink.
                    case Preparing: {
                        if (Audio71246.this.audioService != null) {
                            Audio71246.this.setTrackTitle(Audio71246.this.audioService.getNowPlayingText());
                        }
                        Audio71246.this.updatePlayPauseButtons(true);
                        Audio71246.this.stopTitleBlink();
                        if (Audio71246.this.seekBar != null) {
                            Audio71246.this.seekBar.setProgress(0);
                        }
                        Audio71246.this.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        // Looked up again because onStop clears the cached seek bar.
                        if (Audio71246.this.seekBar == null) {
                            Audio71246.this.seekBar = (SeekBar)Audio71246.this.findViewById(R.id.seekbar);
                        }
                        if (Audio71246.this.seekBar != null) {
                            Audio71246.this.seekBar.setProgress(0);
                        }
                        Audio71246.this.setCurrentTime("0:00");
                        Audio71246.this.updatePlayPauseButtons(false);
                        Audio71246.this.stopTitleBlink();
                        // The title is blanked after a stop unless it already shows no_track.
                        if (Audio71246.this.statusText != null && !Audio71246.this.statusText.equals(Audio71246.this.getString(R.string.no_track))) {
                            Audio71246.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Paused: {
                        Audio71246.this.updatePlayPauseButtons(false);
                        if (Audio71246.this.titleBlinker != null) {
                            Audio71246.this.titleBlinker.start();
                        }
                        break;
                    }
                    case Playing: {
                        // refreshPlaybackUi restarts the one-second poller for the playing track.
                        Audio71246.this.refreshPlaybackUi();
                        Audio71246.this.updatePlayPauseButtons(true);
                        Audio71246.this.stopTitleBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Each state change redraws the rows so their per-track state follows the service.
                RecyclerView.Adapter adapter = Audio71246.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio71246.this.seekBar != null) {
                    int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    Audio71246.this.seekBar.setProgress(position);
                    Audio71246.this.setCurrentTime(Audio71246.this.formatTimeFor(position));
                }
                return;
            }
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; with the service stopped and a title already
                // shown, the text is blanked instead, matching the Stopped handling.
                if (text == null || text.length() == 0) {
                    text = Audio71246.this.getString(R.string.no_track);
                } else if (Audio71246.this.audioService != null && Audio71246.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio71246.this.statusText != null && !Audio71246.this.statusText.equals(Audio71246.this.getString(R.string.no_track))) {
                    text = "";
                }
                Audio71246.this.setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED leads to no update here; an ERROR shows its message in the title when
            // one is supplied.
            if (!"com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action) && "com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio71246.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

}

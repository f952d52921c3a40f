/*
 * Shows a playlist of audio tracks with play, pause, previous and next controls, a seek bar, and
 * shuffle and repeat toggles. Each track also has actions: set as ringtone, notification or alarm
 * sound, share, download or delete cached audio, and show track info. onStart binds to
 * AudioService and registers local broadcast receivers, and onStop undoes both; when the service
 * connects, the activity reconciles its own playlist with the one the service holds and may start
 * playback once. The playlist is either built from resource arrays or loaded and expanded by
 * Audio71230_PlaylistManager, whose results come back as broadcasts and are handed over through
 * its static setLoadedPlaylist and getLoadedPlaylist. Playback changes arrive as broadcasts, and
 * while a track plays a runnable reposts itself every second to move the seek bar; shuffle and
 * repeat modes persist in shared preferences and the list scroll position in the activity's own
 * preferences.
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
 * The activity is its own click listener for the control buttons and serves as the adapter's
 * item-click and context-menu listener, so a row tap reaches onItemClick and a long press builds
 * its menu in onCreateItemContextMenu.
 */
public class Audio71230 extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * One checker is shared by every instance of this class; isParentReachable asks it with the
     * "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private CacheSession cacheSession;
    protected LinearLayoutManager layoutManager;
    /**
     * Background colour of the music controls bar, set from onToolbarSwatchReady when the swatch
     * colour is not -1.
     */
    private int toolbarColor;
    /**
     * Toolbar refresh item whose action view is expanded while the playlist manager works; null
     * before the options menu exists or after the refresh item is removed, in which case
     * startRefreshAnimation records the request in startProgressWhenReady instead.
     */
    private MenuItem refreshItem;
    /**
     * True while the track info dialog (dialog id 2) is meant to be on screen; cleared by its OK
     * button or by cancel, saved across recreation, and it forces a zero max age on the playlist
     * load in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo strings feed onPrepareDialog; a null or empty value hides that section of the
     * dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The metadata lookup in flight for pendingItem, if any; cancelled when the progress dialog is
     * cancelled and in onDestroy, and set back to null by the completion callbacks.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched; saved under "GettingTrackInfo" so a recreated activity
     * still treats the info dialog as pending.
     */
    AudioItem pendingItem;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView, read back from the view when state is saved
     * and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean retainingInstance;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set when the refresh animation was requested before refreshItem existed; onCreateOptionsMenu
     * starts the animation once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set true in onCreate for an expandable
     * playlist.
     */
    private boolean needRefresh;
    /**
     * One-shot request to start track 0 once both the playlist and the service are available; true
     * on a fresh launch not opened from a notification, cleared after the first attempt.
     */
    private boolean autoPlay;
    /**
     * Whether the playlist comes from the playlist manager (loaded or expanded) rather than being
     * built straight from resources; it decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private CacheSyncTask cacheSyncTask;
    /**
     * URI of the last live stream whose info lookup failed, or null; volatile, so a write from a
     * lookup callback is visible to the next read on any thread. It is saved and restored under
     * the key "LastBad7Html", which must match in onCreate and onSaveInstanceState.
     */
    volatile String lastBadHtml;
    /**
     * Tint colours for the controls; both start from a fixed value in the constructor and are
     * replaced by applyColors.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * serviceBound turns true in onServiceConnected; serviceBindRequested stops a second
     * bindService call while a bind is still pending. onStop resets both.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves the app name resource id, which the share fallback text uses.
     */
    int appId;
    /**
     * These flags gate which entries the context menu offers and whether choosing them acts; all
     * start true.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareVisible;
    /**
     * Request code and playlist index of a ringtone action waiting on a permission dialog, a
     * system permission prompt or the write-settings screen; -1 means nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingIndex;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType;
    protected RecyclerView recyclerView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private String statusText;
    /**
     * The activity's playlist; after onServiceConnected or applyPlaylist it may be the very object
     * the service holds, so changes to it can reach the service directly.
     */
    private Playlist playlist;
    /**
     * A single Toast is kept and its text replaced, so a quick run of messages shows the newest
     * text rather than queuing one toast per message.
     */
    private Toast toast;
    private boolean blinkVisible;
    /**
     * Ticks flip the current-time view between visible and invisible; started while paused, and
     * stopped by startBlinking, which leaves the view visible.
     */
    private BlinkTimer blinker;
    private int rotation;
    /**
     * Track index passed by the launching intent as "AutoPlayTrack", or -1; it takes precedence
     * over autoPlay and is consumed once.
     */
    private int autoPlayTrack;
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection;
    private boolean cacheBound;
    /**
     * Kept after onServiceDisconnected, where only serviceBound is cleared, and nulled in
     * onDestroy; most callers null-check it before use.
     */
    private AudioService audioService;
    private ServiceConnection serviceConnection;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity; callbacks use it to move dialog and toast work onto that thread.
     */
    private final Handler handler;
    private Runnable progressRunnable;

    /**
     * Sets defaults, with -1 meaning none for the pending request, auto-play track, rotation and
     * app id. It also builds the two service connections, the blink timer and the progress
     * runnable, all of which capture this activity.
     */
    public Audio71230() {
        this.pendingIndex = -1;
        this.pendingRequestCode = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareVisible = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayTrack = -1;
        this.appId = -1;
        this.serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is expected to be a ServiceBinder from AudioService; the null checks
                // below cover a reference that yields no service.
                Audio71230.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audio71230.this.serviceBound = true;
                Audio71230.this.updatePlaybackUi();
                // Reopening while this playlist is paused in the service resumes the blinking time
                // display.
                if (Audio71230.this.audioService != null && Audio71230.this.isCurrentPlaylistPlaying() && Audio71230.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Audio71230.this.blinkCurrentTime();
                }
                if (Audio71230.this.playlist != null && Audio71230.this.audioService != null) {
                    Playlist servicePlaylist = Audio71230.this.audioService.getPlaylist();
                    // A service with no playlist, or an empty one, adopts this activity's playlist
                    // from index 0 without starting playback.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Audio71230.this.audioService.setPlaylist(Audio71230.this.playlist);
                        Audio71230.this.audioService.startIndex = 0;
                        Audio71230.this.audioService.setAutoStart(false);
                    } else if (Audio71230.this.playlist.matches(servicePlaylist)) {
                        Audio71230.this.playlist = servicePlaylist;
                        Audio71230.this.audioService.startIndex = 0;
                        Audio71230.this.audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio71230.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // Auto-play fires only if the service is stopped, or paused on a different
                    // playlist; a service that is playing, or paused on this playlist, is left
                    // alone. Example: reopening the screen while this playlist plays track 5 keeps
                    // track 5 playing.
                    final boolean canAutoPlay = Audio71230.this.audioService.isStopped() || (Audio71230.this.audioService.isPaused() && !Audio71230.this.playlist.matches(Audio71230.this.audioService.getPlaylist()));
                    // The explicit track wins over autoPlay. Both flags are cleared whether or not
                    // playback started, so the request is tried on this connection only;
                    // refreshList applies the same rule when the playlist arrives after the
                    // service.
                    if (Audio71230.this.autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            Audio71230.this.playTrack(Audio71230.this.autoPlayTrack);
                        }
                        Audio71230.this.autoPlayTrack = -1;
                        Audio71230.this.autoPlay = false;
                    } else if (Audio71230.this.autoPlay) {
                        if (canAutoPlay) {
                            Audio71230.this.playTrack(0);
                        }
                        Audio71230.this.autoPlay = false;
                    }
                }
                // The shuffle and repeat icons read preferences first, so they can be drawn even
                // before the activity has a playlist.
                Audio71230.this.updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // The service reference is left in place; playTrack uses serviceBound to decide
                // whether to bind again.
                Audio71230.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                Audio71230.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio71230.this.cacheBound = true;
                Audio71230.this.cacheService.load("audio_cache.dat");
                Audio71230.this.cacheService.mergeAndDelete("Audio71230_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Audio71230.this.cacheBound = false;
                // The cache session is dropped together with the connection.
                Audio71230.this.cacheSession = null;
            }
        };
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Each tick applies blinkVisible and then flips it, so two ticks make one full
                // blink; a missing view makes the tick do nothing.
                if (Audio71230.this.currentTimeView != null) {
                    Audio71230.this.currentTimeView.setVisibility(Audio71230.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    Audio71230.this.blinkVisible = !Audio71230.this.blinkVisible;
                }
            }
        });
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                // Without a service the loop ends silently; updatePlaybackUi starts it again.
                if (Audio71230.this.audioService == null) {
                    return;
                }
                if (Audio71230.this.seekBar != null) {
                    int position = Audio71230.this.audioService.getCurrentPosition();
                    // A position of -1 means the service has none to report, and the label falls
                    // back to "0:00".
                    if (position != -1) {
                        Audio71230.this.seekBar.setProgress(position);
                        Audio71230.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio71230.this.seekBar.setProgress(position);
                        Audio71230.this.setCurrentTimeText("0:00");
                    }
                    // The runnable reposts itself after 1000 ms only while playing, so pausing or
                    // stopping ends the loop without an explicit cancel; updatePlaybackUi restarts
                    // it.
                    if (Audio71230.this.audioService.isPlaying()) {
                        Audio71230.this.seekBar.postDelayed(Audio71230.this.progressRunnable, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds the share text "title (artist, album, year)". Empty parts are left out, and so are
     * the parentheses when all three are empty; remote items get their URI appended, and an item
     * with no title gives the URI alone. Example: title "Intro", artist "A", no album, year "2001"
     * gives "Intro (A, 2001)"; with album "B" and no year it gives "Intro (A, B)". The result is
     * wrapped by the listening_to string, and a null item formats that string with an empty value.
     */
    private String getListeningText(final AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                s = title;
                // The opening " (" is added only when at least one detail exists, and each later
                // part is preceded by ", " only when something already follows the parenthesis.
                if (hasArtist || hasAlbum || hasYear) {
                    String details;
                    final StringBuilder sb = new StringBuilder();
                    sb.append(title);
                    sb.append(" (");
                    details = sb.toString();
                    if (hasArtist) {
                        final StringBuilder sb2 = new StringBuilder();
                        sb2.append(details);
                        sb2.append(artist);
                        String withArtist = sb2.toString();
                        if (hasAlbum) {
                            final StringBuilder sb3 = new StringBuilder();
                            sb3.append(withArtist);
                            sb3.append(", ");
                            sb3.append(album);
                            withArtist = sb3.toString();
                        }
                        details = withArtist;
                        if (hasYear) {
                            final StringBuilder sb4 = new StringBuilder();
                            sb4.append(withArtist);
                            sb4.append(", ");
                            sb4.append(year);
                            details = sb4.toString();
                        }
                    } else if (hasAlbum) {
                        final StringBuilder sb5 = new StringBuilder();
                        sb5.append(details);
                        sb5.append(album);
                        String withAlbum = sb5.toString();
                        details = withAlbum;
                        if (hasYear) {
                            final StringBuilder sb6 = new StringBuilder();
                            sb6.append(withAlbum);
                            sb6.append(", ");
                            sb6.append(year);
                            details = sb6.toString();
                        }
                    } else if (hasYear) {
                        final StringBuilder sb7 = new StringBuilder();
                        sb7.append(details);
                        sb7.append(year);
                        details = sb7.toString();
                    }
                    final StringBuilder sb8 = new StringBuilder();
                    sb8.append(details);
                    sb8.append(")");
                    s = sb8.toString();
                }
                String result = s;
                // A remote item also carries its URI after one space, giving "Intro (A, 2001)", a
                // space, then the URI.
                if (audioItem.isRemote()) {
                    if (s.length() > 0) {
                        final StringBuilder sb9 = new StringBuilder();
                        sb9.append(s);
                        sb9.append(" ");
                        s = sb9.toString();
                    }
                    final StringBuilder sb10 = new StringBuilder();
                    sb10.append(s);
                    sb10.append(audioItem.uri);
                    result = sb10.toString();
                }
                s = result;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                s = audioItem.uri;
            }
        }
        return this.getString(R.string.listening_to, s);
    }

    /**
     * Stores the request so that the permission callbacks can finish it; setting the sound needs
     * storage write permission. With the permission held, it calls setRingtone at once, mapping
     * request code 1 to type 1, 2 to 2 and 3 to 4 (ringtone, notification sound and alarm sound
     * per getRingtoneTypeName), and clears the pending pair. Otherwise onRequestPermissionsResult
     * completes the request later under the same code.
     */
    private void trySetRingtone(final int requestCode, final int pendingIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingIndex = pendingIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The explanation dialog appears only when the platform says a rationale is due; its
            // OK button then triggers the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Any answer other than OK, including the negative button, drops the
                        // pending request, so a later permission result cannot act on a stale
                        // index.
                        switch (which) {
                            default: {
                                Audio71230.this.pendingRequestCode = -1;
                                Audio71230.this.pendingIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio71230.this.pendingRequestCode = -1;
                                Audio71230.this.pendingIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the stored code rather than the argument, because the
                                // dialog outlives this call; the two are equal at this point.
                                ActivityCompat.requestPermissions(Audio71230.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio71230.this.pendingRequestCode);
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio71230.this.pendingRequestCode = -1;
                        Audio71230.this.pendingIndex = -1;
                    }
                });
            }
            else {
                // When no rationale is needed, the system prompt is shown at once.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            }
        }
        else {
            // A request code outside 1 to 3 sets nothing but still clears the pending pair.
            switch (requestCode) {
                case 1: {
                    this.setRingtone(pendingIndex, 1);
                    break;
                }
                case 2: {
                    this.setRingtone(pendingIndex, 2);
                    break;
                }
                case 3: {
                    this.setRingtone(pendingIndex, 4);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingIndex = -1;
        }
    }

    /**
     * Asks Audio71230_PlaylistManager to load the saved playlist JSON if it is not older than
     * maxAgeMillis. The outcome returns as a PLAYLIST_LOADED broadcast, or as PLAYLIST_NOT_LOADED,
     * which makes the receiver expand the playlist from resources instead.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71230.PlaylistManager.action.LOAD", null, this, Audio71230_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71230_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the dialog fields for an item. With real stream metadata (compared by identity against
     * TrackMetadata.empty()), the title gains a blank line and the stream title. The stream block
     * then lists online state, current and unique listeners, peak, maximum and bitrate, one per
     * line. Artist, album and year are reset to empty here, and the file-tag callback sets them
     * afterwards.
     */
    private void applyTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        String shoutcast;
        if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
            final String property = System.getProperty("line.separator");
            // An empty stream title keeps just the item title, so no trailing line separators are
            // added.
            this.trackInfoTitle = trackMetadata.getStreamTitle().length() > 0
                    ? audioItem.title + property + property + trackMetadata.getStreamTitle() : audioItem.title;
            shoutcast = new StringBuilder()
                    .append(this.getString(trackMetadata.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(property)
                    .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.uniqueListeners))).append(property)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(trackMetadata.peakListeners))).append(property)
                    .append(this.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(trackMetadata.maxListeners))).append(property)
                    .append(this.getString(R.string.metadata_bitrate,
                    Integer.valueOf(trackMetadata.bitrate))).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Called by a stream lookup with its result; clears the task state and posts the dialog switch
     * through the handler so it runs on the handler's thread. The posted step removes the progress
     * dialog (id 3), fills the fields, resets the scroll to the top and shows the info dialog (id
     * 2).
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio71230.this.removeDialog(3);
                    Audio71230.this.applyTrackInfo(audioItem, trackMetadata);
                    Audio71230.this.trackInfoScrollY = 0;
                    Audio71230.this.showingTrackInfo = true;
                    Audio71230.this.showDialog(2);
                    Audio71230.this.isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is set and tints it active; SEQUENTIAL, and any other value,
     * reset the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's, persists its name under
     * "PLAYLIST_MODE" and shows the message if it is non-empty. Switching to SHUFFLE reorders the
     * activity's playlist.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is reshuffled only when hasSameOrder reports a different
            // order from the activity's freshly shuffled one, or when there is no activity
            // playlist. A playlist that already has the new order is therefore not shuffled a
            // second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes to disk before returning, unlike apply.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon with the inactive tint; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both with the active tint. An unexpected value is drawn like
     * OFF.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Pushes the mode to the service and to the activity's playlist, redraws the icon, persists
     * its name under "REPEAT_MODE" and shows the message if it is non-empty. With neither service
     * nor playlist, the mode is still saved.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; a
     * cancel by back key or outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service's
     * playlist matches this one. Each button lookup is cached in its field the first time it
     * succeeds.
     */
    private void updatePlayControls(final boolean playing) {
        final boolean showPause = playing && this.isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only if the cache service is connected, the name is non-empty and the file at the cache
     * service's path for that name exists on disk.
     */
    private boolean isCached(final String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True when the URI differs from the last one whose lookup failed; null never counts as new.
     * onPrepareDialog uses it to skip a repeated network lookup for a stream that just failed.
     */
    private boolean isNewBadHtml(final String lastBadHtml) {
        return lastBadHtml != null && !lastBadHtml.equals(this.lastBadHtml);
    }

    /**
     * Stores the request and explains the need before sending the user to the system screen that
     * controls modifying system settings for this package. The result returns to onActivityResult
     * under request code 50, which retries trySetRingtone if the permission is now held.
     */
    private void requestWriteSettings(final int requestCode, final int pendingIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingIndex = pendingIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    default: {
                        Audio71230.this.pendingRequestCode = -1;
                        Audio71230.this.pendingIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio71230.this.pendingRequestCode = -1;
                        Audio71230.this.pendingIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                        Audio71230.this.startActivityForResult(intent, 50);
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio71230.this.pendingRequestCode = -1;
                Audio71230.this.pendingIndex = -1;
            }
        });
    }

    // Keeps the current track position when the playlist is replaced by a newly loaded copy.
    private void applyPlaylist(final Playlist newPlaylist) {
        // Without a service, or with a null new playlist, nothing changes; without a service
        // playlist, the new one is handed over directly.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already plays the activity's current playlist object, the index
                // checks are skipped and only the playback state is copied below.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    // A service playing some other playlist is left untouched, because this method
                    // returns before setPlaylist.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item there is still the one
                    // playing; otherwise the playing item is looked up in the new list, first as
                    // the same item and then by URI. Example: service index -1, item X playing,
                    // and X at position 7 in the new list gives index 7.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new list, such as -1, leaves the new
                    // list's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Keeps the new playlist's playback state in step with the service before the
                // service adopts it.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(final String message) {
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
     * A value of -1 means no colour was supplied, and the active colour comes from the primary
     * colour of the toolbar theme; it stays unchanged if no theme resolves. The inactive colour is
     * derived from the active one through the same theme, or equals it when no toolbar theme
     * resolves.
     */
    private void applyColors(final int activeColor) {
        if (activeColor == -1) {
            final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else {
            this.activeColor = activeColor;
        }
        this.inactiveColor = this.activeColor;
        final int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), this.activeColor);
        }
        // Play, pause, previous, next and the two time labels get the active colour; the shuffle
        // and repeat indicators start inactive until updateModeIndicators redraws them.
        final ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleView = (TextView)this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.activeColor);
        }
        final TextView timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.activeColor);
        }
        final ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotalView = (TextView)this.findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(this.activeColor);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Checks, in order: external storage is mounted, there is a playlist, the index is valid and
     * has an item, the item is not a live stream, and for type 1 the device is phone-capable. Each
     * failure shows its own toast. On success SetRingtoneService receives the item, the playlist
     * folder and the type, and reports back with a RINGTONE_SET or ERROR broadcast.
     */
    private void setRingtone(final int index, final int ringtoneType) {
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Type 1 is the ringtone; a device without telephony gets a toast and no
                        // service call.
                        if (!this.isPhone() && ringtoneType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                    else {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the label up lazily and keeps it; onStop does not clear this one.
     */
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Moves the activity's playlist cursor first, even when nothing can be played. Playback needs
     * both an adapter item at the index and a service reference. The service then gets this
     * playlist from index 0 without auto-start, followed by a play intent carrying the track
     * index.
     */
    private void playTrack(final int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item;
        if (this.recyclerView.getAdapter() != null) {
            item = (AudioItem)((PlaylistAdapter)this.recyclerView.getAdapter()).getItem(trackIndex);
        }
        else {
            item = null;
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing the cached title view makes the next setTrackTitle look the view up again.
            this.titleView = null;
            // A service reference can outlive its binding, since onServiceDisconnected keeps it,
            // so an unbound activity binds again with the same intent; a bound one redraws at
            // once.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updatePlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Maps 1 to the ringtone label, 2 to the notification sound label and 4 to the alarm sound
     * label; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type) {
        int resId;
        if (type != 4) {
            switch (type) {
                case 1: {
                    resId = R.string.ringtone;
                    break;
                }
                case 2: {
                    resId = R.string.notification_sound;
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
                }
            }
        }
        else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }

    /**
     * statusText is kept even when the view is missing, so it can be saved and compared against
     * the no_track text.
     */
    private void setTrackTitle(final String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Asks Audio71230_PlaylistManager to rebuild the playlist from the resource arrays. A fresh
     * playlist is handed over through the static setLoadedPlaylist before the service starts; it
     * has the fixed id, automatic source, current modes and this class as owner. The manager saves
     * to the JSON file after expanding. The result returns as PLAYLIST_EXPANDED or as an ERROR
     * broadcast, and either one stops the refresh animation started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71230.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio71230_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio71230/playlist_496147_504518_71230";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio71230_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71230_track_files);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71230_track_titles);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71230_track_descriptions);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71230_track_types);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71230_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and rebinds it afterwards, then restores the saved scroll
     * position. It then applies the same one-shot auto-play rule as onServiceConnected, since
     * either the playlist or the service may arrive last.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio71230));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreScrollPosition();
        if (this.playlist == null || this.audioService == null) {
            return;
        }
        // autoPlayTrack is cleared even when playback was skipped; autoPlay is cleared at the end
        // only if the method got past the playlist and service checks.
        if (this.autoPlayTrack >= 0) {
            final boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                this.playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        }
        else {
            if (!this.autoPlay) {
                return;
            }
            final boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                this.playTrack(0);
            }
        }
        this.autoPlay = false;
    }

    /**
     * Uses a named preferences file that is not tied to this class, unlike getPreferences in the
     * scroll helpers.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * readRepeatMode returns null only when the preferences object is null, so the playlist,
     * service and OFF fallbacks are reached only then; with preferences present, a missing key
     * reads as OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.readRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same layering as getRepeatMode, with SEQUENTIAL as both the stored default and the last
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.readShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode readRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string names no RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode readShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            shuffleMode = null;
        }
        return shuffleMode;
    }

    /**
     * getPreferences is private to this activity class; "listIndex" defaults to 0, the top of the
     * list.
     */
    private void restoreScrollPosition() {
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible. With a playlist it also
     * stores the playback state name and the current index. Nothing is saved before the layout
     * manager exists.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * The seek bar is looked up again if onStop cleared it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * True when the service's playlist matches this activity's, whatever the playback state; most
     * controls use it to decide between talking to the service and moving only the local cursor.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) the write-settings permission is granted at install, so no check
     * is needed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE does not.
     */
    private boolean isPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts the blink timer; it is used while playback is paused.
     */
    private void blinkCurrentTime() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view if the menu exists; otherwise it remembers the
     * request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            startWhenReady = false;
        }
        this.startProgressWhenReady = startWhenReady;
    }

    /**
     * Also clears a request remembered before the menu was built.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Redraws the playback area. The seek bar is looked up on every call because onStop clears the
     * field, and without it nothing is drawn. When the service plays this playlist, the bar is
     * enabled, scaled to the track duration and positioned; the progress loop starts if playing,
     * and a seek listener is installed. Otherwise everything resets to "0:00" and the no_track
     * title.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The service's now-playing text replaces the title only when none is shown yet or
                // it still reads no_track, so a title set by a broadcast is not overwritten on
                // each refresh.
                if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getCurrentPosition();
                String currentText;
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    currentText = TimeFormatter.format(position);
                }
                else {
                    this.seekBar.setProgress(0);
                    currentText = "0:00";
                }
                this.setCurrentTimeText(currentText);
                final int duration = this.audioService.getDuration();
                String totalText;
                // A duration of -1 means unknown and is shown as "0:00".
                if (duration != -1) {
                    totalText = TimeFormatter.format(duration);
                }
                else {
                    totalText = "0:00";
                }
                this.setTotalTimeText(totalText);
                // Starts the progress loop, which ends by itself when playback stops.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressRunnable, 1000L);
                }
            }
            else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                    // Only user drags seek. Programmatic setProgress calls from the loop and from
                    // broadcasts also reach this listener, but with fromUser false, and are
                    // ignored. The time label follows a drag even when the service plays another
                    // playlist.
                    if (fromUser && Audio71230.this.audioService != null) {
                        if (Audio71230.this.isCurrentPlaylistPlaying()) {
                            Audio71230.this.audioService.seekTo(progress);
                        }
                        Audio71230.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(final SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(final SeekBar bar) {
                }
            });
            this.updatePlayControls(this.audioService.isPlaying());
        }
        else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayControls(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            // startBlinking stops the blinker and leaves the time visible.
            this.startBlinking();
            // Rows are rebound so they redraw from the current playlist state.
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands this playlist to Audio71230_PlaylistManager through the static setLoadedPlaylist
     * before starting the service, since the intent carries only the file name; the result arrives
     * as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71230.PlaylistManager.action.SAVE", null, this, Audio71230_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71230_playlist.json");
        Audio71230_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Redraws both indicators from the effective modes, which read preferences first.
     */
    private void updateModeIndicators() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    private void startBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A negative position, such as the -1 RecyclerView uses for no position, is ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Audio71230.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row. Each entry's group id selects the action in
     * onContextItemSelected (6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4
     * share), and its item id carries the row position. Invalid positions get no entries, and the
     * ringtone entry appears only on phone-capable devices.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.isPhone()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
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
     * Whether the parent screen can be reached is decided by the shared static checker.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio71230.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio71230_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If the
     * permission is now held, the stored ringtone request is retried through trySetRingtone, which
     * may still ask for storage permission; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingIndex != -1) {
                    this.trySetRingtone(this.pendingRequestCode, this.pendingIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            // Play hands this playlist to the service and asks it to play the playlist's current
            // index, or 0 without a playlist, with player type 0.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int currentIndex;
                if (this.playlist != null) {
                    currentIndex = this.playlist.getCurrentIndex();
                }
                else {
                    currentIndex = 0;
                }
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                Audio71230.getEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service plays this playlist, previous and next are forwarded to it.
            // Otherwise only the local cursor moves and the list redraws, and without a playlist a
            // toast explains.
            if (this.isCurrentPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isCurrentPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the effective mode.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode repeatMode = this.getRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch (repeatMode) {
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
     * The item id is the row position set by onCreateItemContextMenu, and -1 goes to the
     * superclass. Group 6 stores the item and shows progress dialog 3, whose onPrepareDialog
     * starts the info lookup.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    this.pendingItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 first need permission to write system settings, and requestWriteSettings
        // asks for it if missing; trySetRingtone then handles storage permission. The request code
        // carried through is the group id, 1 to 3.
        switch (groupId) {
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.trySetRingtone(1, itemId);
                    }
                    else {
                        this.requestWriteSettings(1, itemId);
                    }
                    break;
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.trySetRingtone(2, itemId);
                    }
                    else {
                        this.requestWriteSettings(2, itemId);
                    }
                    break;
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.trySetRingtone(3, itemId);
                    }
                    else {
                        this.requestWriteSettings(3, itemId);
                    }
                    break;
                }
                break;
            }
            // Shares plain text from getListeningText, with the app name as the fallback for an
            // empty result.
            case 4: {
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            final String listeningText = this.getListeningText(item);
                            String shareText;
                            if (listeningText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appId));
                            }
                            else {
                                shareText = listeningText;
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        break;
                    }
                    break;
                }
                break;
            }
            // Group 11 downloads a downloadable, non-live item and plays it afterwards. A play
            // PendingIntent for AudioService is handed to the cache download. It carries the
            // index, player type, playlist id, manager prefix and title, plus a nested
            // PendingIntent that reloads the playlist. Both take request codes from
            // IdGenerator.next(), and PendingIntents that differ in request code are not treated
            // as the same.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        final int requestCode = IdGenerator.next();
                        final Playlist playlist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX", Audio71230_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio71230_PlaylistManager.createLoadIntent(this, "Audio71230_playlist.json");
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // With the cache service bound, the download is requested directly;
                            // otherwise a DOWNLOAD intent starts AudioCacheService with the
                            // autoplay flag and the PendingIntent.
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, true, service);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", service);
                                this.startService(downloadIntent);
                            }
                            Audio71230.getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        break;
                    }
                    break;
                }
                break;
            }
            // Group 12 downloads a downloadable, non-live item without playing it, either directly
            // or through a DOWNLOAD intent when the cache service is not bound.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.cacheService == null) {
                            final Intent downloadIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                            break;
                        }
                        this.cacheService.downloadSimple(item.uri);
                        break;
                    }
                    break;
                }
                break;
            }
            // Group 13 cancels a download; it needs the cache service bound and does nothing
            // otherwise.
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                        break;
                    }
                    break;
                }
                break;
            }
            // Groups 14 and 15 both play the chosen row.
            case 14:
            case 15: {
                this.playTrack(itemId);
                Audio71230.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Groups 16 and 17 pause or stop, but only when the chosen row is the current track of
            // the playlist the service plays.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            // Group 18 rewinds. A current track of the service's playlist is seeked to 0, and the
            // cache service's stored progress for the row's URI is set to 0; the list redraws if
            // anything changed.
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
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Group 19 deletes the cached audio for the row, either directly or through a DELETE
            // intent when the cache service is not bound.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.cacheService == null) {
                            final Intent deleteIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", item.uri);
                            this.startService(deleteIntent);
                            break;
                        }
                        this.cacheService.delete(item.uri);
                        break;
                    }
                    break;
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Order matters here. The controls stub is inflated before the buttons are looked up. Saved
     * state is restored before the playlist decision, since it can force a zero max age. A
     * playlist built here goes through refreshList, which needs recyclerView set first.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio71230_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout instead of
            // assigning a new one.
            viewStub.setInflatedId(View.NO_ID);
            // If inflation returns nothing, the stub is hidden.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener((View.OnClickListener)this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener((View.OnClickListener)this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener((View.OnClickListener)this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener((View.OnClickListener)this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener((View.OnClickListener)this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener((View.OnClickListener)this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip measuring itself again when the adapter contents
        // change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appId == -1) {
            this.appId = AppInfo.getAppNameResId(this);
        }
        boolean showingTrackInfo = false;
        if (bundle != null) {
            // A pending lookup counts as a showing dialog for the load decision below.
            final boolean restoredShowing = this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            showingTrackInfo = restoredShowing;
            if (this.pendingItem != null) {
                showingTrackInfo = true;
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
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        final Intent intent = this.getIntent();
        if (intent != null) {
            // The auto-play track is read only on a fresh creation, so recreation after rotation
            // does not restart playback.
            this.autoPlayTrack = (bundle == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is off when restoring state or when the screen was opened from a notification.
        this.autoPlay = (bundle == null && !fromNotification);
        // While the manager is already loading or expanding, no new request is sent, and its
        // broadcast delivers the playlist. Otherwise an expandable playlist is loaded through the
        // manager, and a plain one is built from the resource arrays right here.
        if (!Audio71230_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio71230_track_types, R.array.Audio71230_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                long maxAge;
                // A max age of 0 is passed when track info was showing or pending, and 86400000 ms
                // (24 hours) otherwise.
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAge = 0L;
                }
                else {
                    maxAge = 86400000L;
                }
                this.loadPlaylist(maxAge);
            }
            else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio71230/playlist_496147_504518_71230";
                final Playlist.PlaylistExpander expander = playlistExpander.fromResources(this, R.array.Audio71230_track_files, R.array.Audio71230_track_titles, R.array.Audio71230_track_descriptions, R.array.Audio71230_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshList();
            }
        }
        else {
            // On a fresh creation the expandable flag and the refresh item are recomputed; on
            // recreation they come from the saved state.
            if (bundle == null) {
                final boolean playlistExpandable = Playlist.isExpandable(this, R.array.Audio71230_track_types, R.array.Audio71230_track_files);
                this.playlistExpandable = playlistExpandable;
                this.needRefresh = playlistExpandable;
            }
            if (Audio71230_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // With STREAM_MUSIC the volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // The display rotation at creation is recorded.
        final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 asks applyColors to derive colours from the toolbar theme; onToolbarSwatchReady calls
        // it again with the swatch text colour.
        this.applyColors(-1);
    }

    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 the progress dialog shown while info
     * is fetched. onPrepareDialog fills the first and starts the lookup for the second.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio71230.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio71230.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the lookup and removes the
                        // dialog, so the next request builds a fresh one; with no task running,
                        // the cancel does nothing more.
                        if (Audio71230.this.trackInfoTask != null) {
                            Audio71230.this.trackInfoTask.cancel(true);
                            Audio71230.this.trackInfoTask = null;
                            Audio71230.this.pendingItem = null;
                            Audio71230.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    /**
     * The share item is forced into the toolbar when shareVisible is set and removed otherwise.
     * The refresh item is kept only with needRefresh, and a remembered refresh animation starts
     * now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a lookup still running, drops the service reference and stops the blink timer before
     * the superclass tears the activity down.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        if (this.blinker != null) {
            this.blinker.stop();
        }
        super.onDestroy();
    }

    /**
     * goto_current_track answers with the no_current_track toast. Refresh saves the scroll
     * position before expanding again, so the list can return to it.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                this.saveScrollPosition();
                this.expandPlaylist();
                Audio71230.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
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
            // The share text prefers the service's now-playing text (ignoring no_track), plus the
            // URI of a remote current item. Failing that, it uses the playlist's current item, and
            // failing that, the app name.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.getListeningText(this.playlist.getCurrentItem());
                }
                final String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appId)) : text;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items leave handled false, so the final return also passes them to the
            // superclass.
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
     * Saves the scroll position on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveScrollPosition();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2, each section (artist, album, year, stream and description) is shown with its
     * heading and divider when its text is non-empty and hidden otherwise; the title falls back to
     * track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                    }
                    else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(text);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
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
                }
                else {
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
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
                }
                else {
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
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
                }
                else {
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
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
                }
                else {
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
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
                            // The saved scroll is applied in a posted runnable, so it runs after
                            // the ScrollView has laid out the new text; the runnable reads the
                            // field when it runs.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio71230.this.trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    else {
                        return;
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
            }
        }
        else if (id == 3) {
            // For dialog 3 the pending item picks the lookup. A live stream goes to StreamInfoTask
            // unless its URI just failed, in which case the dialog opens with empty metadata. An
            // asset file goes to AssetMetadataTask, and anything else to FileMetadataTask. Without
            // a pending item the progress dialog is removed again.
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    if (this.isNewBadHtml(pendingItem.uri)) {
                        this.pendingItem = pendingItem;
                        final StreamInfoTask.TrackListener streamInfoListener = new StreamInfoTask.TrackListener() {
                            @Override
                            public final void onError(final String uri, final int code) {
                                Audio71230.this.trackInfoTask = null;
                                Audio71230.this.pendingItem = null;
                                if (Audio71230.this.handler != null) {
                                    Audio71230.this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            // Remembering the failed URI makes the next info
                                            // request for this stream skip the network lookup.
                                            Audio71230.this.lastBadHtml = pendingItem.uri;
                                            Audio71230.this.removeDialog(3);
                                            Toast.makeText(Audio71230.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }

                            @Override
                            public final void onMetadata(final TrackMetadata trackMetadata) {
                                // A failed lookup, reported through onError, ends with the empty
                                // metadata: nothing more to show.
                                if (trackMetadata == TrackMetadata.empty()) {
                                    return;
                                }
                                // A successful lookup forgets the last failure.
                                Audio71230.this.lastBadHtml = null;
                                Audio71230.this.showTrackInfo(pendingItem, trackMetadata);
                            }
                        };
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { pendingItem.uri });
                        return;
                    }
                    this.showTrackInfo(pendingItem, TrackMetadata.empty());
                    return;
                }
                this.pendingItem = pendingItem;
                final TrackInfoCallback fileMetadataListener = new TrackInfoCallback() {
                    @Override
                    public final void onTrackInfo(final TrackInfo trackInfo) {
                        Audio71230.this.trackInfoTask = null;
                        Audio71230.this.pendingItem = null;
                        // An unreadable file closes the progress dialog with a toast.
                        if (trackInfo == null) {
                            if (Audio71230.this.handler != null) {
                                Audio71230.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio71230.this.removeDialog(3);
                                        Toast.makeText(Audio71230.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            return;
                        }
                        // Runs on the main thread: the file's tags fill artist, album and year.
                        Audio71230.this.removeDialog(3);
                        Audio71230.this.applyTrackInfo(pendingItem, null);
                        Audio71230.this.trackInfoArtist = trackInfo.artist;
                        Audio71230.this.trackInfoAlbum = trackInfo.album;
                        Audio71230.this.trackInfoYear = trackInfo.year;
                        Audio71230.this.trackInfoScrollY = 0;
                        Audio71230.this.showingTrackInfo = true;
                        Audio71230.this.showDialog(2);
                    }
                };
                if (pendingItem.isAsset()) {
                    final AssetMetadataTask assetMetadataTask = new AssetMetadataTask(fileMetadataListener);
                    this.trackInfoTask = assetMetadataTask;
                    try {
                        final String uri = pendingItem.uri;
                        final String folder = (this.playlist != null) ? this.playlist.folder : null;
                        // Asset paths are relative to the playlist folder when one is set: folder
                        // "audio" and uri "a.mp3" give "audio/a.mp3". An empty or missing folder
                        // leaves the uri as it is.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetMetadataTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (final IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio71230.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                final FileMetadataTask fileMetadataTask = new FileMetadataTask(fileMetadataListener);
                this.trackInfoTask = fileMetadataTask;
                fileMetadataTask.execute(new String[] { pendingItem.uri });
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio71230.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the effective shuffle and repeat modes; an unexpected
     * repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final int itemId = (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatItemId;
                switch (this.getRepeatMode()) {
                    default: {
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    }
                }
                final MenuItem checkedRepeatItem = repeatSubMenu.findItem(repeatItemId);
                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from trySetRingtone and map to ringtone types 1, 2 and 4; a denial
     * or an empty result just drops the request. The pending pair is cleared in every case,
     * including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingIndex, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingIndex, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingIndex, 4);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingIndex = -1;
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed according to the
     * manager's saved status: EXPANDED expands again from resources, and SAVED reloads the file
     * with a 24-hour max age. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();
            final PlaylistStatus status = Audio71230_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * When the info dialog is showing, the scroll offset is read from the live dialog view and
     * also stored in the field.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY = scrollView.getScrollY());
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds to AudioService with a START intent unless already bound or binding, then registers
     * the three local receivers if they are not registered yet. onStop unregisters them and nulls
     * the fields, which lets the next onStart register again. The UI is redrawn last, from
     * whatever is known before the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            final Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71230.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71230.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71230.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71230.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        this.updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache sync task. It unbinds and resets both bind flags so the next onStart binds again,
     * unregisters the receivers, and drops cached views so they are looked up afresh.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio71230_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * -1 means no toolbar colour. The text colour is passed on to applyColors, where -1 also means
     * derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Listens for the RINGTONE_SET and ERROR actions of SetRingtoneService while the activity is
     * started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives playlist manager results while the activity is started. For a loaded or expanded
     * playlist, it decides whether to update the service before replacing the activity's playlist,
     * because the decision compares against the old playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.pridetia.quranaudiolengkap30juz.Audio71230.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // The service is updated when it exists and either has no playlist or holds one
                // that matches the activity's previous playlist.
                if (Audio71230.this.audioService == null
                        || Audio71230.this.audioService.getPlaylist() != null && !Audio71230.this.audioService.getPlaylist().matches(Audio71230.this.playlist)) {
                    updateService = false;
                }
                // Modes are read from preferences before the swap and forced onto the loaded
                // playlist, overriding whatever it carried.
                final Playlist.RepeatMode repeatMode = Audio71230.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio71230.this.getShuffleMode();
                final Playlist loadedPlaylist = Audio71230_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio71230.this.playlist = loadedPlaylist;
                    Audio71230.this.playlist.repeatMode = repeatMode;
                    Audio71230.this.playlist.shuffleMode = shuffleMode;
                    Audio71230.this.applyPlaylist(Audio71230.this.playlist);
                    Audio71230.this.refreshList();
                    Audio71230.this.updateModeIndicators();
                    // Unlike the expanded case below, a loaded playlist is saved back through the
                    // manager.
                    Audio71230.this.savePlaylist();
                    if (updateService) {
                        Audio71230.this.audioService.setPlaylist(Audio71230.this.playlist);
                        Audio71230.this.audioService.startIndex = 0;
                    }
                    Audio71230.this.updatePlaybackUi();
                    if (Audio71230.this.audioService != null && Audio71230.this.isCurrentPlaylistPlaying() && Audio71230.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio71230.this.blinkCurrentTime();
                    }
                }
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt from resources.
                Audio71230.this.expandPlaylist();
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71230.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (Audio71230.this.audioService == null
                        || Audio71230.this.audioService.getPlaylist() != null && !Audio71230.this.audioService.getPlaylist().matches(Audio71230.this.playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio71230.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio71230.this.getShuffleMode();
                final Playlist loadedPlaylist = Audio71230_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio71230.this.playlist = loadedPlaylist;
                    Audio71230.this.playlist.repeatMode = repeatMode;
                    Audio71230.this.playlist.shuffleMode = shuffleMode;
                    Audio71230.this.applyPlaylist(Audio71230.this.playlist);
                    Audio71230.this.refreshList();
                    Audio71230.this.updateModeIndicators();
                    if (updateService) {
                        Audio71230.this.audioService.setPlaylist(Audio71230.this.playlist);
                        Audio71230.this.audioService.startIndex = 0;
                    }
                }
                // The animation stops even when no playlist came back.
                Audio71230.this.stopRefreshAnimation();
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71230.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71230.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect; valueOf throws if the status string names no
                // PlaylistStatus constant.
                final String status = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING: {
                            Audio71230.this.stopRefreshAnimation();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Broadcasts are acted on only while the service's playlist matches this activity's, so a
     * service playing another playlist does not disturb this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Audio71230.this.isCurrentPlaylistPlaying()) {
                if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                    intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant, or valueOf throws.
                    // Preparing shows the title with a zeroed bar, Playing redraws fully, Paused
                    // starts blinking, and Stopped resets the bar and blanks a real title.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing: {
                            if (Audio71230.this.audioService != null) {
                                Audio71230.this.setTrackTitle(Audio71230.this.audioService.getNowPlayingText());
                            }
                            Audio71230.this.updatePlayControls(true);
                            Audio71230.this.startBlinking();
                            if (Audio71230.this.seekBar != null) {
                                Audio71230.this.seekBar.setProgress(0);
                            }
                            Audio71230.this.setCurrentTimeText("0:00");
                            break;
                        }
                        case Playing: {
                            Audio71230.this.updatePlaybackUi();
                            Audio71230.this.updatePlayControls(true);
                            Audio71230.this.startBlinking();
                            break;
                        }
                        case Paused: {
                            Audio71230.this.updatePlayControls(false);
                            Audio71230.this.blinkCurrentTime();
                            break;
                        }
                        case Stopped: {
                            Audio71230.this.resetProgress();
                            Audio71230.this.updatePlayControls(false);
                            Audio71230.this.startBlinking();
                            if (Audio71230.this.statusText != null && !Audio71230.this.statusText.equals(Audio71230.this.getString(R.string.no_track))) {
                                Audio71230.this.setTrackTitle("");
                                break;
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Rows redraw after every state broadcast.
                    final RecyclerView.Adapter adapter = Audio71230.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio71230.this.seekBar != null) {
                        // A missing position extra reads as 0.
                        final int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                        Audio71230.this.seekBar.setProgress(position);
                        Audio71230.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. New text that arrives while the service is
                    // stopped, when a real title is already shown, is replaced by an empty string.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio71230.this.getString(R.string.no_track);
                    }
                    else if (Audio71230.this.audioService != null && Audio71230.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio71230.this.statusText != null && !Audio71230.this.statusText.equals(Audio71230.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    Audio71230.this.setTrackTitle(nowPlayingText);
                }
                else {
                    if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)) {
                        return;
                    }
                    // An error replaces the title with the service's message, if one is given.
                    if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                        final String errorMessage = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            Audio71230.this.setTrackTitle(errorMessage);
                        }
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings the cache service's records in line with the files on disk for
     * every playlist item; with the audio service bound, it also marks the current item's play
     * state. The activity field must be set before execute. The Boolean result says whether
     * anything changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio71230 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                // With caching disabled, a record marked downloaded is treated as missing its
                // file.
                final boolean storageAvailable = CacheSettings.isCacheEnabled();
                final boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean samePlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is the item
                    // compared against; isCurrent is then gated by samePlaylist below.
                    final AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every step, so a cancel in onStop ends it
                    // early.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.cacheService.contains(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // A downloaded flag without a file, or with caching off, is
                                // cleared. A DOWNLOADED state without the flag is repaired to
                                // downloaded when the file exists, or reset to NONE when it does
                                // not.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && this.activity.isCached(cacheItem.fileName))) {
                                        this.activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.isCached(cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download allowed, a QUEUED, downloadable, non-live
                                // item is downloaded. Otherwise, a PLAYING or STREAMING mark on an
                                // item that is not the service's current one becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.downloadSimple(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; in any other service state it is left as it is.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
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
                }
                else {
                    // Without the audio service only the downloaded-flag repair runs, and play
                    // states are left alone.
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.cacheService.contains(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && this.activity.isCached(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setDownloaded(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.isCached(cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the task finished without being cancelled and reported a
         * change.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean result = (Boolean) o;
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

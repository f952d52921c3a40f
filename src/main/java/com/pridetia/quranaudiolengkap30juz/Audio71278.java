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
 * The activity is the click listener for every control button and also receives row clicks and row
 * context-menu creation from PlaylistAdapter; refreshAdapter passes this activity to the adapter's
 * constructor for those roles.
 */
public class Audio71278 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // check for parent activity
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    private static boolean enabledFlag = true;

    protected RecyclerView recyclerView;
    /**
     * Kept as a field so saveScrollPosition and restoreScrollPosition can read and set the first
     * visible row across pauses, refreshes and recreation.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The activity's own playlist; null until it is built from resources in onCreate or arrives
     * from the playlist manager. onServiceConnected may replace it with the service's matching
     * copy, and PlaylistManagerReceiver replaces it with each loaded or expanded result, so other
     * code should not hold on to an older reference.
     */
    private Playlist playlist;

    // audio service
    private AudioService audioService;
    /**
     * Set before bindService is called in onStart and playTrack, so a second bind is not issued
     * while the first connection is still pending; onStop clears it together with serviceBound
     * after unbinding.
     */
    private boolean serviceBindRequested;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack uses it to
     * choose between binding the service and simply refreshing the controls.
     */
    private boolean serviceBound;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is the ServiceBinder handed out by the audio service, and
            // serviceRef.get() may yield null, which is why each later use in this callback checks
            // audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Refreshing the controls first lets the seek bar, times and title reflect whatever
            // the service is already playing before any auto-play decision further down.
            updatePlayerControls();

            // Returning to the screen while the service is paused on this playlist restarts the
            // blinking time display, the same cue a Paused broadcast gives.
            if ((audioService != null) && isPlayingCurrentPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // matches decides whether the two playlists are the same list of tracks; when
                    // the service already holds a different, non-empty playlist, nothing is handed
                    // over and the activity keeps its own list until the user plays something from
                    // it.
                    if (playlist.matches(servicePlaylist)) {
                        // use the service's copy of the same playlist
                        playlist = servicePlaylist;
                        // The same resets of startIndex and auto-start follow each hand-over of a
                        // playlist to the service in this class.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // The adapter is pointed at the adopted object so row states follow the
                        // service's current index and playback state rather than a stale copy.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // the service has no playlist yet
                    audioService.setPlaylist(playlist);
                    // A service without a playlist receives this one so later play, pause and next
                    // intents have a list to act on; startIndex and auto-start are reset as in the
                    // other hand-overs.
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // A track requested by the launching intent wins over plain auto-play. Both flags
                // are cleared afterwards, so a later reconnect after onStop and onStart does not
                // start playback again. Without a playlist the flags are kept for refreshAdapter.
                // As in refreshAdapter, playback starts only when the service is stopped or paused
                // on another playlist.
                boolean mayStart = audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingCurrentPlaylist());

                // Example: an intent with AutoPlayTrack 3 on a fresh start and a stopped service
                // plays track 3 and clears both flags; if the service is instead paused on this
                // same playlist, nothing plays but both flags are still cleared, so the paused
                // track stays.
                if (autoPlayTrack >= 0) {
                    if (mayStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (mayStart) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // The indicators are refreshed after connecting because getShuffleMode and
            // getRepeatMode can fall back to the service's modes, which only become reachable now.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; audioService keeps its last reference and
            // serviceBindRequested stays set.
            serviceBound = false;
        }
    };

    /**
     * Phase of the blinking time display; each run of the blink runnable applies this value to the
     * view and then inverts it.
     */
    private boolean blinkVisible;   // true to show, false to hide

    /**
     * Used while playback is paused: each run of this Runnable shows or hides currentTimeView.
     * stopBlinking stops the timer and forces the view visible, because stopping could otherwise
     * leave it on the hidden phase.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // The phase is left unchanged while the time view is missing, so blinking resumes
                // from the same phase once the view exists.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // cache service
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheSession cacheClient;

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.load("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio71278_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The bound flag and cacheClient are dropped on disconnect while audioCacheService
            // keeps its reference; the context-menu actions test audioCacheService for null to
            // choose between calling it directly and sending it an intent.
            cacheClient = null;
        }
    };

    /**
     * The three receivers are created and registered in onStart only while null, and onStop
     * unregisters and nulls them, so each is registered at most once per start.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Background task that reconciles cache statuses; onStop cancels it and clears this field.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * on each show and onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;

    // getting track info
    AudioItem pendingTrackItem;
    /**
     * Running metadata fetch; cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared by showTrackInfo.
     */
    TrackInfoTask metadataTask;
    /**
     * True while the track-info dialog should be on screen; cleared by its OK button or by
     * cancelling it, and saved so recreation can restore the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track-info text, saved in onSaveInstanceState and reapplied by
     * onPrepareDialog; showTrackInfo resets it to 0 for new info.
     */
    int trackInfoScrollY;
    /**
     * Location compared by isNewHtml before a live-stream fetch; volatile, so a write from any
     * thread is seen by the next read on the main thread.
     */
    volatile String lastBadHtml;

    // local broadcast manager
    private LocalBroadcastManager localBroadcastManager;

    // activity action bar
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshAction request made before the refresh menu item existed;
     * onCreateOptionsMenu replays it once the item has been found.
     */
    private boolean progressWhenReady;

    // whether to automatically start playing
    private boolean autoPlayOnStart;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set whenever the playlist is
     * expandable and saved across recreation.
     */
    private boolean needRefreshAction;

    // whether to automatically start playing a particular track
    private int autoPlayTrack = -1;

    // flags for enabling/disabling activity features
    private boolean playlistExpandable;
    /**
     * Gate for the share entry in each row's context menu and for acting on its selection.
     */
    private boolean shareEnabled = true;

    // flag for detecting activity recreation due to screen rotation
    private boolean retainingInstance;

    // track permission request for sound selection
    private int pendingPermissionCode = -1;
    /**
     * Pending sound request: the code is 1, 2 or 3 (ringtone, notification, alarm) and doubles as
     * the permission request code, while the argument holds the playlist index; both are -1 when
     * nothing is pending.
     */
    private int pendingPermissionArg = -1;

    /**
     * Gates for the three set-as-sound entries; the ringtone entry also needs hasPhoneService to
     * be true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Display rotation read once in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Texts shown by the track-info dialog. showTrackInfo sets them, onSaveInstanceState and
     * onCreate carry them across recreation, and onPrepareDialog hides each section whose text is
     * null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // toast
    private Toast toast = null;

    // share action in the options menu
    private boolean shareMenuEnabled = true;

    /**
     * -1 until onCreate resolves the application name resource, which the share actions use for
     * their fallback text.
     */
    private int appNameResId = -1;
    private int toolbarColor;

    /**
     * Control tints; applyThemeColors replaces both, and inactiveColor becomes a muted form of
     * activeColor whenever a toolbar theme resolves.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    // custom controls
    private ImageButton playButton;
    /**
     * Control views are looked up lazily and cached; onStop nulls trackTitleView and seekBar so
     * they are fetched again after the activity restarts.
     */
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    // current status text
    private String statusText;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * showTrackInfo and the dialog code run on the main thread too.
     */
    private final Handler handler = new Handler();

    /**
     * Returns event name for custom media events, for use with analytics.
     * @return Event name for custom media events.
     */
    private static String getEventName() {
        // Lower-casing gives the fixed name "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Sets the track title to the specified text.
     * @param title Text to set in track title text field.
     */
    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, because updatePlayerControls
        // and AudioServiceReceiver compare it with the no-track text.
        statusText = title;

        // The cached view is nulled by onStop and playTrack, so the lookup runs again after
        // either.
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Sets the text of the current time text view to the specified text.
     * @param time Time in nn:nn:nn format.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Sets the text of the total time text view to the specified text.
     * @param time Time in nn:nn:nn format.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Builds the text wrapped into the listening_to string: the title, then any of artist, album
     * and year in parentheses joined by commas, then the location for remote items. Example: title
     * "Track 1", artist "Reader", no album, year "2010" gives "Track 1 (Reader, 2010)". Without a
     * title the uri alone is used, and a null item gives an empty title inside the resource text.
     */
    private String getListeningToText(AudioItem item) {
        String title = "";

        if ((item != null) && item.title != null && item.title.length() > 0) {
            title = item.title;

            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean artistSet = (artist != null) && (artist.length() > 0);
            boolean albumSet = (album != null) && (album.length() > 0);
            boolean yearSet = (year != null) && (year.length() > 0);

            // The parentheses appear only when at least one of the three fields is non-empty, so a
            // bare title gets no empty "()".
            if (artistSet || albumSet || yearSet) {
                title += " (";

                if (artistSet) {
                    title += artist;

                    if (albumSet) {
                        title += ", " + album;
                    }

                    if (yearSet) {
                        title += ", " + year;
                    }
                } else if (albumSet) {
                    title += album;

                    if (yearSet) {
                        title += ", " + year;
                    }
                } else if (yearSet) {
                    title += year;
                }

                title += ")";
            }

            // Remote items carry their location after the title, with a single space between them
            // when a title exists.
            if (item.isRemote()) {
                // stream
                if (title.length() > 0) {
                    title += " ";
                }

                title += item.uri;
            }
        } else if (item != null) {
            if (item.uri != null && item.uri.length() > 0) {
                title = item.uri;
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Continues a set-as-sound request once WRITE_SETTINGS is available. Without storage
     * permission it requests it, with the ringtone type as request code, either directly or after
     * a confirm dialog when Android says a rationale should be shown; onRequestPermissionsResult
     * then takes pendingPermissionArg as the index. With permission already granted it calls
     * setAsSound at once.
     */
    private void ensureStoragePermission(int ringtoneType, int index) {
        pendingPermissionCode = ringtoneType;
        pendingPermissionArg = index;

        // check whether we have permission to write to the external storage
        int writeExternalStoragePermission =
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if(writeExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // will display a message explaining why we want the permission
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any answer other than OK abandons the request, so a later permission
                        // result cannot act on a stale index.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio71278.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                break;

                            case DialogInterface.BUTTON_NEUTRAL:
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
                // can request permission without displaying the rationale
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // have permission; can write to external storage now
            switch (ringtoneType) {
                // Codes 1, 2 and 3 match the context-menu group ids and the request codes handled
                // in onRequestPermissionsResult; any other code sets nothing and only clears the
                // pending state.
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionCode = -1;
            pendingPermissionArg = -1;
        }
    }

    /**
     * Asks Audio71278_PlaylistManager to read the saved playlist file, passing maxAge in
     * milliseconds as the accepted age; the answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, the latter leading to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71278.PlaylistManager.action.LOAD",
                null, this, Audio71278_PlaylistManager.class);

        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71278_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Called when metadata for item is ready. It clears the fetch state at once, then posts the
     * dialog work to the main-thread handler so it runs there whichever thread calls it. Only the
     * title, the stream status and the description are filled; artist, album and year are set
     * empty so their sections stay hidden.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next request gets
                    // a fresh one from onCreateDialog and onPrepareDialog starts a new fetch for
                    // it.
                    removeDialog(3);

                    String shoutcast;

                    // Identity with TrackMetadata.empty() marks "no data", which gives just the
                    // item title and an empty status section.
                    if ((info != null) && (info != TrackMetadata.empty())) {
                        String newline = System.getProperty("line.separator");

                        // Example: item title "Radio" and stream title "Song" give "Radio", two
                        // line separators, then "Song".
                        if (info.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Status lines follow in order: online or offline, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, each on its
                        // own line.
                        shoutcast = (info.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);

                        shoutcast += newline + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);

                        shoutcast += newline + getString(R.string.metadata_peak_listeners,
                                info.peakListeners);

                        shoutcast += newline + getString(R.string.metadata_max_listeners,
                                info.maxListeners);

                        shoutcast += newline + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // New info always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Receiver for cache service broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the shuffle mode indicator.
     *
     * @param mode Current shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE only changes the tint to activeColor and keeps the current drawable; every other
        // mode resets the drawable and applies inactiveColor.
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the playlist shuffle mode and saves the new setting.
     * @param mode   New playlist shuffle mode.
     * @param toast  Toast message to display as feedback to user.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        // Applies the mode to both playlists, shows it on the indicator and saves it under
        // PLAYLIST_MODE, which getShuffleMode reads back. Choosing SHUFFLE reshuffles the
        // activity's playlist on each call. The toast is skipped for null or empty text, which is
        // how the options menu calls this without feedback.
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // shuffle
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;

        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when its order differs from the activity's
                // freshly shuffled one; when it already has the same order, leaving it alone keeps
                // both lists in step.
                if ((playlist == null) || !audioServicePlaylist.hasSameOrder(playlist)) {
                    // shuffle
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);   // update indicator

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // display the toast, if there is one
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Updates the repeat mode indicator.
     *
     * @param mode Current repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF and any other value show the plain repeat icon in inactiveColor; ONE_TRACK shows the
        // repeat-one icon and ALL_TRACKS the plain icon, both ending with an activeColor tint.
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            switch (mode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the repeat mode and saves the new setting.
     * @param mode  New repeat mode.
     * @param toast Toast message describing the new mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        // Sets the mode on the service first, then on the activity's playlist, then updates the
        // indicator and saves it under REPEAT_MODE for getRepeatMode; with no service or playlist
        // the indicator and preference still change.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);    // update indicator

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // display the toast, if there is one
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Shows a confirmation dialog containing an OK and Cancel option.
     *
     * @param message  Message to display in the dialog.
     * @param listener Dialog handler.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, so callers switch on the button constant; back or a
        // touch outside the dialog triggers cancelListener instead.
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Updates playing/paused visibility of the play/pause buttons.
     * @param playing   Set ImageButton visibility for playing state.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of the two buttons ends up visible. Pause shows only when playing is true
        // and the service is playing this playlist, so while the service plays another playlist
        // the play button shows.
        boolean show = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks whether the current HTML is one that is known to be invalid for obtaining
     * Shoutcast metadata.
     *
     * @param html Current HTML text.
     */
    private boolean isNewHtml(String html) {
        // Returns false for a null location and true when it differs from lastBadHtml, including
        // while lastBadHtml is still null. Example: with lastBadHtml equal to location A, asking
        // about A gives false, and onPrepareDialog then shows empty metadata instead of starting a
        // stream fetch.
        boolean isNew = false;

        if (html != null) {
            isNew = !html.equals(lastBadHtml);
        }

        return isNew;
    }

    /**
     * Asks the user to grant the WRITE_SETTINGS permission.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        // Records the pending request, then offers the system screen for changing system settings
        // for this package; OK opens it with request code 50, which onActivityResult checks before
        // continuing with ensureStoragePermission.
        pendingPermissionCode = ringtoneType;
        pendingPermissionArg = index;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEUTRAL:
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
     * Displays a toast message.
     * @param message   Message to display.
     */
    private void showToast(String message) {
        // One Toast instance is reused, so a new message replaces the text of one still showing
        // instead of stacking another toast.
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
     * accent -1 asks for the toolbar theme's primary colour; if no toolbar theme resolves,
     * activeColor keeps its previous value. inactiveColor starts equal to activeColor and is muted
     * only when a theme is found. Called from onCreate with -1 and from onToolbarSwatchReady with
     * the toolbar's foreground colour.
     */
    private void applyThemeColors(int accent) {
        if (accent == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (resId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            activeColor = accent;
        }

        inactiveColor = activeColor;

        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (resId != 0) {
            // replace inactive with muted color
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), activeColor);
        }

        // Play, pause, previous, next and the title and time texts take activeColor; the shuffle
        // and repeat indicators take inactiveColor until their update methods tint them by mode.
        ImageView imageView = (ImageView)findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        ImageView imageButton = (ImageView)findViewById(R.id.prev);

        if (imageButton != null) {
            imageButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView)findViewById(R.id.next);

        if (imageButton != null) {
            imageButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView iv = (ImageView)findViewById(R.id.indicator_shuffle);

        if (iv != null) {
            iv.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.indicator_repeat);

        if (iv != null) {
            iv.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks, in order, mounted external storage, a loaded playlist, a valid index with an item,
     * that the item is not a live stream, and that a ringtone is only set where there is phone
     * service; each failure shows its own long toast. On success SetRingtoneService receives the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds skip the phone check; only the ringtone
                        // type needs it.
                        if (hasPhoneService() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(Audio71278.this, SetRingtoneService.class);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", type);

                            Audio71278.this.startService(intent);
                        } else {
                            Toast.makeText(Audio71278.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio71278.this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio71278.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio71278.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio71278.this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Plays the specified track index. If the service is not already running, it will be started.
     * @param index Zero-based index of track to play.
     */
    private void playTrack(int index) {
        // Moves the playlist's current index first so the adapter and the hand-over carry the new
        // position. Without an adapter item or a service only the index changes. Otherwise the
        // playlist goes to the service and a play intent with the index is sent by startService,
        // so playback does not depend on the binding; the service is bound if needed to get
        // position updates.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            // The adapter's item serves as the existence check; refreshAdapter and
            // onServiceConnected give the adapter the same object this field holds.
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, Audio71278.this, audioService.getClass());

                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", index);

                // start the service
                startService(intent);
                // Forces setTrackTitle to look the title view up again.
                trackTitleView = null;

                if (!serviceBound) {
                    serviceBindRequested = true;

                    // bind service so that we can get position updates
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerControls();
                }
            }
        }
    }

    /**
     * True only when both the service and this playlist exist and matches reports the service's
     * playlist as the same list; most control updates and every service broadcast are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playing = false;

        if (audioService != null) {
            if (playlist != null) {
                playing = playlist.matches(audioService.getPlaylist());
            }
        }

        return playing;
    }

    /**
     * Returns whether the WRITE_SETTINGS permission has been given if the current SDK version
     * supports it, notably SDK 23 (Marshmallow).
     * @return  True if the permission has been given.
     */
    private boolean canWriteSettings() {
        // Below API level M the permission is granted at install time, so true is returned without
        // asking.
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Returns whether the device can handle phone calls.
     * @return True if there is no telephony manager or the device has a phone type.
     */
    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service, so the ringtone option stays
        // available in that case.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Returns whether the external storage is mounted.
     * @return True if the external storage is mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Gets the name for the specified type of sound.
     * @param ringtoneType One of:
     *                     <ul>
     *                     <li>RingtoneManager.TYPE_RINGTONE</li>
     *                     <li>RingtoneManager.TYPE_NOTIFICATION</li>
     *                     <li>RingtoneManager.TYPE_ALARM</li>
     *                     </ul>
     * @return Corresponding sound name from string resource.
     */
    private String getSoundTypeName(int ringtoneType) {
        // Any type other than the three RingtoneManager constants throws; setAsSound only passes
        // those three.
        int resId = 0;

        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Method called when a playlist item's context menu is created.
     * @param menu Context menu.
     * @param index Index of item in playlist.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each entry's item id is the playlist index and its group id the action: 6 track info, 1
        // ringtone, 2 notification sound, 3 alarm sound, 4 share; onContextItemSelected decodes
        // both. Nothing is added for an invalid index, and track info also needs a non-null item.
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && hasPhoneService()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Updates player controls for the current track.
     */
    private void updatePlayerControls() {
        // The seek bar is looked up again on each call, and nothing happens without it. When the
        // service plays this playlist the controls show its track, position and duration and
        // position polling starts; otherwise everything resets to the no-track state and all rows
        // are redrawn.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The seek bar's range is the track duration, so progress values are positions
                    // in the same unit TimeFormatter formats.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when nothing meaningful is shown, so a text set
                    // by a now-playing broadcast is not overwritten.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();

                    // -1 means the position is not known yet; the bar and the time text then show
                    // zero.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int dur = audioService.getDuration();
                    String time = "0:00";

                    if (dur != -1) {
                        time = TimeFormatter.format(dur);
                    }

                    setTotalTimeText(time);

                    if (audioService.isPlaying()) {
                        // progressUpdater reposts itself every second while playing, so starting
                        // it here keeps the bar moving until playback stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is set again on each call. Only user drags seek, and only while
                // this playlist is playing; the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                if ((audioService != null) && audioService.isPlaying()) {
                    updatePlayPauseButtons(true);
                } else {
                    updatePlayPauseButtons(false);
                }
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                // The no-track text set here is what statusText is later compared against by
                // updatePlayerControls and the receiver.
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    // update all rows
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Saves the playlist to a file.
     */
    private void savePlaylist() {
        // The playlist object travels through Audio71278_PlaylistManager's static current
        // playlist, set before the service starts, because the intent carries only the file name.
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71278.PlaylistManager.action.SAVE", null, this, Audio71278_PlaylistManager.class);

        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71278_playlist.json");
        Audio71278_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Hands the specified playlist to the audio service, keeping the service's current track
     * and playback state when it already plays the same playlist.
     * @param newPlaylist Playlist to hand to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service while keeping the service's current track in step. When
        // the service holds a different list entirely, it returns without handing anything over.
        // Example: the service plays item X from a matching but separate list, and X sits at index
        // 7 in newPlaylist; newPlaylist's current index becomes 7 and its playback state is copied
        // from the service before the hand-over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // Callers have already stored newPlaylist in playlist, so this compares the
                // service's list with the new one; when they are equal no index mapping is done.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        // service is playing another playlist
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // A current index of -1, or one whose item is not what the service is actually
                    // playing, triggers the search by item and then by uri.
                    if ((index == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // current track is different or missing
                        AudioItem servicePlaylistItem = audioService.getCurrentItem();

                        if (servicePlaylistItem != null) {
                            // locate new item in same playlist
                            index = newPlaylist.indexOf(servicePlaylistItem);

                            if (index == -1) {
                                // try location
                                index = newPlaylist.indexOfUri(servicePlaylistItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // When no position is found, index stays -1 and newPlaylist keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied whenever the service has a playlist, so rows show
                // playing or paused on the new list.
                newPlaylist.playbackState = audioService.getState();
            }

            // A service without any playlist simply receives newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Updates the cache status of the playlist's tracks in the background.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning activity; it must be set before execute, since doInBackground dereferences it
         * without a check.
         */
        Audio71278 audio;

        @Override
        protected final Object doInBackground(Object[] sParams) {
            // Runs on a worker thread and returns whether any cache status changed. A saved or
            // downloaded entry stays saved only when offline caching is enabled and its file still
            // exists. With a service present it also starts queued downloads when auto-download is
            // on and sets the playing, streaming, paused or stopped status from the service's
            // state.
            boolean updated = false;

            if ((audio.playlist != null) && (audio.audioCacheService != null)) {
                // cache service and playlist have been created

                boolean offlineEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (audio.audioService != null) {
                    // audio service has been created

                    boolean currentPlaylist = audio.playlist.matches(audio.audioService.getPlaylist());
                    AudioItem currentTrack;

                    // When the service plays another playlist, AudioItem.empty() is used so no row
                    // counts as the current track.
                    if (currentPlaylist) {
                        currentTrack = audio.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }

                    int count = audio.playlist.size();

                    for (int i = 0; i < count; ++i) {
                        // Cancellation is checked before each item, so onStop's cancel ends the
                        // loop at the next track.
                        if(isCancelled()) {
                            break;
                        }

                        AudioItem item = audio.playlist.getItem(i);

                        if (item != null) {
                            // valid item

                            String path = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);

                            // already in cache
                            if (audio.audioCacheService.contains(path)) {
                                CacheItem cacheItem = audio.audioCacheService.getItem(path);

                                // check whether cache status is set to saved or downloaded
                                if (cacheItem.downloaded) {
                                    // saved; check if offline mode is enabled
                                    boolean set = false;

                                    if (offlineEnabled && (audio.audioCacheService != null)) {
                                        // offline mode enabled; check whether file still exists
                                        if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            // valid file name
                                            File file = new File(audio.audioCacheService.getFilePath(cacheItem.fileName));

                                            if (file.exists()) {
                                                // file exists; mark as saved
                                                set = true;
                                            }
                                        }
                                    }

                                    if (!set) {
                                        // offline mode disabled or file does not exist; mark as not
                                        // downloaded
                                        audio.audioCacheService.setDownloaded(path, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // downloaded
                                    boolean set = false;

                                    if (offlineEnabled && (audio.audioCacheService != null)) {
                                        // offline mode enabled; check whether file still exists
                                        if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            // valid file name
                                            File file = new File(audio.audioCacheService.getFilePath(cacheItem.fileName));

                                            if (file.exists()) {
                                                // file exists; set as saved
                                                set = true;
                                            }
                                        }
                                    }

                                    if (set) {
                                        // file exists; mark it as saved
                                        audio.audioCacheService.setDownloaded(path, true);
                                    } else {
                                        // does not exist; reset status to none
                                        audio.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, a QUEUED downloadable, non-live item
                                // starts downloading. Otherwise a PLAYING or STREAMING status left
                                // on a track that is not the service's current one becomes
                                // STOPPED. Example: the service moved from track 2 to track 3, so
                                // track 2's leftover PLAYING becomes STOPPED.
                                if (autoDownloadEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audio.audioCacheService.downloadSimple(item.uri);
                                    }
                                } else {
                                    if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                        if (!currentPlaylist || !isCurrentTrack) {
                                            audio.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                            updated = true;
                                        }
                                    }
                                }
                            }

                            // The current track is marked STREAMING or PLAYING while the service
                            // plays, or PAUSED while it is paused; other service states leave its
                            // status as it is.
                            if (currentPlaylist && isCurrentTrack) {
                                // mark the current track with the service's playback state
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        audio.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audio.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                    }

                                    updated = true;
                                } else if (audio.audioService.isPaused()) {
                                    audio.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // audio service does not exist
                    int count = audio.playlist.size();

                    // Without the service only the file checks run; playback statuses are left
                    // unchanged.
                    for (int i = 0; i < count; ++i) {
                        if(isCancelled()) {
                            break;
                        }

                        AudioItem item = audio.playlist.getItem(i);

                        if (item != null) {
                            // valid item

                            String path = item.uri;

                            // already in cache
                            if (audio.audioCacheService.contains(path)) {
                                CacheItem cacheItem = audio.audioCacheService.getItem(path);

                                if (cacheItem.downloaded) {
                                    // saved; check if offline mode is enabled
                                    boolean set = false;

                                    if (offlineEnabled && (audio.audioCacheService != null)) {
                                        // offline mode enabled; check whether file still exists
                                        if ((cacheItem.fileName != null) && (cacheItem.fileName.length()) > 0) {
                                            // valid file name
                                            File file = new File(audio.audioCacheService.getFilePath(cacheItem.fileName));

                                            if (file.exists()) {
                                                // file exists; mark as saved
                                                set = true;
                                            }
                                        }
                                    }

                                    if (!set) {
                                        // offline mode disabled or file does not exist; mark as not
                                        // downloaded
                                        audio.audioCacheService.setDownloaded(path, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // downloaded
                                    boolean set = false;

                                    if (offlineEnabled && (audio.audioCacheService != null)) {
                                        // offline mode enabled; check whether file still exists
                                        if ((cacheItem.fileName != null) && (cacheItem.fileName.length()) > 0) {
                                            // valid file name
                                            File file = new File(audio.audioCacheService.getFilePath(cacheItem.fileName));

                                            if (file.exists()) {
                                                // file exists; set as saved
                                                set = true;
                                            }
                                        }
                                    }

                                    if (set) {
                                        // file exists; mark it as saved
                                        audio.audioCacheService.setDownloaded(path, true);
                                    } else {
                                        // does not exist; reset status to none
                                        audio.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (audio.playlist != null) {
                AudioCacheService cacheService = audio.audioCacheService;
            }

            return updated;
        }

        @Override
        protected final void onPostExecute(Object update) {
            // doInBackground returns a boolean on every path, so the cast holds; a cancelled task
            // leaves the list as it is.
            boolean updated = (Boolean)update;

            if (!isCancelled()) {
                // not cancelled
                if (updated) {
                    // updated statuses
                    if (audio.recyclerView != null) {
                        // notify adapter about changes
                        RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Stops the blinking of the time display.
     */
    private void stopBlinking() {
        // Acts only when the time view exists; forcing it visible undoes a blink that stopped on
        // the hidden phase.
        if ((blinkController != null) && (currentTimeView != null)) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the blinking current time indicator.
     */
    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Handles a broadcast notification from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service is playing this playlist, so a service
            // busy with another list leaves this screen unchanged. The state extra must be a
            // PlaybackState constant name, since valueOf throws on null or unknown names.
            String action = intent.getAction();

            // ignore if not playing current playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing already shows the pause button and resets the position, before any
                    // audio plays.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }

                    // Stopped looks the seek bar up again because onStop nulls it, and blanks the
                    // title unless it already shows the no-track text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }

                    // Playing runs updatePlayerControls, which also restarts position polling.
                    case Playing: {
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    // Paused keeps the last position on screen and starts the blinking time
                    // display.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinkController != null) {
                            blinkController.start();
                        }

                        break;
                    }

                    default:
                        break;
                }

                // After any state change all rows are redrawn so each row shows its playing or
                // paused state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    // notify adapter for any UI changes
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no-track text. Example: while the service is stopped
                // and "Track 1" is showing, a new non-empty text blanks the title instead of
                // replacing it.
                String nowPlayingText = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");

                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if (!"com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles the notification that a ringtone has been set.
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
     * Handles a broadcast notification from the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both adopt the manager's current playlist with the stored
            // shuffle and repeat modes, sync it into the service and redraw the list; NOT_LOADED
            // falls back to expanding from resources; an ERROR carrying ERROR_EXPANDING hides the
            // refresh progress.
            String action = intent.getAction();

            if ("com.pridetia.quranaudiolengkap30juz.Audio71278.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it tells whether the service was on the
                // old list; a service with no playlist counts as playing it.
                boolean playingCurrent = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio71278_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Modes from preferences override whatever the loaded file holds.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // refreshAdapter also applies any pending auto-play against the newly adopted
                    // list.
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    // When the service was on the old list, it is given the new object as well, so
                    // later service actions use the reloaded tracks.
                    if (playingCurrent) {
                        // the same playlist is currently playing
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerControls();

                    // A service paused on this playlist brings back the blinking cue, as
                    // onServiceConnected does.
                    if ((audioService != null) && isPlayingCurrentPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // failed to load playlist; expand now
                expandPlaylist();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71278.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // As in the LOADED branch, computed before the playlist is replaced.
                boolean playingCurrent = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio71278_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingCurrent) {
                        // the same playlist is currently playing
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh progress is hidden whether or not a playlist was available.
                hideRefreshAction();
            } else if (!"com.pridetia.quranaudiolengkap30juz.Audio71278.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pridetia.quranaudiolengkap30juz.Audio71278.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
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
     * Polls the service's position once a second through seekBar.postDelayed; rescheduling stops
     * once the service no longer plays or when the service or seek bar is gone, which onStop
     * causes by nulling seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Refreshes the playlist adapter.
     */
    private void refreshAdapter() {
        // Creates the adapter on first use and afterwards only swaps its playlist, restores the
        // saved scroll position, then applies any pending auto-play. Auto-play needs both a
        // playlist and the service; without either the flags stay for onServiceConnected, which
        // handles them the same way.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio71278));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore scroll position
        restoreScrollPosition();

        if ((playlist != null) && (audioService != null)) {
            if(autoPlayTrack >= 0) {
                // a particular track was requested
                boolean playingCurrentPlaylist = playlist.matches(audioService.getPlaylist());

                // A requested track plays when isStopped() is true, or when the service is
                // paused on another playlist. Paused on this playlist, the request is dropped and
                // the paused track stays.
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if(audioService.isPaused()) {
                    // audio service is paused
                    if (!playingCurrentPlaylist) {
                        // not playing current playlist
                        playTrack(autoPlayTrack);
                    }
                }

                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                // auto-play triggered
                boolean playingCurrentPlaylist = playlist.matches(audioService.getPlaylist());

                // Plain auto-play starts from track 0 under the same stopped-or-paused-elsewhere
                // rule; when this playlist is already playing or paused, nothing restarts.
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if(audioService.isPaused()) {
                    // audio service is paused
                    if (!playingCurrentPlaylist) {
                        // not playing current playlist
                        playTrack(0);
                    }
                }
            } else {
                // With nothing requested there is nothing to clear.
                return;
            }

            // Cleared after a requested track too, so a later refresh from a playlist broadcast
            // does not start playback again.
            autoPlayOnStart = false;
        }
    }

    /**
     * Displays the refresh progress action item.
     */
    private void showRefreshAction() {
        // Without the menu item yet, the request is remembered in progressWhenReady and replayed
        // by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Hides the refresh progress action item.
     */
    private void hideRefreshAction() {
        // Clearing progressWhenReady also drops a request still waiting for the menu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Rebuilds the playlist from resource arrays through the playlist manager: an empty playlist
     * carrying the id, modes and owner class goes into the manager's static slot, and the intent
     * names the four resource arrays and the file to save to after expanding. The result arrives
     * as PLAYLIST_EXPANDED, and the refresh progress shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71278.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio71278_PlaylistManager.class);

        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);

        playlistBuilder.id = "Audio71278/playlist_496147_504518_71278";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();

        Audio71278_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71278_track_files);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71278_track_titles);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71278_track_descriptions);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71278_track_types);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71278_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71278_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns whether this is a detail activity.
     * @return True if this activity is a detail activity.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Receives result from write settings permission screen.
     *
     * @param requestCode Request code.
     * @param resultCode  Result code.
     * @param intent      Data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code requestWriteSettingsPermission uses. With the permission now
        // granted and a request pending, the flow moves on to the storage permission step; a
        // refusal drops the request.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // we now have permission to change system settings
                if ((pendingPermissionCode != -1) && (pendingPermissionArg != -1)) {
                    // call the method again to trigger the read/write external storage permission request if necessary
                    ensureStoragePermission(pendingPermissionCode, pendingPermissionArg);
                }
            } else {
                // we still don't have permission to change system settings
                pendingPermissionCode = -1;
                pendingPermissionArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles selected item from context menu.
     *
     * @param item Selected item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist index and the group id the action. Groups 1 to 4 and 6
        // come from onCreateItemContextMenu, and groups 11 to 19 are handled here too. Handled
        // groups return true even when a guard skips the work.
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        int type = 0;

        switch (groupId) {
            case 6: {
                // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        // pendingTrackItem must be set before showDialog(3), because
                        // onPrepareDialog for that dialog starts the fetch from it.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            case 1: { // ringtone
                if (ringtoneEnabled) {
                    // WRITE_SETTINGS is checked before storage permission; when it is missing the
                    // request goes through the settings screen and resumes in onActivityResult.
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }

                break;
            }

            case 2: { // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }

                break;
            }

            case 3: { // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }

                break;
            }

            case 4: {
                // share
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            String title = getListeningToText(audioItem);

                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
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
            }

            case 11: {
                // play offline

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                // Android matches PendingIntents by request code and intent, so a
                                // fresh id keeps this one apart from earlier requests; another
                                // fresh id is taken for the playlist-reload PendingIntent.
                                int id = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;

                                Intent autoplayIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY",
                                        null, Audio71278.this, AudioService.class);
                                autoplayIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", index);
                                autoplayIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

                                if (currentPlaylist != null) {
                                    autoplayIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", currentPlaylist.id);
                                }

                                autoplayIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX", Audio71278_PlaylistManager.getActionPrefix());

                                if ((title != null) && !title.isEmpty()) {
                                    autoplayIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
                                }

                                Intent loadIntent = Audio71278_PlaylistManager.createLoadIntent(Audio71278.this,
                                        "Audio71278_playlist.json");

                                autoplayIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(Audio71278.this, IdGenerator.next(),
                                                loadIntent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService(Audio71278.this, id,
                                        autoplayIntent, 0);

                                if (pendingIntent != null) {
                                    // A bound cache service downloads directly with the autoplay
                                    // PendingIntent; otherwise the same request goes to
                                    // AudioCacheService as a DOWNLOAD intent with AUTOPLAY true.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(Audio71278.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }

                break;
            }

            case 12: {
                // download

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                // A plain download has no autoplay: an intent with AUTOPLAY false
                                // when the cache service is unbound, downloadSimple when it is
                                // bound.
                                if (audioCacheService == null) {
                                    Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    audioCacheService.downloadSimple(audioItem.uri);
                                }
                            }
                        }
                    }
                }

                break;
            }

            case 13: {
                // cancel download

                if ((playlist != null) && (audioCacheService != null)) {
                    // Cancelling needs the bound cache service; otherwise nothing happens.
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            }

            case 14:
            case 15: {
                // play
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16: {
                // pause
                if (audioService != null) {
                    if (playlist != null) {
                        // Pause and stop act only on the row that is the current track of the
                        // playlist the service is playing.
                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, Audio71278.this, audioService.getClass());

                            // start the service
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case 17: {
                // stop
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, Audio71278.this, audioService.getClass());

                            // start the service
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case 18: {
                // reset
                if (audioService != null) {
                    if (playlist != null) {
                        boolean updated = false;

                        // Reset seeks to 0 when the row is the current track and also clears its
                        // saved progress in the cache; for other rows only the saved progress is
                        // cleared, which needs the cache service. Nothing happens at all while the
                        // audio service is unbound.
                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(index), 0);
                            }

                            updated = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(index), 0);
                                updated = true;
                            }
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            }

            case 19: {
                // delete download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.delete(audioItem.uri);
                        }
                    }
                }

                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up in this order: inflate the control bar, wire the buttons and the list, restore
        // saved state, work out auto-play, obtain the playlist (load or expand through the manager
        // when expandable, otherwise build it here), then volume stream, ad, rotation and colours.
        super.onCreate(savedInstanceState);

        // initialize local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio71278_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated root keeps the id set in its own layout.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();

            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton ib = (ImageButton)findViewById(R.id.prev);

        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton)findViewById(R.id.next);

        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        indicator = (ImageButton)findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        // initialize recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // The RecyclerView's own size does not depend on its contents, so adapter changes do not
        // re-layout the view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean showTrackInfo = false;

        if (savedInstanceState != null) {
            // restore state
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch under way at recreation counts as track info about to show, which also
            // forces the playlist file to be read with maxAge 0 below.
            if (pendingTrackItem != null) {
                showTrackInfo = true;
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
                // The saved text goes straight back into the title view, so the screen shows it
                // again before the service reconnects.
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        // get intent
        Intent intent = getIntent();

        if (intent != null) {
            // set auto-play
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

            // check whether the activity was created in response to a notification
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // automatically start playing on a fresh start
        autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

        // When the manager is not already loading or expanding, the playlist is requested or built
        // now; otherwise its pending broadcast will deliver the playlist, and only the refresh
        // action state is set up here.
        if (!Audio71278_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio71278_track_types, R.array.Audio71278_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // 24 × 60 × 60 × 1000 = 86,400,000 ms, the same limit onRestart passes as a
                // literal.
                long maxAge = 24 * 60 * 60 * 1000;  // 24 hours in milliseconds

                if (showingTrackInfo || showTrackInfo) {
                    // track info is showing or about to show; read from file immediately
                    maxAge = 0;
                }

                // load the saved playlist, if it exists and has been saved recently
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once; no manager broadcast is involved.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);

                playlistBuilder.id = "Audio71278/playlist_496147_504518_71278";

                playlistBuilder = playlistBuilder.fromResources(this,
                        R.array.Audio71278_track_files, R.array.Audio71278_track_titles,
                        R.array.Audio71278_track_descriptions, R.array.Audio71278_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();

                // build the playlist
                playlist = playlistBuilder.build();

                refreshAdapter();
            }
        } else {
            // Only a fresh start recomputes these; after recreation the restored values stand.
            if (savedInstanceState == null) {
                // set visibility of refresh action
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio71278_track_types, R.array.Audio71278_track_files);
                needRefreshAction = playlistExpandable;
            }

            // refresh progress wheel if playlist is currently being expanded
            if (Audio71278_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // must set this flag so that volume is applied to the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // get display rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the toolbar theme's colour until onToolbarSwatchReady
        // supplies one.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track-info dialog and id 3 the progress dialog shown while info is fetched;
        // their contents are filled and their work started in onPrepareDialog, since these managed
        // dialogs are created once and prepared on each show.
        Dialog dialog = null;

        switch (id) {
            case 2: {   // track info
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder trackInfoDialog = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = trackInfoDialog.setTitle(R.string.audio_context_menu_track_info)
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
                        })
                        .create();
                break;
            }

            case 3: {   // "Getting Track Info" progress dialog
                ProgressDialog progress = new ProgressDialog(this);

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling acts only while a fetch runs; it stops the task and removes
                        // the dialog so the next request creates it anew.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progress;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned as an action; the refresh item exists only while needRefreshAction is
        // set, and a progress request made before the menu existed is replayed here. The menu then
        // goes to the base class's three-argument onCreateOptionsMenu.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        boolean result = true;

        if (shareMenuEnabled) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    /**
     * Loads ads after a delay.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any fetch and drops the service reference; unbinding and receiver cleanup
        // already happen in onStop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        stopBlinking();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled here, and the two shuffle items, which leave handled false, also reach
        // super.onOptionsItemSelected.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String title = "";

                // Share text prefers the service's now-playing text plus a stream's location, then
                // the playlist's current item, and finally the app name inside listening_to.
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            // stream
                            if (title.length() > 0) {
                                title += " ";
                            }

                            title += audioItem.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();

                            title = getListeningToText(audioItem);
                        }
                    }
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                handled = true;
                // This item only shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    // start the service
                    startService(intent);
                }

                handled = true;
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved before expanding so refreshAdapter can restore it
                // when the expanded list arrives.
                saveScrollPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                // set the playlist shuffle mode to OFF
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                // set the playlist shuffle mode to ON
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off: {
                // Repeat items need a playlist; without one they fall through to the base class.
                if (playlist != null) {
                    // set the playlist repeat mode to OFF
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    // set the playlist repeat mode to ALL TRACKS
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    // set the playlist repeat mode to SINGLE TRACK
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the visible row plus the playlist's state and current track for
        // restoreScrollPosition.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is refilled from the trackInfo fields on every show; dialog 3 starts the
        // metadata fetch for pendingTrackItem, choosing a stream, asset or file task by the item's
        // kind.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Nothing is filled unless track info is meant to show and its view has been
                // inflated.
                if (!showingTrackInfo || (trackInfoView == null)) {
                    break;
                }

                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (tv != null) {
                    String title = getString(R.string.track_has_no_title);

                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        title = trackInfoTitle;
                    }

                    tv.setText(title);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View ruler = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTV = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each section's heading, rule and text are hidden together when its text is null
                // or empty, and shown together otherwise.
                if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (ruler != null) {
                        ruler.setVisibility(View.GONE);
                    }

                    if (artistTV != null) {
                        artistTV.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (ruler != null) {
                        ruler.setVisibility(View.VISIBLE);
                    }

                    if (artistTV != null) {
                        artistTV.setText(trackInfoArtist);
                        artistTV.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                ruler = trackInfoView.findViewById(R.id.album_line);
                TextView albumTV = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (ruler != null) {
                        ruler.setVisibility(View.GONE);
                    }

                    if (albumTV != null) {
                        albumTV.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (ruler != null) {
                        ruler.setVisibility(View.VISIBLE);
                    }

                    if (albumTV != null) {
                        albumTV.setText(trackInfoAlbum);
                        albumTV.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                ruler = trackInfoView.findViewById(R.id.year_line);
                TextView yearTV = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (ruler != null) {
                        ruler.setVisibility(View.GONE);
                    }

                    if (yearTV != null) {
                        yearTV.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (ruler != null) {
                        ruler.setVisibility(View.VISIBLE);
                    }

                    if (yearTV != null) {
                        yearTV.setText(trackInfoYear);
                        yearTV.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                ruler = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTV = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (ruler != null) {
                        ruler.setVisibility(View.GONE);
                    }

                    if (shoutcastTV != null) {
                        shoutcastTV.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (ruler != null) {
                        ruler.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTV != null) {
                        shoutcastTV.setText(trackInfoShoutcast);
                        shoutcastTV.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                ruler = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTV = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (ruler != null) {
                        ruler.setVisibility(View.GONE);
                    }

                    if (descriptionTV != null) {
                        descriptionTV.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (ruler != null) {
                        ruler.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTV != null) {
                        descriptionTV.setText(trackInfoDescription);
                        descriptionTV.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the dialog has laid out the new
                            // text.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }

                break;
            }

            case 3: {   // "Getting Track Info" dialog
                // With nothing to fetch, the progress dialog is removed in a posted runnable that
                // runs after onPrepareDialog returns.
                if (pendingTrackItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }

                    break;
                } else if (pendingTrackItem.type.isLiveStream()) {
                    // shoutcast stream
                    if (isNewHtml(pendingTrackItem.uri)) {
                        final AudioItem item = pendingTrackItem;
                        StreamInfoTask.TrackListener target = new Audio71278MetadataListener(this, item);

                        StreamInfoTask task = new StreamInfoTask(target);
                        metadataTask = task;
                        String location = pendingTrackItem.uri;

                        task.execute(new String[] {location});

                        break;
                    }

                    showTrackInfo(pendingTrackItem, TrackMetadata.empty());
                    break;
                }

                final AudioItem item = pendingTrackItem;

                TrackInfoCallback target = new Audio71278TrackInfoLoadedCallback(this, item);

                if (pendingTrackItem.isAsset()) {
                    // item is in assets directory
                    AssetMetadataTask task = new AssetMetadataTask(target);
                    metadataTask = task;

                    try {
                        String location = pendingTrackItem.uri;
                        String loc = "";
                        // Example: folder "audio" and location "x.mp3" give "audio/x.mp3". A null
                        // or empty folder, or a playlist not loaded yet, uses the location as it is.
                        String file_path = (playlist != null) ? playlist.folder : null;

                        if (file_path != null && !"".equals(file_path)) {
                            loc = file_path + "/" + location;
                        } else {
                            loc = location;
                        }
                        // openFd throws IOException for a missing asset; the catch clears the
                        // fetch state and removes the progress dialog, so no info dialog follows.
                        task.execute(new AssetFileDescriptor[] {getAssets().openFd(loc)});
                    } catch (IOException e) {
                        // could not retrieve asset file descriptor
                        e.printStackTrace();
                        metadataTask = null;
                        pendingTrackItem = null;

                        if (handler != null) {
                            // hide the progress dialog
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                } else {
                    // item is a file
                    FileMetadataTask task;

                    // Other items are read as files from their uri.
                    task = new FileMetadataTask(target);
                    metadataTask = task;
                    task.execute(new String[] {pendingTrackItem.uri});
                }

                break;
            }
        }
    }

    /**
     * Prepares options menu.
     *
     * @param menu Menu to prepare.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the stored modes: shuffle on unless the mode is
        // SEQUENTIAL, repeat off unless it is ONE_TRACK or ALL_TRACKS.
        MenuItem item;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int selectedItemId = R.id.shuffle_mode_on;

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    selectedItemId = R.id.shuffle_mode_off;
                }

                item = subMenu.findItem(selectedItemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        boolean handled = false;

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            subMenu = item.getSubMenu();

            if (subMenu != null) {
                int selectedItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case ONE_TRACK: {
                        selectedItemId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        selectedItemId = R.id.repeat_mode_all;
                        break;
                    }

                    default: {
                        break;
                    }
                }

                item = subMenu.findItem(selectedItemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return handled || super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when the user responds to the permission request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Request codes 1 to 3 are the sound types from ensureStoragePermission, and the index
        // comes from pendingPermissionArg. The pending state is cleared afterwards in every case,
        // granted or not.
        switch (requestCode) {
            case 1: {
                // ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted: request sound
                    setAsSound(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                // notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted: request sound
                    setAsSound(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                // alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted: request sound
                    setAsSound(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionCode = -1;
        pendingPermissionArg = -1;
        return;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: an EXPANDED status starts a new
        // expansion and SAVED reloads the file, while other statuses leave the list as it is.
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio71278_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // load the saved playlist if it is at most one day old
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is being recreated for a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Keys written here must match those onCreate reads, including "LastBad7Html".
        if (pendingTrackItem != null) {
            // save pending item when rotating screen or pausing
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // offset is stored and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            // read current scroll position and save it
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to audio service
        if (!serviceBound && !serviceBindRequested) {
            // Binding with the START action creates the service if needed; it is skipped while
            // bound or while a bind is still pending.
            serviceBindRequested = true;
            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

            // bind service so that we can get position updates
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers go through LocalBroadcastManager, so only broadcasts sent within this app
        // reach them.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71278.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71278.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71278.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71278.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // On a fresh start this runs before the service connects, so the controls show the
        // no-track state until onServiceConnected refreshes them.
        updatePlayerControls();
    }

    /**
     * Called when activity is stopped.
     */
    @Override
    public void onStop() {
        // Undoes onStart: saves an expandable playlist unless the manager is busy with it, cancels
        // cache syncing, unbinds and clears both bind flags so the next onStart binds again,
        // unregisters the receivers and drops cached views.
        super.onStop();

        if (playlistExpandable) {
            // save the playlist unless the playlist manager is busy with it
            if (!Audio71278_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // stop syncing the cache status
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        trackTitleView = null;
        // Nulling seekBar also ends the progressUpdater chain at its next run.
        seekBar = null;

        // hide the refresh item's progress circle if it is showing
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int foregroundColor) {
        // -1 means no toolbar colour; the control bar keeps its background, but the foreground
        // colour is still applied.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout bottomLayout = (LinearLayout)findViewById(R.id.music_controls);

            if (bottomLayout != null) {
                bottomLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // -1, meaning no row is fully visible, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            // getPreferences is private to this activity, separate from getPrefs, which holds the
            // shuffle and repeat modes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        // Defaults to row 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Store for PLAYLIST_MODE and REPEAT_MODE, read by the mode getters and written by the
        // mode setters.
        return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // Defaults to OFF when nothing is stored; valueOf throws if the stored name is not a
            // RepeatMode constant.
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // Defaults to SEQUENTIAL when nothing is stored; a stored name must be a ShuffleMode
            // constant.
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        return shuffleMode;
    }

    /**
     * Gets current shuffle mode.
     * @return Current shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // check whether the mode has already been saved to preferences
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        // Falls back to the playlist's mode, then the service's, then SEQUENTIAL, and does so only
        // when loadShuffleMode returns null, which happens only without a preferences object.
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

    private Playlist.RepeatMode getRepeatMode() {
        // check whether the mode has already been saved to preferences
        Playlist.RepeatMode repeatMode = loadRepeatMode();

        // Same fallback order as getShuffleMode, ending at OFF.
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

    private void playNext() {
        // When the service plays this playlist it moves to the next track itself; otherwise only
        // the local current index advances with reason MANUAL and the rows are redrawn, without
        // starting playback.
        if (isPlayingCurrentPlaylist()) {
            Intent intent = new Intent(audioService.getNextAction(),
                    null, this, audioService.getClass());
            startService(intent);
        } else if (playlist != null) {
            // advance through playlist
            playlist.advance(Playlist.AdvanceReason.MANUAL);

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                // notify adapter that playlist state has changed list contents
                adapter.notifyDataSetChanged();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void playPrevious() {
        // Mirrors playNext in the other direction, moving the local index back when the service is
        // not on this playlist.
        if (isPlayingCurrentPlaylist()) {
            Intent intent = new Intent(audioService.getPreviousAction(),
                    null, this, audioService.getClass());
            startService(intent);
        } else if (playlist != null) {
            // move back through playlist
            playlist.previous();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                // notify adapter that playlist state has changed list contents
                adapter.notifyDataSetChanged();
            }

        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles click on a UI control.
     * @param view Control that was clicked.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands the playlist to the service and starts at the playlist's current index,
            // or 0 without a playlist; pause and stop just send the matching action.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                playPrevious();
            } else if (id == R.id.next) {
                playNext();
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();

                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // shuffle is OFF; turn on
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    // shuffle is ON; turn off
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // for each new mode.
                switch (repeatMode) {
                    case OFF: {
                        // off; set to single track
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        // single; set to all tracks
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        // all; set to off
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }
}

/*
 * Runs an audio playlist screen. It builds or loads a playlist, lists it in a RecyclerView, and
 * turns play, pause, skip, seek, shuffle and repeat requests into intents and direct calls on a
 * bound AudioService. A playlist that is not expandable is built at once from resource arrays. An
 * expandable one is fetched through the playlist manager service, whose LOADED and EXPANDED
 * broadcasts replace the playlist field and re-sync the service's copy. Service state comes back
 * through local broadcasts and a one-second polling runnable; these drive the seek bar, the time
 * labels, the title and the play/pause buttons, and a blink timer marks the paused state. Row
 * context menus set a track as ringtone, notification or alarm sound after the settings and
 * storage permission steps, share it, show its metadata in a dialog, or manage its download.
 * Receivers and the playback binding are created in onStart and released in onStop, so service
 * updates reach the screen only between those two calls.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the transport buttons. It is also the adapter's
 * item-click and context-menu listener, because refreshTrackList passes this for both roles, so
 * row taps end in playTrackAt and long-press menus are built in onCreateItemContextMenu.
 */
public class Audio71311 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable queries it
     * with the fixed key "material".
     */
    private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();
    private static boolean sEnabled = true;

    /**
     * Created when the activity is constructed, so it posts to that thread's looper. It is used to
     * run dialog removal and the info dialog in a later pass of the main loop rather than inside
     * the current callback.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;
    /**
     * True only between onServiceConnected and onStop or onServiceDisconnected; onStop unbinds
     * only while this is set.
     */
    private boolean serviceBound = false;
    /**
     * Stops onStart from issuing a second bindService while an earlier bind is still pending. It
     * is reset together with serviceBound after unbinding in onStop.
     */
    private boolean bindRequested = false;
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Holds the last text passed to setTrackTitle. It is saved across recreation and compared with
     * the no_track string to decide whether a later update may overwrite or blank the title.
     */
    private String statusText;

    /**
     * True only for a fresh launch that did not come from the notification. It is consumed once,
     * by whichever of refreshTrackList or onServiceConnected first has both a playlist and a bound
     * service.
     */
    private boolean autoPlayOnStart;
    /**
     * Holds the info dialog's content (showingTrackInfo and the trackInfo strings below). All of
     * it is written to the saved-state bundle, so dialog 2 can be refilled in onPrepareDialog
     * after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog. It is saved only while the dialog is showing, so a
     * missing key restores as 0.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Compared with a live stream's URI in isNewErrorHtml to decide whether dialog 3 starts a
     * stream query. It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastErrorHtml;
    /**
     * The track whose metadata dialog 3 is fetching. A non-null value survives recreation through
     * the bundle; it then makes onCreate request the playlist with a zero max age and makes dialog
     * 3 restart its fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * Carries the sound type (1 ringtone, 2 notification, 3 alarm) across the write-settings and
     * storage permission round trips; -1 means no request is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index paired with pendingRequestCode; both are cleared together whenever a request
     * finishes, is denied or is cancelled.
     */
    private int pendingTrackIndex = -1;
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a request to spin the refresh action that arrived before the menu item existed.
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean refreshSpinning;
    /**
     * Whether the track resources describe a playlist that must be loaded or expanded by the
     * playlist manager rather than built directly.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * A single toast is reused, so rapid shuffle or repeat changes replace the shown text instead
     * of stacking toasts.
     */
    private Toast toast = null;
    /**
     * Resolved lazily in onCreate and used for the app name in share messages when no track
     * description is available.
     */
    int appNameResId = -1;
    private int toolbarColor;
    /**
     * These start at a fixed value that applyColorTheme replaces from the toolbar theme, or from
     * the color passed in, before any control is tinted.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuItemEnabled = true;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on fresh creation; -1
     * means no specific track was requested.
     */
    private int autoPlayTrack = -1;
    /**
     * Flipped on every blink tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean timeBlinkVisible = false;
    /**
     * The three receivers are non-null only between onStart and onStop; a null value also tells
     * onStart that registration is still needed.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Cancelled and cleared in onStop so it does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheSession pendingCacheAction;
    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Views cached lazily by their setters. trackTitleView and seekBar are cleared in onStop and
     * in playTrackAt, which forces a fresh lookup the next time they are needed.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Reports whether the parent screen can be reached, by asking the shared checker with this
     * activity and the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return sActivityHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71311_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lower-cases "Audio" and appends "_event", which always gives "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
     * Supplies the parent activity class names from the activity_000_classes string array
     * resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Overridden with an empty body, so the superclass's handling of the user-leave hint does not
     * run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {}

    /**
     * A toolbarColor of -1 means no swatch color was supplied, so the controls bar keeps its
     * background. applyColorTheme always runs, and it treats a primaryColor of -1 as "resolve from
     * the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int primaryColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyColorTheme(primaryColor);
    }

    /**
     * Request codes 1, 2 and 3 are the ones setRingtoneWithPermission passes to
     * requestPermissions, and they map to ringtone, notification and alarm. The sound is set only
     * when the first result is granted; an empty result array, which comes from an interrupted
     * request, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            // Codes this screen does not own go to the superclass unchanged.
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared for every outcome, including denial and unknown codes, so a later request never
        // reuses a stale track.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Code 50 marks the return from the write-settings screen opened by
     * setRingtoneAfterSettingsPermission. If writing is now allowed and a request is pending, the
     * flow continues to the storage-permission step with the stored type and track; otherwise the
     * pending pair is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

        // Runs for every request code, including 50, after any local handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Wires the controls, restores saved state, reads the auto-play extras, then either builds the
     * playlist directly or asks the playlist manager for it. The service is not bound here; that
     * happens in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every receiver registration and unregistration goes through this local manager, so these
        // broadcasts stay inside the app process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio71311_activity_title);

        // Replaces the stub with the controls layout. Passing NO_ID makes the inflated root keep
        // the id declared in its own layout instead of taking the stub's id.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View controls = musicControls.inflate();
            if (controls == null) {
                // Hide the placeholder control since the layout inflation failed
                musicControls.setVisibility(View.GONE);
            }
        }

        // Looked up once and cached. updatePlayPauseButtons uses the same lazy lookup, so it finds
        // the button even when onCreate could not.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }

        ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Dereferenced without a null check, so the audio_main layout must contain the recycler
        // view.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;

        // Restores the dialog, title and refresh-action state written by onSaveInstanceState; a
        // non-null pending item marks that a metadata fetch was in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Puts the saved status text back into the title view at once, before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Stored under "StartProgressWhenActionReady". A true value means the refresh spinner
            // was requested before the menu existed.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // Honoured only on fresh creation, so a rotation does not restart the requested track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // For example, a first launch from the launcher gives true; a launch whose intent carries
        // fromNotification=true, or any recreation from a bundle, gives false.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // Skips starting a new load when the playlist manager is already loading or expanding; its
        // broadcast will deliver the playlist instead.
        if (!Audio71311_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio71311_track_types,
                                                       R.array.Audio71311_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Asks for the saved playlist with a zero max age while a track-info dialog is
                // showing or being fetched, and otherwise with 86400000 ms, which is 24 hours.
                requestPlaylistLoad(showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
            }
            else {
                // Non-expandable playlists are built synchronously from the four parallel resource
                // arrays, carrying the remembered shuffle and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio71311/playlist_496147_504518_71311";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio71311_track_files,
                                         R.array.Audio71311_track_titles,
                                         R.array.Audio71311_track_descriptions,
                                         R.array.Audio71311_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                // This assignment replaces the id string set on the outer expander, so the built
                // playlist's id is this activity's class name.
                trackExpander.id = getClass().getName();
                playlist = trackExpander.build();

                // On first creation audioService is still null, because binding only starts in
                // onStart. This call therefore just installs the adapter and scroll position, and
                // any auto-play is left to onServiceConnected.
                refreshTrackList();
            }
        }
        else {
            // While the manager is busy, expandability is recomputed only on fresh start; after
            // recreation the restored flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio71311_track_types,
                        R.array.Audio71311_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The menu item does not exist yet at this point, so this only sets refreshSpinning,
            // which onCreateOptionsMenu later replays.
            if (Audio71311_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display may be null, in which case displayRotation stays -1.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyColorTheme to resolve the colors from the toolbar theme attribute.
        applyColorTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds the two managed dialogs used here. Id 2 is the track-info dialog and id 3 is the
     * progress dialog shown while metadata loads; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                // Kept in a field so onPrepareDialog can fill the rows and onSaveInstanceState can
                // read the scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Both dismissing with OK and cancelling clear the flag, so a
                                // recreation after closing does not show the dialog again.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;
            }
            // Indeterminate because the metadata tasks report no progress.
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the task and drops the pending item. removeDialog(3) discards
                // the managed instance, so the next showDialog(3) creates a new one and
                // onPrepareDialog starts a new fetch.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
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
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Called on every showDialog, including the automatic re-show after recreation. That is why
     * dialog 3 starts its fetch here rather than in onCreateDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Fills the info dialog only while showingTrackInfo is set. An empty title falls
                // back to the track_has_no_title string.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                    trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        // The artist, album, year, stream and description rows all follow one
                        // rule: heading, divider and text become VISIBLE when the value is
                        // non-empty and GONE otherwise, with each view null-checked before use.
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) { heading.setVisibility(View.VISIBLE); }
                            if (line != null) { line.setVisibility(View.VISIBLE); }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) { heading.setVisibility(View.GONE); }
                            if (line != null) { line.setVisibility(View.GONE); }
                            if (textView != null) { textView.setVisibility(View.GONE); }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) { heading.setVisibility(View.VISIBLE); }
                            if (line != null) { line.setVisibility(View.VISIBLE); }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) { heading.setVisibility(View.GONE); }
                            if (line != null) { line.setVisibility(View.GONE); }
                            if (textView != null) { textView.setVisibility(View.GONE); }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) { heading.setVisibility(View.VISIBLE); }
                            if (line != null) { line.setVisibility(View.VISIBLE); }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) { heading.setVisibility(View.GONE); }
                            if (line != null) { line.setVisibility(View.GONE); }
                            if (textView != null) { textView.setVisibility(View.GONE); }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) { heading.setVisibility(View.VISIBLE); }
                            if (line != null) { line.setVisibility(View.VISIBLE); }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) { heading.setVisibility(View.GONE); }
                            if (line != null) { line.setVisibility(View.GONE); }
                            if (textView != null) { textView.setVisibility(View.GONE); }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) { heading.setVisibility(View.VISIBLE); }
                            if (line != null) { line.setVisibility(View.VISIBLE); }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // The saved scroll offset is applied only when there is a
                                // description to scroll.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted, so the scroll runs in a later main-loop pass, after
                                    // the newly set text has been laid out.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            if (heading != null) { heading.setVisibility(View.GONE); }
                            if (line != null) { line.setVisibility(View.GONE); }
                            if (textView != null) { textView.setVisibility(View.GONE); }
                        }
                    }
                }
                break;
            }
            // Starts the fetch whose progress this dialog shows. showTrackInfo, which the
            // fallbacks below call directly, closes dialog 3 and opens dialog 2 with the result.
            case 3: {
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    // For live streams, a query starts only when isNewErrorHtml reports the URI as
                    // new. When the URI is null or equals lastErrorHtml, the dialog shows the item
                    // with empty metadata instead.
                    if (item.type.isLiveStream()) {
                        if (isNewErrorHtml(item.uri)) {
                            pendingTrackItem = item;
                            StreamInfoTask.TrackListener callback = new Audio71311MetadataListener(this, item);

                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else {
                        // Files get a metadata callback bound to this activity and item. Assets
                        // are read through a descriptor, and everything else is passed to the file
                        // task by URI.
                        pendingTrackItem = item;

                        final TrackInfoCallback callback = new Audio71311TrackInfoLoadedCallback(this, item);

                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            metadataTask = assetTask;
                            try {
                                String assetPath = item.uri;
                                String sourceFolder = playlist != null ? playlist.folder : null;
                                // The asset path is prefixed with the playlist folder when one is
                                // set. For example, folder "audio" and URI "a.mp3" open
                                // "audio/a.mp3", while a null or empty folder opens "a.mp3".
                                if (sourceFolder != null && !"".equals(sourceFolder)) {
                                    assetPath = sourceFolder + "/" + assetPath;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            }
                            catch (final IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(item, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            FileMetadataTask fileTask = new FileMetadataTask(callback);
                            metadataTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // Without a pending item there is nothing to fetch, so the progress dialog is
                    // removed on the next loop pass.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Inflates the menu, then trims it: share is shown as an always-visible action or removed, and
     * refresh is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuItemEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item reference is stored so showRefreshAction and hideRefreshAction can
        // expand or collapse its action view later.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshAction();
            }
        }
        else {
            // Clearing the reference makes a later showRefreshAction only record refreshSpinning
            // instead of touching a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items this method does not mark as handled fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Saves the list position first, because expansion replaces the playlist and
            // refreshTrackList restores the saved position.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Builds a share text from the best available source: first the service's now-playing
            // text and the URI of a remote item, then the playlist's current track description,
            // and finally a generic message naming the app.
            case R.id.share: {
                String msg = "";

                if (audioService != null && audioService.hasTrack()) {
                    String displayedTitle = audioService.getNowPlayingText();
                    // The text is used only when it is non-empty and is not the no_track
                    // placeholder. For example, "Surah X" becomes listening_to("Surah X").
                    if (displayedTitle != null && displayedTitle.length() > 0 &&
                        !displayedTitle.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, displayedTitle);
                    }

                    // For a remote item the URI is appended after a space, or used alone when no
                    // usable title text was found.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                }
                else {
                    // Falls back to the playlist's current track only when the service has no
                    // track.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        msg = getTrackDescription(currentItem);
                    }
                }

                // Reached with an empty message when the service path produced no text, or when
                // neither the service nor the playlist has a current track.
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // The repeat options count as handled only when a playlist exists; otherwise the
            // superclass receives them.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // The intent uses the service's own stop action and class, so it reaches the running
            // AudioService instance.
            case R.id.stop: {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, Audio71311.this, audioService.getClass());
                    startService(audioIntent);
                }
                handled = true;
                break;
            }
        }

        return (handled ? true : super.onOptionsItemSelected(item));
    }

    /**
     * Re-checks the shuffle and repeat submenu items each time the menu is shown, so they follow
     * changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                int checkedItemID;

                // Any mode other than SEQUENTIAL checks the "on" item.
                Playlist.ShuffleMode currentMode = getShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedItemID = R.id.shuffle_mode_off;
                }
                else {
                    checkedItemID = R.id.shuffle_mode_on;
                }

                MenuItem clickedItem = subMenu.findItem(checkedItemID);
                if (clickedItem != null) {
                    clickedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                // Defaults to the "off" item if the switch matches no case.
                int checkedItemID = R.id.repeat_mode_off;
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
                    case OFF: {
                        checkedItemID = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        checkedItemID = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedItemID = R.id.repeat_mode_all;
                        break;
                    }
                }

                MenuItem clickedItem = subMenu.findItem(checkedItemID);
                if (clickedItem != null) {
                    clickedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Context items carry the track index as their item id and the action as their group id,
     * matching the menu.add calls in onCreateItemContextMenu. An item id of -1, or an unknown
     * group, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupID = item.getGroupId();
            switch (groupID) {
                // Groups 1, 2 and 3 are ringtone, notification and alarm. When settings cannot be
                // written yet, the write-settings screen is shown first and onActivityResult
                // resumes the flow.
                case 1: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, trackIndex);
                        }
                        else {
                            setRingtoneAfterSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, trackIndex);
                        }
                        else {
                            setRingtoneAfterSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, trackIndex);
                        }
                        else {
                            setRingtoneAfterSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                }
                // Shares the selected track's description, falling back to the app-name message if
                // the description is empty. A missing playlist or item shows an error toast
                // instead.
                case 4: {
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String msg = getTrackDescription(audioItem);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Both groups play the selected track through the same path as a row tap.
                case 14:
                case 15: {
                    playTrackAt(trackIndex);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Group 16 pauses only when the service is playing this activity's playlist and
                // the index is valid. startIndex and auto-start are reset before the pause intent
                // is sent.
                case 16: {
                    if (audioService != null) {
                        boolean isNowPlaying = false;
                        if (playlist != null && playlist.matches(audioService.getPlaylist()) &&
                            playlist.isValidIndex(trackIndex)) {
                            isNowPlaying = true;
                        }

                        // Only the service is told to pause; the index itself is not sent in the
                        // intent.
                        if (isNowPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent audioIntent = new Intent(audioService.getPauseAction(), null, Audio71311.this, audioService.getClass());
                            startService(audioIntent);
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null) {
                        boolean isNowPlaying = false;
                        if (playlist != null && playlist.matches(audioService.getPlaylist()) &&
                            playlist.isValidIndex(trackIndex)) {
                            isNowPlaying = true;
                        }

                        if (isNowPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent audioIntent = new Intent(audioService.getStopAction(), null, Audio71311.this, audioService.getClass());
                            startService(audioIntent);
                        }
                    }
                    break;
                }
                // Group 18 rewinds a track to zero. If this playlist is the one playing, the
                // player seeks to 0 and the cached progress is reset. Otherwise only the cached
                // progress is reset, and only while the cache service is bound.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean isNowPlaying = false;
                        if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isValidIndex(trackIndex)) {
                            isNowPlaying = true;
                        }

                        boolean meteredNetwork = false;
                        if (isNowPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            }
                            meteredNetwork = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            meteredNetwork = true;
                        }

                        // The flag records that a reset happened, and only then are the rows
                        // redrawn to show the new progress.
                        if (meteredNetwork) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Group 11 downloads the track and starts playback when the download ends. Only
                // downloadable items that are not live streams qualify.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PLAY pending intent gets a fresh request code. Pending intents
                            // that differ only in their extras are treated as the same one, so a
                            // shared code would let one track's TRACK_INDEX replace another's.
                            int requestId = IdGenerator.next();
                            Playlist songPlaylist = playlist;
                            String songTitle = audioItem.title;
                            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, Audio71311.this,
                                                       AudioService.class);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                            if (songPlaylist != null) {
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", songPlaylist.id);
                            }
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio71311_PlaylistManager.getActionPrefix());

                            if (songTitle != null && !songTitle.isEmpty()) {
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", songTitle);
                            }

                            // Embeds a pending intent that reloads this screen's saved playlist
                            // file, so the service can recover the playlist when it acts on the
                            // PLAY intent.
                            Intent load = Audio71311_PlaylistManager.createLoadIntent(this,
                                    "Audio71311_playlist.json");
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), load, 0));

                            PendingIntent songIntent = PendingIntent.getService(this, requestId, intent, 0);

                            if (songIntent != null) {
                                // Uses the bound cache service directly when available. Otherwise
                                // it starts AudioCacheService with the DOWNLOAD action and the
                                // same auto-play intent as an extra.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, songIntent);
                                }
                                else {
                                    Intent startDownloadIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    startDownloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                                    startDownloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                    startDownloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", songIntent);
                                    startService(startDownloadIntent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Group 12 downloads without auto-play, under the same downloadable and non-live
                // rules as group 11.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadSimple(audioItem.uri);
                            }
                            else {
                                Intent startDownloadIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                startDownloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                                startDownloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                                startService(startDownloadIntent);
                            }
                        }
                    }
                    break;
                }
                // Group 19 deletes the cached copy, directly when the cache service is bound and
                // through a DELETE intent otherwise.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.delete(audioItem.uri);
                            }
                            else {
                                Intent deleteDownloadIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteDownloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                                startService(deleteDownloadIntent);
                            }
                        }
                    }
                    break;
                }
                // Group 13 cancels a download only while the cache service is bound; there is no
                // intent fallback.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Group 6 stores the item and shows the progress dialog; onPrepareDialog then
                // starts the matching metadata task.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Unknown groups are passed to the superclass.
                default: {
                    handled = false;
                    break;
                }
            }
        }
        else {
            handled = false;
        }

        return (handled ? true : super.onContextItemSelected(item));
    }

    /**
     * Builds the long-press menu for a row, but only for a valid index. Each entry uses the action
     * as its group and the index as its id, which is how onContextItemSelected decodes it.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                // The track-info entry is offered only when the item exists; otherwise the header
                // falls back to a generic title.
                menu.add(6, index, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony; for example, a device whose phone type
            // is NONE gets no ringtone entry.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Plays the tapped row through playTrackAt.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play hands this activity's playlist to the service, then sends the play action with the
        // playlist's current index, or index 0 when there is no playlist. Nothing happens until
        // the service is bound.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio71311.this, audioService.getClass());
                int playlistIndex = 0;
                if (playlist != null) {
                    playlistIndex = playlist.getCurrentIndex();
                }
                serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", playlistIndex);
                serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);

                getEventKey();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            // Pause and stop send the service's own action strings, and only while the service is
            // bound.
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio71311.this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio71311.this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (id == R.id.prev) {
            // When the service is playing this playlist, it moves to the previous track itself.
            // Otherwise only the local playlist pointer moves and the rows redraw; nothing starts
            // playing.
            if (isPlayingPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, Audio71311.this, audioService.getClass());
                startService(serviceIntent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            // Same split as previous: the service advances when it plays this playlist, and
            // otherwise the local playlist advances with reason MANUAL.
            if (isPlayingPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, Audio71311.this, audioService.getClass());
                startService(serviceIntent);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
            Playlist.ShuffleMode currentMode = getShuffleMode();
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with
            // a toast for each step.
            Playlist.RepeatMode currentMode = getRepeatMode();
            switch (currentMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                  getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                  getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Writes every field that onCreate reads back. The pending metadata item is stored only when
     * present, and the dialog scroll only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Reads the live scroll offset from the dialog's scroll view so a rotation keeps the
        // reading position.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Keeps a spin request that has not yet been shown, so the refresh spinner comes back
        // after recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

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
     * On return to an expandable playlist, the ads are reset and the manager's status decides the
     * next step: EXPANDED re-expands, SAVED reloads with a 24-hour max age, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio71311_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Saves the list scroll position and current track each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Marks that the activity is being kept for a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any metadata fetch and drops the pending item and service reference before the
     * activity goes away.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        // Leaves the time label visible if a blink was in progress.
        stopBlinking();

        super.onDestroy();
    }

    /**
     * Binds to AudioService, creating it if needed, registers the three local receivers, then
     * draws the controls from whatever service state is known.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a duplicate bind while one is pending; the connection callback sets
        // serviceBound.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent serviceIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Registers for the service's state, now-playing text, position, track and error
        // broadcasts.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Registers for the ringtone service's result and error broadcasts.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Registers for the playlist manager's loaded, not-loaded, saved, expanded and error
        // broadcasts.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71311.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71311.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71311.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71311.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the binding completes. On first start audioService is still null, so this
        // shows the empty no-track state; on a later start it uses the service reference kept from
        // the previous binding.
        updateSeekBarAndControls();
    }

    /**
     * Persists an expandable playlist unless the manager is already saving or expanding. It then
     * releases the task, the binding and the receivers so nothing updates this screen while it is
     * stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable &&
            !Audio71311_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);

            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Forgetting these views makes the next access look them up again.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh spinner and clears any pending spin request.
        hideRefreshAction();
    }

    /**
     * Moves the playlist's current index, then, if the adapter has an item at that index and the
     * service is bound, gives the service this playlist and sends a play intent for the index.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        RecyclerView trackList = this.trackList;
        // The item comes from the adapter, so a row must exist at that index before playback is
        // requested.
        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        if (adapter != null) {
            AudioItem item = (AudioItem)adapter.getItem(index);

            // With no bound service only the local index changes and nothing plays.
            if (item != null && audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio71311.this, audioService.getClass());
                serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", index);
                startService(serviceIntent);

                // Forces the title view to be looked up again on its next update.
                trackTitleView = null;

                // If the binding was lost, the play intent is reused to bind again, and the
                // controls refresh when onServiceConnected runs.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBarAndControls();
                }
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream, and that a ringtone request has telephony. Each
     * failure shows its own toast. On success, the item, the folder and the type go to
     * SetRingtoneService.
     */
    private void startRingtoneService(int index, int ringtoneType) {
        if (isStorageMounted()) {
            Playlist currentPlaylist = playlist;
            if (currentPlaylist != null) {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(index)) {
                    item = currentPlaylist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Notification and alarm sounds are allowed without telephony; only the
                        // ringtone type is refused.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio71311.this, R.string.unable_to_set_ringtone_on_wifi,
                                           Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audio71311.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Audio71311.this, getString(
                    R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the pending type and track, then makes sure storage permission is held before
     * setting the sound. When permission must be requested, the answer arrives in
     * onRequestPermissionsResult with the same code.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Verify that the user has STORAGE permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // If a rationale is due, an explanation dialog is shown first, and only its OK button
            // issues the permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Uses pendingRequestCode as the request code, so the
                                        // result callback maps it back to 1, 2 or 3.
                                        ActivityCompat.requestPermissions(Audio71311.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        return;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        break;
                                    }
                                }

                                // Reached only through the negative button, because the positive
                                // case returns early; the pending pair is dropped.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // Request the permission. The result will be received in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Permission is already granted, set the sound right away.
            switch (requestCode) {
                // Codes 1, 2 and 3 become ringtone, notification and alarm types; any other code
                // sets nothing.
                case 1: {
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // Cleared after an immediate set, because no permission callback will follow.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains why settings access is needed, then opens the system write-settings screen for this
     * app with result code 50. onActivityResult then continues the flow.
     */
    private void setRingtoneAfterSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open directly on this
                                // app's entry.
                                settingsIntent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                                startActivityForResult(settingsIntent, 50);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                break;
                            }
                        }

                        // Declining or cancelling the explanation drops the pending request.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * True only when the service is bound and holds a playlist that matches this activity's
     * playlist, so controls and broadcasts are ignored while the service plays something else.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Setting a sound needs external storage in the MEDIA_MOUNTED state.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A missing TelephonyManager counts as telephony present; only the PHONE_TYPE_NONE value
     * counts as absent.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise it checks
     * the file at the cache service's path for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 &&
                new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Seeds the manager with an empty playlist that carries the current shuffle and repeat modes,
     * then asks it to expand the resource arrays and save the result to the JSON file. The outcome
     * arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71311.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio71311_PlaylistManager.class);

        // The later id assignment replaces the resource-path id, so the seeded playlist's id is
        // the class name, the same id the direct build in onCreate uses.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio71311/playlist_496147_504518_71311";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // Handed over through a static setter, so it must be set before the EXPAND intent is
        // started.
        Audio71311_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID",
                              R.array.Audio71311_track_files);
        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID",
                              R.array.Audio71311_track_titles);
        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                              R.array.Audio71311_track_descriptions);
        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                              R.array.Audio71311_track_types);
        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                              "Audio71311_playlist.json");
        // Makes the manager save the expanded playlist itself, which is why the EXPANDED handler
        // does not call savePlaylist.
        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Starts the refresh spinner now; hideRefreshAction stops it on EXPANDED or
        // ERROR_EXPANDING.
        showRefreshAction();
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than the given age. The
     * answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expansion.
     */
    private void requestPlaylistLoad(long expirationMillisecs) {
        Intent loadIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71311.PlaylistManager.action.LOAD", null,
                this, Audio71311_PlaylistManager.class);
        loadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71311_playlist.json");
        loadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillisecs);
        startService(loadIntent);
    }

    /**
     * Installs or updates the adapter with the current playlist, restores the scroll position, and
     * performs the one-time auto-play when both a playlist and a bound service are available.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }

        // The adapter is created once; later calls only swap its playlist.
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this,
                this, this, playlist, R.layout.audio_list_row_audio71311));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // A requested track takes precedence over the default auto-play of track 0.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on a different
                // playlist. For example, if the service is paused on this same playlist, nothing
                // plays, but both auto-play flags are still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    int newTrackIndex = autoPlayTrack;

                    playTrackAt(newTrackIndex);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            }
            else if (autoPlayOnStart) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Shared preferences file holding the shuffle and repeat modes.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Because the saved lookup defaults to OFF, the playlist and service fallbacks are reached
     * only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadSavedRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            String modeName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // Enum valueOf throws IllegalArgumentException if the stored name is not one of the
            // RepeatMode constants.
            result = Playlist.RepeatMode.valueOf(modeName);
        }

        return result;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same scheme as the repeat mode, stored under "PLAYLIST_MODE" with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            String modeName = settings.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(modeName);
        }

        return result;
    }

    /**
     * Uses the activity's own preferences, not the mode preferences file, and scrolls to the saved
     * first row, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int firstVisiblePosition = preferences.getInt("listIndex", 0);
            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(firstVisiblePosition);
            }
        }
    }

    /**
     * Saves the first completely visible row, or 0 when none is fully visible. With a playlist, it
     * also saves the playback state name and current index.
     */
    private void saveListPosition() {
        if (trackLayoutManager != null) {
            int listIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the position is on disk before the screen is
                    // paused or the playlist is replaced.
                    edit.commit();
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager through the static setter before the SAVE intent,
     * because the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71311.PlaylistManager.action.SAVE", null,
                this, Audio71311_PlaylistManager.class);
        saveIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71311_playlist.json");
        Audio71311_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playlistInUse = audioService.getPlaylist();
            if (playlistInUse != null) {
                Playlist.prepare();

                // When the service holds another instance than the new playlist and it does not
                // match the new playlist, the method returns and the service keeps its own
                // playlist.
                if (playlistInUse != newPlaylist) {
                    if (!playlistInUse.matches(newPlaylist)) {
                        return;
                    }

                    // Reuses the service playlist's current index when it still points at the
                    // service's current item. Otherwise the item is looked up in the new playlist,
                    // first as an item and then by URI. For example, if the service is at index 4
                    // but that slot now holds another item and the playing item is found at 2,
                    // index 2 is selected.
                    int trackIndex = playlistInUse.getCurrentIndex();
                    if (trackIndex == -1 ||
                        !AudioItem.areSame(playlistInUse.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copied even when the service already holds this same instance.
                newPlaylist.playbackState = audioService.getState();
            }

            // The service always ends up holding the new playlist, including when it had none.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True only for a non-null string that differs from lastErrorHtml. For example, a null URI
     * gives false, so dialog 3 shows empty metadata without querying.
     */
    private boolean isNewErrorHtml(String html) {
        boolean result = false;

        if (html != null) {
            if (!html.equals(lastErrorHtml)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty, appends the URI for
     * remote items, and falls back to the URI when there is no title. The result is always wrapped
     * in the listening_to string.
     */
    private String getTrackDescription(AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // For example, title "T" with album "A", no artist and year "Y" gives "T (A, Y)";
                // with only an artist "R" it gives "T (R)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // A remote item adds a space and its URI, for example "T (A, Y) " followed by the
                // URI.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                description = title;
            }
            else {
                // A title-less item with an empty URI leaves the description empty.
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Maps the three RingtoneManager types to their label strings.
     */
    private String getRingtoneTypeLabel(int type) {
        int stringId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                stringId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                stringId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                stringId = R.string.alarm_sound;
                break;
            }
            default: {
                // Any other type throws, so callers must pass one of the three supported types.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }

        return getString(stringId);
    }

    /**
     * Resolves the active color and an inactive variant, then tints the transport buttons, the
     * title and the times with the active color and the shuffle and repeat icons with the inactive
     * one.
     */
    private void applyColorTheme(int newColor) {
        // -1 means "take the primary color of the toolbar theme". If that theme attribute does not
        // resolve, activeColor keeps its previous value.
        if (newColor == -1) {
            int colorThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (colorThemeId != 0) {
                newColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, colorThemeId));
                activeColor = newColor;
            }
        }
        else {
            activeColor = newColor;
        }

        // Starts equal to the active color, and is replaced by the theme's inactive variant when
        // the toolbar theme resolves.
        inactiveColor = activeColor;

        int colorThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (colorThemeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, colorThemeId), activeColor);
        }

        final ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleText = (TextView)findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(activeColor);
        }

        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators begin inactive; updateShuffleIndicator and updateRepeatIndicator recolor
        // them to match the current mode.
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    /**
     * If the refresh item exists, its action view is expanded now. Otherwise the request is kept
     * in refreshSpinning for onCreateOptionsMenu to replay.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    /**
     * Always clears the pending request, even when there is no menu item to collapse.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    /**
     * One click listener serves both OK and Cancel, and it tells them apart by the which argument;
     * cancelling outside the buttons goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener callback,
                                      DialogInterface.OnCancelListener cancelCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, callback).
                setNegativeButton(android.R.string.cancel, callback).
                setOnCancelListener(cancelCallback);
        builder.create().show();
    }

    /**
     * Before API level 23 (M) there is no runtime write-settings check, so the answer is always
     * true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Empty or null messages are ignored; otherwise the shared toast's text is replaced and shown
     * again.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the title view cannot be found, so the text is still saved
     * across recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Applies the mode to this activity's playlist and to the service's playlist, shuffling each
     * when switching to SHUFFLE. It then updates the indicator and persists the mode under
     * "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist specialPlaylist = null;
        if (audioService != null) {
            specialPlaylist = audioService.getPlaylist();
        }

        if (specialPlaylist != null) {
            specialPlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled separately only when it is not equal to the
                // activity's playlist, which was already shuffled above.
                if (playlist == null || !specialPlaylist.isEqualTo(playlist)) {
                    specialPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(newMode);

        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Pushes the mode to the service and the playlist, recolors the indicator, and persists the
     * mode under "REPEAT_MODE" so getRepeatMode returns it later.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Shows exactly one of play or pause. Playback counts only when the service is playing this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = (isPlaying && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE tints the icon with the active color. SEQUENTIAL, or any other mode, resets the
     * shuffle icon and tints it with the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode newMode) {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int themeColor = inactiveColor;
            switch (newMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    themeColor = activeColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS end with the active
     * tint, while OFF keeps the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode newMode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int themeColor = inactiveColor;
            switch (newMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    themeColor = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    themeColor = activeColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Clears the pending fetch state at once. Then, in a later main-loop pass, it closes the
     * progress dialog, stores the metadata and opens the info dialog scrolled to the top.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata info) {
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewErrorHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fills the info dialog fields from the item and the stream metadata. Artist, album and year
     * are always blanked, so onPrepareDialog hides those rows.
     */
    private void setTrackInfo(AudioItem audioItem, TrackMetadata info) {
        String shoutcast;

        // The metadata is ignored when it is null or the very object returned by
        // TrackMetadata.empty().
        if (info != null && info != TrackMetadata.empty()) {
            String eol = System.getProperty("line.separator");

            // A non-empty stream title is added after a blank line; for example, "Radio" with
            // stream title "Song" becomes "Radio", an empty line, then "Song".
            trackInfoTitle = info.getStreamTitle().length() > 0 ?
                    audioItem.title + eol + eol + info.getStreamTitle() : audioItem.title;

            // Builds the stream block as lines: online or offline status, current and unique
            // listeners, peak, maximum and bitrate.
            shoutcast = getString(info.online != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast += eol + getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners);
            shoutcast += eol + getString(R.string.metadata_peak_listeners, info.peakListeners);
            shoutcast += eol + getString(R.string.metadata_max_listeners, info.maxListeners);
            shoutcast += eol + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Draws the player controls from the service. With no service, or a service playing another
     * playlist, everything is reset to the no-track state. Otherwise the duration, position, times
     * and title are read and the seek listener is installed.
     */
    private void updateSeekBarAndControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The reset also stops blinking and redraws the rows so no row still looks active.
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView list = trackList;
                RecyclerView.Adapter adapter = list.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);

                // Without a track the bar is enabled but left at 0.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced by the service's text unless the cached view already
                    // shows a real status. For example, after onStop clears trackTitleView, the
                    // service text is used again.
                    if (!(trackTitleView != null && statusText != null &&
                          !statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 means unknown and shows 0 with the time "0:00".
                    int currentPosition = audioService.getCurrentPosition();
                    String text;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        text = TimeFormatter.format(currentPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);

                    int totalTime = audioService.getDuration();
                    text = "0:00";
                    if (totalTime != -1) {
                        text = TimeFormatter.format(totalTime);
                    }
                    setTotalTimeText(text);

                    // Starts the one-second polling loop only while playing; progressUpdater keeps
                    // rescheduling itself until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this playlist. The
                        // time label follows the thumb in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Used for the paused state; the blink timer toggles the current-time label.
     */
    private void startBlinking() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Needs the cached time view, because the label is made visible again after the timer stops.
     */
    private void stopBlinking() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                // The state name is turned into a PlaybackState constant; a missing or unknown
                // name makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button and resets the position and time ahead of
                    // the new track.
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
                    // Paused shows the play button and starts blinking the time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    // Playing redraws everything from the service, which also restarts the
                    // progress polling.
                    case Playing: {
                        updateSeekBarAndControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Stopped resets the bar and times. The title is blanked unless it already
                    // shows no_track.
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

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }
                }

                // Rows are redrawn after any state change so they match the new playback state.
                RecyclerView list = trackList;
                RecyclerView.Adapter adapter = list.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.
                        getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. Text that arrives while the service is stopped is
                // blanked unless the title already shows no_track, which mirrors the Stopped case.
                if (!(nowPlayingText == null || nowPlayingText.length() == 0)) {
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title text.
                String errorMessage = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results to this screen and to the bound service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // For LOADED, the new playlist is adopted with the user's current modes, synced into
            // the service, listed, saved again, and the controls are refreshed.
            if ("com.pridetia.quranaudiolengkap30juz.Audio71311.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because it compares the
                // service's playlist with the old one. True when the service had no playlist or
                // was playing this screen's playlist.
                boolean previouslyActive = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
                        previouslyActive = true;
                    }
                }

                // Read before the swap, so the loaded playlist keeps the modes the user chose and
                // not whatever the file stored.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio71311_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // Must run before refreshTrackList, so the service's current track is already
                    // selected in the playlist the list shows.
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saves the adopted playlist so the file reflects the current modes.
                    savePlaylist();

                    // Only a service that had no playlist or was playing this one is moved to the
                    // new instance.
                    if (previouslyActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBarAndControls();

                    // Restarts the blink if the reloaded playlist is the one paused in the
                    // service.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Falls back to building the playlist from the resource arrays when no saved file
                // could be loaded.
                expandPlaylist();
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71311.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean previouslyActive = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
                        previouslyActive = true;
                    }
                }

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio71311_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (previouslyActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs even when the manager returned no playlist, so the spinner never stays on.
                hideRefreshAction();
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71311.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71311.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    // Only an expansion error stops the spinner; the status name must be a
                    // PlaylistStatus constant or valueOf throws.
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the cached files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Read in doInBackground without a null check, so it must be set before the task is
         * executed.
         */
        Audio71311 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Nothing is checked unless both a playlist and a bound cache service exist; the
            // result then stays false.
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                // With a bound player, cached states are reconciled and playing states are updated
                // too; without one, only the downloaded flags are checked against the files.
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is playing, the empty item is used, so no track here
                    // counts as current.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Stops between items once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String path = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.contains(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                // A downloaded flag is cleared when caching is off or the file is
                                // gone. A DOWNLOADED state without the flag is turned into a real
                                // download, or reset to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(path, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(path, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Restarts queued downloads when auto-download is on, but only for
                                // downloadable items that are not live streams.
                                if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadSimple(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                         (!playingThisPlaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING state on a track that is not the
                                    // current one of this playlist is stale and becomes STOPPED.
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes its state from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and no change otherwise.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(path, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player, only the file-based part of the reconciliation runs.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String path = audioItem.uri;
                            if (activity.cacheService.contains(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(path, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(path, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after a change, because the unchanged cases
                                // continue past it.
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The returned value is boxed to a Boolean and read back in onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each tick shows or hides the current-time label and flips timeBlinkVisible, so consecutive
     * ticks alternate.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Polls the position once a second while the service is playing and rescheduling itself each
     * time; it stops once playback stops or the seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 shows the time "0:00".
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Handles the playback binding: stores the service, refreshes the controls, reconciles the
     * playlists, runs the one-time auto-play and updates the mode indicators.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The service instance is taken from the binder's reference; every later use of
            // audioService depends on this assignment.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            updateSeekBarAndControls();

            // Resumes the paused-state blink when reconnecting to a paused track of this playlist.
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, is given this activity's playlist
                // without auto-starting.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.matches(servicePlaylist)) {
                    // With matching playlists, the activity adopts the service's instance and the
                    // adapter shows it, so both sides read and change one object.
                    playlist = servicePlaylist;

                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // This is the same one-time auto play as in refreshTrackList. Whichever runs first
                // with both a playlist and a bound service clears the flags, and playback only
                // starts when the service is stopped, or paused on another playlist.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (autoPlayTrack >= 0) {
                    int newTrackIndex = autoPlayTrack;

                    if (canAutoPlay) {
                        playTrackAt(newTrackIndex);
                    }

                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // Indicators are refreshed last, after the service's modes are known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only serviceBound is cleared; the audioService reference is left as it was.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Handles the cache binding. On connect it loads the shared cache file, then merges this
     * screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            cacheService.load("audio_cache.dat");
            cacheService.mergeAndDelete("Audio71311_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A lost cache connection also discards any pending cache action.
            pendingCacheAction = null;
        }
    };
}

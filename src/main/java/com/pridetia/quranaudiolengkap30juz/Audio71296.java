/*
 * Activity that lists an audio playlist and drives playback through a bound AudioService by
 * sending it play, pause, stop, next and previous intents. The playlist is built directly from
 * resource arrays, or obtained from Audio71296_PlaylistManager through LOAD, EXPAND and SAVE
 * intents whose results come back as local broadcasts. Receivers registered in onStart and removed
 * in onStop feed the service's state, position and now-playing text into the seek bar, time labels
 * and title. Shuffle and repeat modes are stored in shared preferences and applied to both the
 * local and the service copy of the playlist. Row context menus set ringtone, notification or
 * alarm sounds after permission checks, share items, show track metadata through background tasks
 * and managed dialogs, and manage cached downloads.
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

public class Audio71296 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override   // BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Builds the lowercase event name "audio_event" by lowercasing the prefix and joining it to
     * "event" with an underscore.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * Registered with the local broadcast manager in onStart only while null, then unregistered
     * and nulled in onStop, so at most one instance is live per start/stop cycle.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Receives the result broadcasts of SetRingtoneService; onStart subscribes it to the
     * RINGTONE_SET and ERROR actions.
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
     * Asks SetRingtoneService to install the playlist item at position as a system sound of the
     * given type (1 ringtone, 2 notification, 4 alarm, as getSoundTypeName maps them). Checks run
     * outermost first: external storage mounted, playlist present, index valid, then item kind.
     * Each failed check shows a long toast instead of starting the service. It is reached only
     * after storage permission is confirmed, from requestStoragePermissionFor or
     * onRequestPermissionsResult.
     */
    private void setItemAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                // An out-of-range position leaves item null, which falls through to the
                // could-not-get-selected-item toast instead of throwing.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    // Live stream items are refused with a toast whose text names the sound type
                    // through getSoundTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio71296.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && (type == 1)) {
                        Toast.makeText(Audio71296.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist's folder and the numeric type travel as extras so
                        // the service can locate the audio and know which system sound slot to
                        // set.
                        Intent intent = new Intent(Audio71296.this, SetRingtoneService.class);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio71296.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio71296.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio71296.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the numeric sound type to its localized label: 4 alarm, 2 notification, 1 ringtone. Any
     * other value throws IllegalArgumentException, so every caller must pass one of these three.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case 4: {
                return Audio71296.this.getString(R.string.alarm_sound);
            }
            case 2: {
                return Audio71296.this.getString(R.string.notification_sound);
            }
            case 1: {
                return Audio71296.this.getString(R.string.ringtone);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
    }

    /**
     * Builds the share text for an item inside the listening_to format. With a title, for example
     * title "Al-Fatihah", album "Juz 1", empty year and artist "Reciter", the text is "Al-Fatihah
     * (Juz 1, Reciter)", and remote items then get a space and their uri appended. Without a title
     * only the uri is used. A null item, or one with neither title nor uri, passes an empty string
     * into the format.
     */
    private String formatItemTitle(AudioItem item) {
        String result = "";

        //build a string of the form "Title (source, episode, artist)" that omits missing values,
        //including the parentheses
        String title = null;
        String source = null;
        String episode = null;
        String artist = null;
        String descriptor = null;

        if (item != null) {
            title = item.title;

            if (title != null && title.length() > 0) {
                descriptor = title;

                source = item.album;
                episode = item.year;
                artist = item.artist;

                boolean hasSource = source != null && source.length() > 0;
                boolean hasEpisode = episode != null && episode.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;

                // The parentheses are added only when at least one of album, year or artist is
                // non-empty, so a bare title never gets an empty "()".
                if (hasSource || hasEpisode || hasArtist) {
                    descriptor += " (";

                    // Parts are joined with commas in the fixed order album, year, artist,
                    // skipping absent ones; for example only year "2001" and artist "A" gives "
                    // (2001, A)".
                    if (hasSource) {
                        descriptor += source;
                        descriptor = hasEpisode ? descriptor + ", " + episode : descriptor;
                        descriptor = hasArtist ? descriptor + ", " + artist : descriptor;
                    } else {
                        if (hasEpisode) {
                            descriptor += episode;
                            descriptor = hasArtist ? descriptor + ", " + artist : descriptor;
                        } else if (hasArtist) {
                            descriptor += artist;
                        }
                    }

                    descriptor += ")";
                }

                // descriptor is non-empty here because the title was, so remote items always get a
                // separating space before the uri.
                if (item.isRemote()) {
                    if (descriptor.length() > 0) {
                        descriptor += " ";
                    }

                    descriptor += item.uri;
                }

                result = descriptor;
            } else {
                // Untitled items fall back to the uri alone, with no parentheses or metadata.
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    result += item.uri;
                }
            }
        }

        return Audio71296.this.getString(R.string.listening_to, result);
    }

    /**
     * One ParentChecker shared by every instance of this activity; isParentReachable asks it
     * whether a "material" parent can be reached from here.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    @Override
    //AndromoActivity
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    //AndromoActivity
    public String[] getParentClassNamesArray() {
        // Candidate parent class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static boolean defaultEnabled = true;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Sets up the control bar, the track list and any restored state, then obtains the playlist in
     * one of three ways: a manager load when the track resources are expandable, a direct build
     * from resource arrays otherwise, or, when the manager is already loading, waiting for its
     * broadcast. Binding the service and registering receivers are left to onStart.
     */
    @Override   // Activity
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers through
        // broadcastManager, and onStop, which unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio71296_activity_title);

        // The music controls layout is inflated into the stub; setInflatedId(NO_ID) lets the
        // inflated root keep the id declared in its own layout, which onToolbarSwatchReady later
        // looks up.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility repeatedly; the other controls only need their clicks routed to onClick.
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

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since setHasFixedSize is called on the lookup
        // result directly.
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        // -1 marks appNameResId as unresolved; it is resolved once and later passed to
        // AppInfo.getAppName for the share fallback text.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Set when a track-info lookup was in flight at save time; together with showingTrackInfo
        // it drops the accepted playlist age to 0 below.
        boolean showTrackInfo = false;

        // Restores the track-info dialog contents, its scroll offset, the title text and the
        // refresh flags under the same keys onSaveInstanceState writes; a key that differs between
        // the two methods silently loses that value.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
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

            // Re-applies the saved title text to the title view before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent launchForm = getIntent();
        if (launchForm != null) {
            // AutoPlayTrack is honoured only on a fresh launch; after recreation it is forced to
            // -1 so a rotation does not start the track again.
            autoPlayTrack = savedInstanceState == null ? launchForm.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = launchForm.getBooleanExtra("fromNotification", false);
        }

        // First-track auto-play is wanted only for a fresh launch that did not come from the
        // notification; the flag is consumed once by audioConnection or refreshPlaylistAdapter,
        // whichever finds both playlist and service ready.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable playlist goes through the load-or-expand cycle:
        // LOAD, then PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED which leads to EXPAND in
        // PlaylistManagerReceiver.
        if (!Audio71296_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio71296_track_types, R.array.Audio71296_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // A saved playlist is accepted if younger than 86400000 ms, which is 24 hours; a
                // visible or pending track-info dialog lowers this to 0 so no saved copy
                // qualifies.
                long loadAge = 86400000L;

                if (showingTrackInfo || showTrackInfo) {
                    loadAge = 0;
                }

                loadPlaylist(loadAge);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays,
                // with the same id, source and owner class name that expandPlaylist uses.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio71296/playlist_496147_504518_71296";
                playlistExpander = playlistExpander.fromResources(this,
                        R.array.Audio71296_track_files,
                        R.array.Audio71296_track_titles,
                        R.array.Audio71296_track_descriptions,
                        R.array.Audio71296_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes are resolved through getShuffleMode and getRepeatMode, which read
                // preferences first.
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();

                refreshPlaylistAdapter();
            }
        } else {
            // The manager is already working: only a fresh launch recomputes expandability, while
            // a recreated activity keeps the flags restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio71296_track_types, R.array.Audio71296_track_files);
                refreshNeeded = playlistExpandable;
            }

            // An expansion in progress shows the refresh spinner; if the options menu does not
            // exist yet this only sets progressPending for onCreateOptionsMenu to act on.
            if (Audio71296_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to derive the tint from the toolbar theme instead of taking it
        // from the caller.
        applyThemeColors(-1);
    }

    //
    //  Fields and connection for the cache service
    //

    private boolean cacheServiceBound;

    /**
     * Set only by cacheConnection when it connects; several cache actions fall back to
     * startService intents on AudioCacheService while this is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * On connect it loads the shared cache data and merges this screen's own cache file into it;
     * on disconnect it clears the bound flag and the load session.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            loadTask = null;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheServiceBound = true;

            // Order matters: the shared "audio_cache.dat" is loaded first, then
            // "Audio71296_cache.dat" is passed to mergeAndDelete so its entries join the already
            // loaded data.
            audioCacheService.load("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio71296_cache.dat");
        }
    };

    //
    //  Fields and connection for the audio service
    //

    private int pendingRequestCode = -1;
    /**
     * pendingRequestCode and pendingRequestArg remember which sound request (1, 2 or 3) and which
     * playlist position await permission; -1 in either means nothing is pending. They carry the
     * request across the system settings screen and the permission dialog, and each end of that
     * flow resets both.
     */
    private int pendingRequestArg = -1;

    /**
     * Bound AudioService instance, set in audioConnection and cleared in onDestroy; almost every
     * UI method checks it for null before use.
     */
    private AudioService audioService;

    /**
     * Resolves the repeat mode from the first available source: saved preference, then this
     * playlist, then the service, then OFF. Because loadRepeatModePref returns a value whenever
     * the preferences object exists (OFF when unset), the later branches apply only when
     * getSharedPreferences yields null.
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
     * Same resolution order as getRepeatMode: preference, this playlist, the service, then
     * SEQUENTIAL; with preferences available the stored or default value always wins.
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
     * On bind it refreshes the controls, reconciles the local and service playlists, then performs
     * any pending auto-play once.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // serviceBound is set only here and cleared on disconnect or in onStop; onStart binds
            // only while both serviceBound and serviceStarted are false.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // A paused service on this playlist makes the current-time label blink again after
            // reconnecting.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
            }

            //the service's copy of the playlist holds cached state like the download status
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service receives this activity's playlist with auto-start turned off,
                // so binding alone does not begin playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    // When the service already holds a matching playlist, the activity adopts the
                    // service's instance and points the adapter at it too.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Auto-play may interrupt only a stopped service, or a paused one holding a
                // different playlist. For example a service paused on this same playlist gives
                // false and is left alone.
                boolean mayAutoPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());

                // An explicit AutoPlayTrack from the launch intent takes priority over default
                // first-track auto-play; both flags are cleared whether or not a track started, so
                // each is tried once.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }

                    autoPlayPending = false;
                }
            }

            // Indicators are refreshed here because with the service connected the mode getters
            // may now read from it.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
    };

    /**
     * defaultTint colours the main controls and text; activeTint, derived from it in
     * applyThemeColors, colours the shuffle and repeat icons in their off state. Both start at the
     * same fixed colour until applyThemeColors runs.
     */
    private int activeTint = -536870913;
    private int defaultTint = -536870913;

    /**
     * A tint of -1 means use the primary colour of the toolbar theme; any other value is used
     * directly. With -1 and no toolbar theme attribute (resolved id 0), defaultTint keeps its
     * previous value.
     */
    private void applyThemeColors(int tint) {
        if (tint == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                defaultTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            defaultTint = tint;
        }

        activeTint = defaultTint;

        // When a toolbar theme exists, activeTint becomes the theme's inactive variant of
        // defaultTint; otherwise it equals defaultTint.
        int toolBarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolBarTheme != 0) {
            activeTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolBarTheme), defaultTint);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(defaultTint);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(defaultTint);
        }

        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(defaultTint);
        }
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. Without a
     * service, or when the service holds another playlist, everything resets to 0:00 and "no
     * track". Otherwise the seek bar range becomes the track duration and, while playing,
     * progressUpdater is scheduled one second ahead.
     */
    private void updatePlaybackUi() {
        // Looked up on every call because onStop nulls the seekBar field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();

                RecyclerView.Adapter adapter = trackList.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when the title view
                    // was cleared, the title is unset, or it still reads "no track", so an error
                    // message or restored title otherwise stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int sec = audioService.getCurrentPosition();

                    // -1 from getCurrentPosition or getDuration means unknown, shown as 0:00 with
                    // the seek bar at 0.
                    if (sec != -1) {
                        seekBar.setProgress(sec);
                        setCurrentTime(TimeFormatter.format(sec));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    sec = audioService.getDuration();

                    setTotalTime(sec != -1 ? TimeFormatter.format(sec) : "0:00");

                    if (audioService.isPlaying()) {
                        // Only one tick is posted here; progressUpdater reposts itself while the
                        // service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only drags by the user seek, and only while the service plays this playlist; the
                // time label follows the drag whenever the service exists. Programmatic
                // setProgress calls report fromUser as false and never seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                // The pause button shows only when the service is playing this playlist; see
                // updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * True only when service and playlist both exist and Playlist.matches accepts the service's
     * playlist; most control and broadcast handling is gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;

        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (playlist.matches(servicePlaylist)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Exactly one of play and pause is visible: pause while this playlist is playing, play
     * otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies AudioService broadcasts to the controls. Every broadcast is ignored unless the
     * service plays this screen's playlist, so playback of another playlist leaves this screen
     * untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // valueOf throws if the STATE extra is missing or not a PlaybackState name, so the
                // sender must always include a valid name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A full refresh restarts the progress ticker, and the time label stops
                    // blinking.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    }
                    // While a track loads, pause is shown early and the position is zeroed.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        resetTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    }
                    // Position and buttons reset; a real title is blanked while "no track" is left
                    // as it is.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        resetTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // The current-time label starts blinking until another state resets it.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Rows are rebound after each state change so they reflect the new playback state.
                RecyclerView.Adapter adapter = trackList.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");

                // Empty text becomes "no track". While stopped, incoming text is blanked if a real
                // title is showing, matching the Stopped handling above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");

                // A null error message leaves the title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles results from Audio71296_PlaylistManager: LOADED and EXPANDED adopt the manager's
     * last playlist, NOT_LOADED triggers an expansion, and ERROR with status ERROR_EXPANDING stops
     * the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean updateService = true;

            if ("com.pridetia.quranaudiolengkap30juz.Audio71296.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service's playlist is replaced below only when the service exists and either
                // holds no playlist or one matching this screen's, so a service playing another
                // playlist keeps it.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }

                // Modes are read before playlist is replaced, so the current user choices are
                // copied onto the loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio71296_PlaylistManager.getLastPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist carries the service's current track into the loaded
                    // playlist before the adapter is refreshed.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded copy is handed back to the manager through savePlaylist's SAVE
                    // request.
                    savePlaylist();

                    // updateService was decided before playlist was replaced; when true the
                    // service also gets startIndex reset to 0.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
                return;
            }

            if ("com.pridetia.quranaudiolengkap30juz.Audio71296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: it is rebuilt from the resource arrays through an
                // EXPAND request.
                expandPlaylist();
                return;
            }

            // Same adoption as LOADED but without a save call here, since the EXPAND request
            // already asks the manager to save after expanding; the spinner is then hidden.
            if ("com.pridetia.quranaudiolengkap30juz.Audio71296.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio71296_PlaylistManager.getLastPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden even when getLastPlaylist returned null.
                hideRefreshItem();
                return;
            }

            // Only the ERROR action reaches this block; SAVED broadcasts pass through with no
            // effect.
            if (!"com.pridetia.quranaudiolengkap30juz.Audio71296.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pridetia.quranaudiolengkap30juz.Audio71296.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING: {
                            hideRefreshItem();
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
     * This screen's playlist; it may be replaced by the service's matching instance in
     * audioConnection or by the manager's result, so no other code should keep an older reference.
     */
    private Playlist playlist;

    /**
     * The playlist is handed over through the manager's static setLastPlaylist slot before the
     * SAVE intent starts; the file name is the same one LOAD and EXPAND use.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71296.PlaylistManager.action.SAVE",
                null, this, Audio71296_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71296_playlist.json");
        Audio71296_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load Audio71296_playlist.json when it is younger than maxAge
     * milliseconds; PlaylistManagerReceiver handles the LOADED or NOT_LOADED reply.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71296.PlaylistManager.action.LOAD",
                null, this, Audio71296_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71296_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * A swatch colour other than -1 becomes the music controls' background; the tint then
     * recolours every control through applyThemeColors, where -1 means derive it from the theme.
     */
    @Override   // Activity
    protected void onToolbarSwatchReady(int swatchColor, int tint) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(tint);
    }

    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification and alarm;
     * requestStoragePermissionFor and onRequestPermissionsResult map them to sound types 1, 2 and
     * 4.
     */
    private static final int RINGTONE_REQUEST = 1;
    private static final int NOTIFICATION_REQUEST = 2;
    private static final int ALARM_REQUEST = 3;

    /**
     * Activity result code for the system write-settings screen, distinct from the permission
     * request codes above.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71296_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override   // Activity
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private int toolbarColor;

    /**
     * One Toast is reused by showToast, so a new message replaces the text of the existing toast.
     */
    private Toast toast = null;

    /**
     * serviceStarted marks a bind already requested but not yet connected; with serviceBound it
     * stops onStart from binding twice. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    /**
     * These flags decide which context-menu actions are offered in onCreateItemContextMenu and
     * honoured in onContextItemSelected; all start as true.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;

    private boolean shareActionShown = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
     * saved across recreation.
     */
    private boolean refreshNeeded;
    private MenuItem refreshMenuItem;

    /**
     * Flipped on every blink tick; the value applied to the label is the one before flipping.
     */
    private boolean timeVisible = false;

    /**
     * Created on the thread that builds the activity, the main thread, and used to move metadata
     * results and dialog changes onto it.
     */
    final private Handler handler = new Handler();

    private LocalBroadcastManager broadcastManager;

    /**
     * Receives a metadata result and clears the pending lookup, then on the handler's thread
     * replaces the progress dialog (3) with the info dialog (2), whose fields onPrepareDialog
     * reads from the trackInfo members. For streams with metadata the title gains the stream title
     * after a blank line, and the shoutcast section lists status, listeners, peak, maximum and
     * bitrate.
     */
    void showTrackInfo(final AudioItem itm, final TrackMetadata info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);

                    String itemTitle;
                    String itemShoutcast;

                    // Compared by reference against TrackMetadata.empty(), the value the fallback
                    // paths in onPrepareDialog pass in.
                    if (info != null && info != TrackMetadata.empty()) {
                        String line = System.getProperty("line.separator");

                        if (info.getStreamTitle().length() > 0) {
                            itemTitle = itm.title + line + line + info.getStreamTitle();
                        } else {
                            itemTitle = itm.title;
                        }

                        StringBuilder sb = new StringBuilder();

                        sb.append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(line);
                        sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(line);
                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(line);
                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(line);
                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));

                        itemShoutcast = sb.toString();
                    } else {
                        itemTitle = itm.title;
                        itemShoutcast = "";
                    }

                    trackInfoTitle = itemTitle;
                    trackInfoShoutcast = itemShoutcast;
                    // Only title, stream details and description are filled; artist, album and
                    // year are emptied so onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = itm.description;
                    // A freshly opened dialog starts at the top; stored offsets apply only when
                    // the dialog is restored after recreation.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    isNewHtml(itm.uri);
                }
            });
        }
    }

    /**
     * Updates the seek bar and current time once a second; it reposts itself only while the
     * service reports playing, so a pause ends the loop and updatePlaybackUi starts it again.
     */
    final private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int sec = audioService.getCurrentPosition();

                    if (sec != -1) {
                        seekBar.setProgress(sec);
                        setCurrentTime(TimeFormatter.format(sec));
                    } else {
                        seekBar.setProgress(sec);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * BlinkTimer runs this callback repeatedly while started; it alternates the current-time label
     * between visible and invisible to mark a paused track.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);

                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Stops blinking and forces the label visible; it does nothing until setCurrentTime has looked
     * up currentTimeView.
     */
    private void resetTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the view up once and caches it; a missing view turns the call into a no-op.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when the view is missing, because other code compares it with "no
     * track" and onSaveInstanceState persists it.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Action of the intent onStart uses to bind the audio service.
     */
    private static final String ACTION_START = "com.pridetia.quranaudiolengkap30juz.audio.action.START";

    /**
     * Player type extra; each intent built here passes 0.
     */
    private static final String EXTRA_PLAYER_TYPE = "com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = "com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX";

    private SeekBar seekBar;

    private TextView titleView;

    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Keys in the getPrefs file holding the enum names of the shuffle and repeat modes.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * True when the track resources need expansion by the manager; it decides whether onRestart
     * reloads and onStop saves.
     */
    private boolean playlistExpandable;

    private boolean autoPlayPending;
    /**
     * Set when a configuration change retains the instance and cleared again in onPause.
     */
    private boolean restoringFromConfig;

    /**
     * Binds AudioService once and registers the three local receivers, each only if not already
     * registered; onStop undoes all of this. The closing updatePlaybackUi shows the reset state
     * until the bind completes.
     */
    @Override   // Activity
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarted) {
            Intent serviceIntent = null;

            // Set before binding so a second onStart before the connection arrives does not bind
            // again.
            serviceStarted = true;

            // BIND_AUTO_CREATE creates the service if it is not already running.
            serviceIntent = new Intent(ACTION_START, null, this, AudioService.class);
            serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);

            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // TRACK_CHANGED is included in the filter, but AudioServiceReceiver has no branch for
            // it.
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");

            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71296.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71296.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71296.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71296.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Returning from the background re-syncs an expandable playlist with the manager's stored
     * status: EXPANDED re-expands, SAVED reloads a copy up to 24 hours old, and other statuses
     * leave things as they are.
     */
    @Override   // Activity
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio71296_PlaylistManager.getStoredStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override   // Activity
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Scroll position, playback state and current index are persisted on every pause so
     * restoreListPosition can scroll back later.
     */
    @Override   // Activity
    public void onPause() {
        super.onPause();

        saveListPosition();

        restoringFromConfig = false;
    }

    @Override   // Activity
    public void onResume() {
        super.onResume();
    }

    /**
     * Order: save the playlist unless a save is already running, cancel the cache refresh task,
     * unbind, unregister the receivers, then drop the view references.
     */
    @Override   // Activity
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio71296_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);

            cacheStateTask = null;
        }

        // Clearing both binding flags lets the next onStart bind again.
        if (serviceBound) {
            unbindService(audioConnection);

            serviceBound = false;
            serviceStarted = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);

            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);

            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);

            playlistReceiver = null;
        }

        // setTrackTitle and updatePlaybackUi look these views up again on next use.
        titleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * Cancels any running metadata task and drops the service reference before the base teardown.
     */
    @Override   // Activity
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;

        resetTimeBlink();

        super.onDestroy();
    }

    /**
     * Share is pinned to the action bar while shareActionShown is set. The refresh item is kept
     * only when refreshNeeded, and a spinner requested earlier through progressPending is shown
     * now that the item exists.
     */
    @Override   // AppCompatActivity
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionShown) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override   // AndromoActivity
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles toolbar items; ids not marked handled also go to the base class, which includes the
     * two shuffle entries after their mode change.
     */
    @Override   // AppCompatActivity
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;

        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }
            // Refresh keeps the scroll position, then re-expands the playlist from resources; the
            // spinner shows until PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING arrives.
            case R.id.refresh: {
                handled = true;

                saveListPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Repeat choices need a local playlist; without one they are left unhandled.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    handled = true;

                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    handled = true;

                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    handled = true;

                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            // The share text prefers the service's now-playing title plus the uri of its current
            // item when remote; next the playlist's current item through formatItemTitle; last
            // "listening to" with the app name.
            case R.id.share: {
                String statement = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        statement = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (statement.length() > 0) {
                            statement += " ";
                        }

                        statement += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    statement = formatItemTitle(playlist.getCurrentItem());
                }

                if (statement.length() == 0) {
                    statement = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                intent.putExtra(Intent.EXTRA_TEXT, statement);
                startActivity(intent);

                handled = true;
                break;
            }
            // The stop intent is sent whenever the service is bound, even with no track loaded.
            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }
        }

        boolean base = handled || super.onOptionsItemSelected(item);

        return base;
    }

    /**
     * Keys must match the ones onCreate reads. The dialog scroll offset is taken from the live
     * view and written only while the info dialog is showing; otherwise no offset is saved and
     * onCreate falls back to 0.
     */
    @Override   // AppCompatActivity
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Checks the submenu entries that match the current modes, which getShuffleMode and
     * getRepeatMode resolve from preferences first.
     */
    @Override   // AppCompatActivity
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu = null;
        MenuItem menuItem = null;

        menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                menuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }

                menuItem = subMenu.findItem(id);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the off colour activeTint; ONE_TRACK
     * shows the repeat-one icon and ALL_TRACKS the plain icon, both in defaultTint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    @Override   // AppCompatActivity
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * After the system write-settings screen returns, a granted permission continues to the
     * storage permission step with the saved request; a refusal clears the pending request.
     */
    @Override   // Activity
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                        requestStoragePermissionFor(pendingRequestCode, pendingRequestArg);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); earlier versions report true here without
     * asking.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Second step of setting a sound. With WRITE_EXTERNAL_STORAGE already granted it calls
     * setItemAsSound at once, mapping request 1 to type 1, 2 to 2 and 3 to 4, then clears the
     * pending pair. Otherwise it asks for the permission, first through a rationale dialog when
     * Android suggests one; the answer arrives in onRequestPermissionsResult under the same
     * request code.
     */
    private void requestStoragePermissionFor(int requestCode, int argument) {
        pendingRequestCode = requestCode;
        pendingRequestArg = argument;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int buttonId) {
                                switch (buttonId) {
                                    // pendingRequestCode equals requestCode here, since it was
                                    // stored at the top of this method.
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio71296.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            switch (requestCode) {
                case RINGTONE_REQUEST: {
                    setItemAsSound(argument, 1);
                    break;
                }
                case NOTIFICATION_REQUEST: {
                    setItemAsSound(argument, 2);
                    break;
                }
                case ALARM_REQUEST: {
                    setItemAsSound(argument, 4);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * First step when the app may not modify system settings: a dialog explains, then OK opens the
     * system screen for this package, whose result comes back to onActivityResult as
     * WRITE_SETTINGS_REQUEST.
     */
    private void requestWriteSettingsPermission(int requestCode, int argument) {
        pendingRequestCode = requestCode;
        pendingRequestArg = argument;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {
                        switch (buttonId) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    /**
     * The playlist position comes from pendingRequestArg because the callback does not carry it.
     * Every path ends by clearing the pending pair, so a later result cannot reuse a stale
     * position.
     */
    @Override   // ActivityCompat.OnRequestPermissionsResultCallback
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestArg, 1);
                }
                break;
            }
            case NOTIFICATION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestArg, 2);
                }
                break;
            }
            case ALARM_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestArg, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * The same click listener serves OK and Cancel; it tells them apart by the button id it
     * receives.
     */
    private void showConfirmDialog(String message,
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
     * Null or empty messages show nothing.
     */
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
     * Applies the shuffle mode to both playlist copies and stores it. The service's copy is
     * reshuffled only when its order differs from the freshly shuffled local copy, so a single
     * shared instance is not shuffled twice.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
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
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Stored as the enum name; loadShuffleModePref parses it back with valueOf.
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses defaultTint; SEQUENTIAL and any other mode show
     * the shuffle icon in the off colour activeTint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The service receives the mode through its setter, the local playlist has the field set
     * directly, and the preference stores the enum name.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored; a stored name that is not a ShuffleMode
     * constant makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();

            result = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, defaultValue));
        }

        return result;
    }

    /**
     * Defaults to OFF when nothing is stored; a stored name that is not a RepeatMode constant
     * makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();

            result = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, defaultValue));
        }

        return result;
    }

    /**
     * Mode preferences live in a named private file, separate from the activity's own
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", MODE_PRIVATE);
    }

    private static final String SAVE_STATE_KEY = "listIndex";

    /**
     * Loads the ad into contentAdLayout again after the base class's delayed-load step.
     */
    @Override   // AndromoActivity
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Each menu item's id is the row position and its group selects the action;
     * onContextItemSelected reads both back. The ringtone entry appears only on devices with phone
     * service.
     */
    @Override   // PlaylistAdapter.ContextMenuListener
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem info = playlist.getItem(position);

            if (info != null) {
                menu.setHeaderTitle(info.title);

                menu.add(AUDIO_INFO_GROUP, position, AUDIO_INFO_ORDER, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(AUDIO_RINGTONE_GROUP, position, AUDIO_RINGTONE_ORDER, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(AUDIO_NOTIFICATION_GROUP, position, AUDIO_NOTIFICATION_ORDER, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(AUDIO_ALARM_GROUP, position, AUDIO_ALARM_ORDER, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(AUDIO_SHARE_GROUP, position, AUDIO_SHARE_ORDER, R.string.audio_context_menu_share);
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        // True only when the external storage state is exactly MEDIA_MOUNTED; read-only mounts
        // count as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing telephony manager counts as having phone service; only an explicit PHONE_TYPE_NONE
     * denies it.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Non-null while registered with broadcastManager; onStart and onStop use the null check to
     * register and unregister exactly once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * True when a refresh spinner was requested before the menu item existed; onCreateOptionsMenu
     * shows the spinner then.
     */
    private boolean progressPending;

    int appNameResId = -1;

    /**
     * True while the info dialog (2) is up; its OK and cancel handlers clear it, and
     * onPrepareDialog and onSaveInstanceState read it.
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
     * Item whose metadata is being fetched for dialog 3; saved across recreation under
     * "GettingTrackInfo".
     */
    AudioItem pendingItem;

    TrackInfoTask pendingTask;

    /**
     * isNewHtml treats a stream uri equal to this value as not new, which skips the stream
     * metadata fetch.
     */
    volatile String lastBadHtml;

    private String statusText;

    /**
     * Routes the control bar. Play hands this playlist to the service and starts at the playlist's
     * current index. Previous and next go through the service only when it plays this playlist;
     * otherwise they just move the local current index and rebind the rows.
     */
    @Override   // View.OnClickListener
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The service takes this playlist on every press of play, replacing whatever
                    // it held.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(serviceIntent);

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
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = trackList.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = trackList.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Tapping toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                switch (getRepeatMode()) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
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
     * The item id is the playlist position set in onCreateItemContextMenu; -1 means no position
     * and goes to the base class. The group picks the action, and the three sound groups start the
     * two-step permission flow (write settings, then storage).
     */
    @Override   // Activity
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();

        // Shows the progress dialog 3; its onPrepareDialog starts the metadata lookup for
        // pendingItem.
        if (group == AUDIO_INFO_GROUP) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(id);
                if (audioItem != null) {
                    this.pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        Intent intent = null;
        boolean haveAnalyticsEvent = false;

        switch (group) {
            case AUDIO_RINGTONE_GROUP:
                if (this.ringtoneAllowed) {
                    // Group 1 becomes request 1 (ringtone); the notification and alarm groups
                    // below use requests 2 and 3.
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;
            case AUDIO_NOTIFICATION_GROUP:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;
            case AUDIO_ALARM_GROUP:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;
            case AUDIO_SHARE_GROUP:
                if (shareAllowed) {
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(id);
                        if (selectedItem != null) {
                            String statement = formatItemTitle(selectedItem);
                            if (statement.length() == 0) {
                                statement = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, statement);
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
            // Queues a download together with a PendingIntent that plays this track in the service
            // when fired; that intent also carries a second PendingIntent that reloads the saved
            // playlist. Live streams and items that are not downloadable are skipped.
            case AUDIO_PLAY_AFTER_COMPLETE_GROUP:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(id);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Distinct request codes keep the two PendingIntents apart, since
                        // PendingIntents for the same component with equal request codes are
                        // treated as the same one.
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String itemTitle = selectedItem.title;
                        Intent serviceIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra(EXTRA_TRACK_INDEX, id);
                        serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (currentPlaylist != null) {
                            serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX", Audio71296_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", itemTitle);
                        }
                        Intent loadIntent = Audio71296_PlaylistManager.createLoadIntent(this, "Audio71296_playlist.json");
                        serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, serviceIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service gets a direct call; otherwise the same request
                            // goes out as a DOWNLOAD intent on the application context.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(selectedItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(cacheIntent);
                            }
                            haveAnalyticsEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download without autoplay, through the bound cache service or a DOWNLOAD
            // intent.
            case AUDIO_COMPLETE_GROUP:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(id);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            this.audioCacheService.downloadSimple(selectedItem.uri);
                        }
                    }
                }
                break;
            // Cancelling a download requires the bound cache service; without it nothing happens.
            case AUDIO_SHORTCUT_COMPLETE_GROUP:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem selectedItem = this.playlist.getItem(id);
                    if (selectedItem != null) {
                        this.audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case AUDIO_SHORTCUT_GROUP:
            // Group 15 is handled exactly like AUDIO_SHORTCUT_GROUP.
            case 15:
                playTrack(id);
                haveAnalyticsEvent = true;
                break;
            // Pause and stop act only when the service plays this playlist and this row is its
            // current track; auto-start is switched off before the intent is sent.
            case AUDIO_PAUSE_GROUP:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case AUDIO_STOP_GROUP:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Resets playback progress for the row: for the service's current track it also seeks
            // to 0; in both branches the cache's stored progress for the uri becomes 0 when the
            // cache service is bound.
            case AUDIO_SHORTCUT_CANCEL_GROUP:
                if (this.audioService != null && this.playlist != null) {
                    boolean refresh = false;

                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUri(id), 0);
                        }
                        refresh = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress2(this.playlist.getUri(id), 0);
                        refresh = true;
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, through the bound cache service or a DELETE intent.
            case AUDIO_SHORTCUT_DELETE_GROUP:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(id);
                    if (selectedItem != null) {
                        if (this.audioCacheService == null) {
                            intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        } else {
                            this.audioCacheService.delete(selectedItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        if (haveAnalyticsEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Negative positions, where the adapter has no position, are ignored.
     */
    @Override   // PlaylistAdapter.ItemClickListener
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Sets the local current index, hands the playlist to the service and sends a play intent for
     * position. Nothing is sent if the adapter has no item there or the service is not yet bound.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter recyclerAdapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem track = recyclerAdapter != null ? (AudioItem) recyclerAdapter.getItem(position) : null;

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio71296.this, audioService.getClass());
            serviceIntent.putExtra(EXTRA_TRACK_INDEX, position);
            startService(serviceIntent);

            // Clearing titleView makes updatePlaybackUi look it up again and replace the title
            // with the new track's now-playing text.
            titleView = null;

            // If the bind flag is off, the play intent is reused to bind again; otherwise the
            // controls refresh immediately.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Dialog 2 shows track details in trackInfoView, filled by onPrepareDialog, and closing it
     * either way clears showingTrackInfo. Dialog 3 is an indeterminate spinner whose cancel also
     * cancels the metadata task.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;

        switch (dialogId) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Audio71296.this.showingTrackInfo = false;
                    }
                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio71296.this.showingTrackInfo = false;
                    }
                })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(dialogId);
                break;
            }
        }

        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown, including when it is shown again after recreation.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case 2: {
                // Each section (artist, album, year, shoutcast, description) shows its heading,
                // rule and text only when its field is non-empty; otherwise all three are hidden.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = null;

                    text = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text.setText(trackInfoTitle);
                        } else {
                            text.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);

                    text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);

                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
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

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);

                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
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

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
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

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);

                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll restore is posted so it runs after layout, when the
                            // content height is known.
                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scroll != null) {
                                scroll.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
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
                break;
            }
            // Starts the metadata lookup for pendingItem. Streams use StreamInfoTask unless their
            // uri equals lastBadHtml, in which case empty metadata is shown at once; assets open a
            // file descriptor under the playlist folder; other items use FileMetadataTask with the
            // uri.
            case 3: {
                final AudioItem item = pendingItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;

                            StreamInfoTask.TrackListener infoCall = new Audio71296MetadataListener(this, item);

                            StreamInfoTask infoTask = new StreamInfoTask(infoCall);

                            pendingTask = infoTask;
                            infoTask.execute(new String[] { item.uri });
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = item;

                        TrackInfoCallback infoCall = new Audio71296TrackInfoLoadedCallback(this, item);

                        if (item.isAsset()) {
                            AssetMetadataTask infoTask = new AssetMetadataTask(infoCall);

                            pendingTask = infoTask;

                            try {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;

                                // For example folder "audio" and uri "001.mp3" give
                                // "audio/001.mp3"; a null or empty folder uses the uri as it is.
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }

                                infoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            } catch (IOException e) {
                                e.printStackTrace();

                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            showTrackInfo(item, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            FileMetadataTask infoTask = new FileMetadataTask(infoCall);
                            pendingTask = infoTask;
                            infoTask.execute(new String[] { item.uri });
                        }
                    }
                } else {
                    // No item to look up: the pending state is cleared and dialog 3 removed on a
                    // later pass of the main loop.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                pendingTask = null;
                                pendingItem = null;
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
     * True for a non-null value differing from lastBadHtml; null never counts as new.
     */
    private boolean isNewHtml(String html) {
        boolean result = false;

        if (html != null) {
            result = !html.equals(lastBadHtml);
        }

        return result;
    }

    /**
     * Resolves a cache file name to its path through the cache service and checks the file exists;
     * false when there is no service or the name is empty.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    //bring the service's playlist in line with a newly loaded one, keeping the current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds a different but matching playlist, the current index is carried
        // over: the service's own index if its item is still the service's current item, otherwise
        // the new playlist's position of that item, found by identity and then by uri. For example
        // service item X at index 4 and X at index 6 in the new list gives index 6. A service
        // playlist that does not match makes the method return without replacing it.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes over the service's playback state, which saveListPosition
                // later persists.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Places a fresh playlist shell with the current modes in the manager's static slot, then
     * sends the four resource array ids, the file name and a save-after-expanding flag. The
     * spinner appears right away and is hidden by the EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71296.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio71296_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

        playlistExpander.id = "Audio71296/playlist_496147_504518_71296";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio71296_PlaylistManager.setLastPlaylist(playlistExpander.build());

        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71296_track_files);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71296_track_titles);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71296_track_descriptions);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71296_track_types);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71296_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Expanding the refresh item's action view shows the spinner; without the item the request is
     * parked in progressPending for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }

    /**
     * Creates the adapter on first use, otherwise swaps its playlist; then restores the scroll
     * position and runs any pending auto-play. The rule matches audioConnection: only a stopped
     * service, or a paused one on a different playlist, is interrupted, and the flags are cleared
     * either way.
     */
    private void refreshPlaylistAdapter() {
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio71296));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();

                boolean mustPlay = !playlist.matches(servicePlaylist);

                boolean wasPlaying = audioService.isStopped()
                        || audioService.isPaused() && mustPlay;

                if (wasPlaying) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;

                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();

                boolean mustPlay = !playlist.matches(servicePlaylist);

                boolean wasPlaying = audioService.isStopped()
                        || audioService.isPaused() && mustPlay;

                if (wasPlaying) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) plus the playlist's
     * playback state name and current index in the activity's private preferences.
     */
    private void saveListPosition() {
        if (trackLayoutManager != null) {
            int listIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(SAVE_STATE_KEY, listIndex);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int defaultValue = 0;

            int listIndex = prefs.getInt(SAVE_STATE_KEY, defaultValue);

            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private View trackInfoView;

    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Marks that the instance is being retained for a configuration change; onPause clears the
     * mark.
     */
    @Override   // AppCompatActivity
    public Object onRetainCustomNonConfigurationInstance() {
        restoringFromConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Context-menu group ids, one per action in onContextItemSelected; they must stay distinct, as
     * duplicate values would not compile in that switch.
     */
    private static final int AUDIO_COMPLETE_GROUP = 12;
    private static final int AUDIO_INFO_GROUP = 6;
    private static final int AUDIO_NOTIFICATION_GROUP = 2;
    private static final int AUDIO_ALARM_GROUP = 3;
    private static final int AUDIO_PAUSE_GROUP = 16;
    private static final int AUDIO_RINGTONE_GROUP = 1;
    private static final int AUDIO_SHARE_GROUP = 4;
    private static final int AUDIO_PLAY_AFTER_COMPLETE_GROUP = 11;
    private static final int AUDIO_STOP_GROUP = 17;
    private static final int AUDIO_SHORTCUT_CANCEL_GROUP = 18;
    private static final int AUDIO_SHORTCUT_COMPLETE_GROUP = 13;
    private static final int AUDIO_SHORTCUT_DELETE_GROUP = 19;
    private static final int AUDIO_SHORTCUT_GROUP = 14;

    /**
     * All orders are 0, so menu entries appear in the order they are added.
     */
    private static final int AUDIO_INFO_ORDER = 0;
    private static final int AUDIO_NOTIFICATION_ORDER = 0;
    private static final int AUDIO_ALARM_ORDER = 0;
    private static final int AUDIO_RINGTONE_ORDER = 0;
    private static final int AUDIO_SHARE_ORDER = 0;

    /**
     * Track index requested by the launch intent; -1 means none is pending.
     */
    private int autoPlayTrack = -1;

    private int lastRotation = -1;

    private CacheSession loadTask;

    private CacheRefreshTask cacheStateTask;

    @Override   // Activity
    protected void onUserLeaveHint() {
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * with the service's playback state; onPostExecute rebinds the list when anything changed. The
     * activity field must be set before execute, as doInBackground dereferences it directly.
     */
    final class CacheRefreshTask extends AsyncTask {

        Audio71296 activity;

        @Override
        protected Object doInBackground(Object ... params) {
            boolean result = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // pauseCanceled holds the cache-enabled setting and completeCanceled the
                // auto-download setting.
                boolean pauseCanceled = CacheSettings.isCacheEnabled();
                boolean completeCanceled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlayingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

                    // When another playlist is playing, AudioItem.empty() is used as the current
                    // item, so isSameAs matches no row.
                    AudioItem currentItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            boolean isSelectedItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A downloaded flag survives only while caching is on and the file
                                // exists, otherwise it is cleared. A DOWNLOADED state without the
                                // flag is either promoted to downloaded (caching on, file present)
                                // or reset to NONE.
                                if (cacheItem.downloaded) {
                                    if (!pauseCanceled || !activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (pauseCanceled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items start downloading when auto-download is on; PLAYING
                                // or STREAMING states on rows other than the service's current
                                // track become STOPPED.
                                if (completeCanceled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadSimple(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingCurrentPlaylist || !isSelectedItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current track's state then follows the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused.
                            if (isPlayingCurrentPlaylist && isSelectedItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the downloaded-flag reconciliation runs.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    if (!pauseCanceled || !activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (pauseCanceled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return result;
        }

        @Override   // AsyncTask
        protected void onCancelled() {
        }

        /**
         * result is the Boolean from doInBackground; the adapter is notified only when something
         * changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean resultBool = (Boolean)result;

            if (!isCancelled() && resultBool && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

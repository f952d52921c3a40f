/*
 * Shows a fixed list of audio tracks in a RecyclerView and drives playback, downloads and ringtone
 * setting for them through separate services. On create, the playlist is either built straight
 * from resource arrays or requested from the playlist manager service, which answers with local
 * broadcasts that PlaylistManagerReceiver turns into the `playlist` field and pushes to the bound
 * AudioService. Playback commands go to AudioService as start intents, and AudioServiceReceiver
 * mirrors the service's state into the seek bar, title and play/pause buttons, but only while the
 * service holds a playlist that matches this one. onStart binds the service and registers the
 * receivers, and onStop saves the playlist, unbinds and unregisters, so every handler must cope
 * with `audioService` and `playlist` being null. Autoplay is done once, by whichever of
 * onServiceConnected and refreshPlaylistAdapter first sees both a playlist and a service.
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

public class Audio71298 extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
    private static boolean sEnabled = true;
    /**
     * One checker shared by all instances; isParentReachable asks it whether the parent screen can
     * be reached, passing the fixed "material" argument.
     */
    private static AndromoActivity.ParentChecker sharedDialogHelper = new AndromoActivity.ParentChecker();

    /* Background color of the music controls, taken from the toolbar swatch */
    private int toolbarColor;

    /* Text shown under the player buttons */
    private String statusText;

    /**
     * Taken from the binder in onServiceConnected and dropped in onDestroy; binding is
     * asynchronous, so clicks, menus and broadcasts can arrive while it is still null and each use
     * checks for that.
     */
    private AudioService audioService;

    /* Receives state events broadcast by the audio service */
    private AudioServiceReceiver stateReceiver;

    /**
     * Set by cacheServiceConnection; while audioCacheService is null, the context menu actions
     * fall back to sending DOWNLOAD or DELETE intents to AudioCacheService instead of calling it
     * directly.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /* Receives ringtone set events broadcast by SetRingtoneService */
    private SetRingtoneReceiver ringtoneReceiver;

    /* Receives playlist manager events */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Obtained in onCreate so it already exists when onStart registers the three receivers and
     * onStop unregisters them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /* Task that synchronizes the audio cache with the track list */
    private CacheSyncTask cacheSyncTask;

    /* Content view of the track info dialog */
    private View trackInfoView;

    /* Values shown in the track info dialog */
    int trackInfoScrollY;
    /**
     * These strings are filled by applyTrackMetadata, read by onPrepareDialog for dialog 2, and
     * written to and restored from the saved instance state so the info dialog can be rebuilt
     * after a rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /* Track whose metadata is being fetched in a background task */
    AudioItem pendingTrackItem;
    /**
     * Set in onPrepareDialog when a metadata fetch starts; cleared by showTrackInfo on completion,
     * and cancelled by the progress dialog's cancel listener or by onDestroy.
     */
    TrackInfoTask currentTask;

    /**
     * Compared by isNewHtml against a live stream URI: when equal, no stream query is started and
     * the info dialog opens with empty metadata. Saved and restored under the key "LastBad7Html".
     */
    volatile String lastHtml;

    /* Flag for if current set of tracks may be expanded by the playlist manager */
    private boolean playlistExpandable;

    /* Flag set if the first track of the playlist should be played once the service is ready */
    private boolean autoPlayOnStart;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;

    /**
     * Created in onCreate; several methods call getAdapter on it without a null check, so they
     * rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /* Reference to refresh menu icon on action bar */
    private MenuItem refreshMenuItem;

    /* Flag set if progress indicator should be animated when refresh button appears on action bar */
    private boolean startProgressWhenReady;

    /* Flag set if the refresh action is shown on the action bar */
    private boolean needRefreshAction;

    /**
     * True while dialog 2 is showing; cleared by its OK button and its cancel listener. When
     * restored as true, onCreate loads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * The activity's own playlist; replaced by the manager's playlist on PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED, and replaced by the service's instance in onServiceConnected when the two
     * match.
     */
    private Playlist playlist;

    private CacheSession currentLoader;

    /* Seek bar, timestamps and track title for current track */
    private SeekBar seekBar;

    /**
     * The text views and seek bar are looked up lazily; onStop and playTrack null some of them, so
     * the next use looks them up again in the current layout.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not resolved yet; onCreate resolves it, and share actions use it to name the app
     * when no track text is available.
     */
    int appNameResId = -1;

    /* Permission request handling */
    private int pendingPermissionRequest = -1;
    /**
     * pendingPermissionRequest holds the sound choice 1, 2 or 3, which doubles as the permission
     * request code, while pendingPermissionType holds the playlist row. -1 in both means nothing
     * is pending, and every path that finishes or declines the request resets both.
     */
    private int pendingPermissionType = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /* Use a single Toast message object for all messages. */
    private Toast toast = null;

    /* Colors of the player controls */
    private int themeColor = 0xdfffffff;
    /**
     * applyThemeColors replaces both defaults; themeColor tints the active controls, and
     * accentColor, a dimmer variant derived from the toolbar theme, tints the shuffle and repeat
     * indicators when those modes are off.
     */
    private int accentColor = 0xdfffffff;

    /**
     * serviceStarted is set as soon as a bind is requested, so onStart does not issue a second
     * bind before the first connection arrives; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    /* Enable or disable context menu options. */
    private boolean ringtoneEnabled = true;
    /**
     * All options are enabled here; the ringtone entry is also hidden when canSetRingtone reports
     * no phone radio.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /* Support blinking time display when paused */
    private boolean timeVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it by showTrackInfo and
     * onPrepareDialog change dialogs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * displayRotation is recorded in onCreate. autoPlayTrack is the row named by the launching
     * intent's "AutoPlayTrack" extra, -1 for none, and is consumed once by onServiceConnected or
     * refreshPlaylistAdapter.
     */
    private int displayRotation = -1;
    private int autoPlayTrack = -1;

    /**
     * Establish a connection to the audio service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
        {
        // Runs when bindService from onStart or playTrack completes: it stores the service,
        // refreshes the controls, reconciles the two playlists, performs any pending autoplay and
        // redraws the mode indicators.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
            {
            // The binder is assumed to be a ServiceBinder whose serviceRef holds the running
            // AudioService.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            // Refreshes the controls using whatever playlist the service still holds, before any
            // reconciliation below.
            updateSeekBar();

            // Start blinking the time display if paused.
            if (audioService != null && isPlayingCurrentPlaylist())
                {
                // A paused service on this playlist means the elapsed time should blink, as it
                // does after a Paused broadcast.
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                    if (progressBlinker != null)
                        {
                        progressBlinker.start();
            }}}

            if (playlist != null && audioService != null)
                {
                // If the service holds a non-empty playlist that matches ours, its instance is
                // adopted so the list shows the service's current track and state; a non-empty but
                // different playlist is left alone, and a missing or empty one is replaced by
                // ours.
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0)
                    {
                    if (playlist.matches(svcPlaylist))
                        {
                        playlist = svcPlaylist;
                        // Each hand-over of a playlist to the service in this class also resets
                        // startIndex to 0, and most also turn auto start off.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // Manually refresh the list.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            {
                            adapter.setPlaylist(svcPlaylist);
                    }}}
                else
                    {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    }

                // An explicit autoplay row wins over autoplay of the first track. Both are
                // cleared, so reconnecting after onStop does not start playback again.
                // As in refreshPlaylistAdapter, autoplay starts only when the service is stopped,
                // or paused on a different playlist.
                boolean canAutoPlay = audioService.isStopped()
                    || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // Example: if the service is paused on another playlist, canAutoPlay is true and
                // the requested row starts; if it is paused on this playlist, nothing starts, but
                // both autoplay requests are still consumed.
                if (autoPlayTrack >= 0)
                    {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    }
                else if (autoPlayOnStart)
                    {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayOnStart = false;
            }}

            // getShuffleMode and getRepeatMode may fall back to the now-connected service, so the
            // indicators are redrawn last.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            }

        @Override
        public final void onServiceDisconnected(ComponentName name)
            {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
            }
        };

    /**
     * Establish a connection to the audio cache service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
        {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
            {
            // Loads the shared cache index first, then folds this screen's older cache file into
            // it and deletes that file.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.load("audio_cache.dat");

            // Merge cache entries into the new cache and delete the old cache.
            audioCacheService.mergeAndDelete("Audio71298_cache.dat");
            }

        @Override
        public final void onServiceDisconnected(ComponentName name)
            {
            // currentLoader is dropped because it belongs to the service connection that just went
            // away.
            cacheBound = false;
            currentLoader = null;
            }
        };

    /**
     * Each tick applies the current timeVisible value and then flips it, so successive ticks
     * alternate hidden and shown; resetBlink stops it and leaves the text visible.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
        {
            @Override
            public final void run()
                {
                if (currentTimeView != null)
                    {
                    currentTimeView.setVisibility(timeVisible? View.VISIBLE : View.INVISIBLE);
                    timeVisible = !timeVisible;
                }}});

    /**
     * Polls the service once a second and re-posts itself only while isPlaying is true, so a pause
     * or stop ends the loop; updateSeekBar starts it again. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
        {
            @Override
            public final void run()
                {
                if (audioService == null) return;
                if (seekBar != null)
                    {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1)
                        {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else
                        {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }}};

    /**
     * Builds the share text for a track. With a title, the non-empty album, artist and year are
     * joined by ", " in parentheses after it, e.g. title "T", album empty, artist "R", year "Y"
     * gives "T (R, Y)"; remote tracks then get their URI appended after a space. Without a title
     * the URI alone is used. The result is always passed through the listening_to format, even
     * when empty.
     */
    private String getShareText(AudioItem track)
        {
        String share_text = "";
        if (track != null)
            {
            String title = track.title;
            if (title != null && title.length() > 0)
                {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean have_album = album != null && album.length() > 0;
                boolean have_artist = artist != null && artist.length() > 0;
                boolean have_year = year != null && year.length() > 0;
                // With none of the three values, the title is used bare, without empty
                // parentheses.
                if (have_album || have_artist || have_year)
                    {
                    String other_info = "";
                    if (have_album)
                        {
                        other_info = album;
                        if (have_artist)
                            {
                            other_info += ", ";
                            other_info += artist;
                        }
                        if (have_year)
                            {
                            other_info += ", ";
                            other_info += year;
                        }}
                    else
                        {
                        if (have_artist)
                            {
                            other_info += artist;
                            if (have_year)
                                {
                                other_info += ", ";
                                other_info += year;
                            }}
                        else if (have_year)
                            other_info += year;
                        }

                    String current_info = title;
                    current_info += " (";
                    current_info += other_info;
                    current_info += ")";
                    title = current_info;
                }

                share_text = title;

                // Only remote items get their URI appended, since a local URI names a bundled
                // file.
                if (track.isRemote())
                    {
                    String shoutcast_url = track.uri;
                    if (share_text.length() > 0)
                        share_text = share_text + " " + shoutcast_url;
                    else
                        share_text = shoutcast_url;
                }}
            else
                {
                String desc = track.uri;
                if (desc != null && desc.length() > 0) share_text = track.uri;
            }}

        share_text = getString(R.string.listening_to, share_text);

        return share_text;
    }

    /**
     * Asks for storage write access before setting a sound. When it is already granted, the choice
     * is mapped at once to a RingtoneManager type and the pending values are cleared. Otherwise
     * the request code is the sound choice itself, so onRequestPermissionsResult can map it back,
     * and the row stays in pendingPermissionType until that result arrives.
     */
    private void requestSetSound(int ringtoneType, int index)
        {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionType = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
            //Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                    {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                    {
                    // The positive button makes the actual system request, using the code still
                    // held in pendingPermissionRequest; any other button drops the pending
                    // request.
                    switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions
                                (
                                Audio71298.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingPermissionRequest
                                );
                            break;
                        default:
                            pendingPermissionRequest = -1;
                            pendingPermissionType = -1;
                }}};

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                    {
                @Override
                public final void onCancel(DialogInterface dialog)
                    {
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                }};

                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, onClickListener, onCancelListener);
                return;
                }

            // No rationale is needed, so the system request is made directly; the pending values
            // are kept for onRequestPermissionsResult.
            ActivityCompat.requestPermissions
                (this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            return;
            }

        // 1, 2 and 3 are the sound choices used by the context menu groups and map to the
        // ringtone, notification and alarm types.
        switch (ringtoneType)
            {
            case 1:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
        }

    /**
     * Asks the playlist manager service to read the saved JSON playlist. max_age_millis is
     * 86400000 (24 hours) or 0 from onCreate, and 86400000 from onRestart. The answer arrives as
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver expand the
     * playlist instead.
     */
    private void startPlaylistLoad(long max_age_millis)
        {
        // Start the service to asynchronously load the playlist from local storage.
        Intent intent = new Intent
            (
            "com.pridetia.quranaudiolengkap30juz.Audio71298.PlaylistManager.action.LOAD",
            null, this, Audio71298_PlaylistManager.class
            );
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71298_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age_millis);
        startService(intent);
        }

    /**
     * Fills the track info strings for dialog 2. Metadata counts as present only when it is
     * non-null and not the shared TrackMetadata.empty() instance. A non-empty stream title is
     * added under the item title after a blank line, e.g. "Item" and "Live" give "Item", an empty
     * line, then "Live". Artist, album and year are set to empty strings, so onPrepareDialog hides
     * those rows.
     */
    private void applyTrackMetadata(AudioItem currentItem, TrackMetadata trackMetadata)
        {
        boolean have_metadata = trackMetadata != null && trackMetadata != TrackMetadata.empty();

        String description = null;
        String shoutcast_info = "";
        String newline = System.getProperty("line.separator");
        if (have_metadata)
            {
            // Show the stream description and shoutcast information if available.
            String title = trackMetadata.getStreamTitle().length() > 0? currentItem.title + newline + newline + trackMetadata.getStreamTitle() : currentItem.title;

            // Five lines of stream server status: online or offline, chosen by online being
            // non-zero, then current/unique listeners, peak listeners, the listener limit and the
            // bitrate, joined by the platform line separator.
            shoutcast_info = (trackMetadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline
                + getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + newline
                + getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + newline
                + getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + newline
                + getString(R.string.metadata_bitrate, trackMetadata.bitrate);

            description = title;
            }
        else
            {
            description = currentItem.title;
            }

        String artist = "";
        String album = "";
        String year = "";

        trackInfoTitle = description;

        trackInfoArtist = artist;
        trackInfoAlbum = album;
        trackInfoYear = year;
        trackInfoShoutcast = shoutcast_info;
        trackInfoDescription = currentItem.description;
        }

    /**
     * Show metadata for a selected stream or file.
     */
    void showTrackInfo(final AudioItem currentItem, final TrackMetadata trackMetadata)
        {
        // The task and pending item are cleared at once, so a later progress dialog cancel or
        // onDestroy does not cancel a task that has already finished.
        currentTask = null;
        pendingTrackItem = null;
        if (handler != null)
            {
            handler.post(new Runnable()
                {
                @Override public final void run()
                    {
                    // The progress dialog is removed rather than dismissed, so the next request
                    // builds a fresh one; dialog 2 is then filled by onPrepareDialog from the
                    // fields set just before.
                    removeDialog(3);
                    applyTrackMetadata(currentItem, trackMetadata);
                    // Scroll starts at the top for new info; only a rotation restore supplies a
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(currentItem.uri);
                }});
            }
        }

    /**
     * SEQUENTIAL shows the shuffle icon in accentColor and SHUFFLE tints it with themeColor; any
     * other value gets the accent tint and returns before the shared tint line.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
        {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            {
            int color;
            switch (shuffleMode)
                {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = themeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }}

    /**
     * Applies a shuffle mode to the local playlist, and to the service's playlist if one is bound,
     * then updates the indicator, persists the choice and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
        {
        if (playlist != null)
            {
            playlist.shuffleMode = shuffleMode;
            // Re-shuffle.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                {
                // Entering SHUFFLE reshuffles the local playlist each time, even if it was already
                // shuffled.
                playlist.shuffle();
            }}

        Playlist svcPlaylist = null;
        if (audioService != null)
            svcPlaylist = audioService.getPlaylist();
        if (svcPlaylist != null)
            {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                {
                // The service copy is reshuffled only when there is no local playlist or
                // hasSameOrder reports that its order differs from the local one.
                if (playlist != null? !svcPlaylist.hasSameOrder(playlist) : true)
                    {
                    svcPlaylist.shuffle();
                }}}

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
                {
                // Stored under PLAYLIST_MODE in the shared settings file, where loadShuffleMode
                // reads it back on the next getShuffleMode call; commit writes synchronously.
                editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }}

        // Menu selections pass null, so only the indicator button shows a toast.
        if (message != null && message.length() > 0) showToast(message);
        }

    /**
     * OFF shows the plain repeat icon in accentColor, ONE_TRACK the repeat-one icon and ALL_TRACKS
     * the plain icon, both tinted with themeColor; an unknown value gets the accent tint and
     * returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
        {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            {
            int color;
            switch (repeatMode)
                {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = themeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int tintColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(tintColor);
                    color = themeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }}

    /**
     * The service is updated first, so the mode reaches playback even when no local playlist
     * exists yet; the local copy, the indicator and the stored preference follow.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
        {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
                {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }}

        if (message != null && message.length() > 0) showToast(message);
        }

    /**
     * Explain to the user why a permission is requested.
     */
    private void showPermissionDialog
        (
        final String message,
        final DialogInterface.OnClickListener onClickListener,
        final DialogInterface.OnCancelListener onCancelListener
        )
        {
        // Both buttons share one listener, which tells them apart by its which argument; back or
        // an outside touch reaches the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
        }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when the caller asks for it and
     * the service is on this playlist, so playback of another playlist shows Play here.
     */
    private void updatePlayPauseButtons(boolean showPause)
        {
        showPause = showPause && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
            }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }}

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it checks
     * the service's path for the name on disk.
     */
    private boolean cachedFileExists(String fileName)
        {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getFilePath(fileName)).exists();
        }

    /**
     * A null URI never counts as new, so no stream query is started for it.
     */
    private boolean isNewHtml(String html)
        {
        return html != null && !html.equals(lastHtml);
        }

    /**
     * Opens the system screen for modifying system settings for this package, with request code
     * 50; onActivityResult checks the permission again and continues with requestSetSound, which
     * may then ask for storage access.
     */
    private void requestSetSoundWriteSettings(int ringtoneType, int index)
        {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionType = index;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
            {
            @Override
            public final void onClick(DialogInterface dialog, int which)
                {
                switch (which)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
            }}};

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
            {
            @Override
            public final void onCancel(DialogInterface dialog)
                {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }};

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, onClickListener, onCancelListener);
        }

    /**
     * Hands localPlaylist to the service while keeping the service's position. When the service
     * holds a playlist that differs but matches, the current track is copied from it: the service
     * playlist's current index if it points at the item being played, else that item's position in
     * localPlaylist, found by item and then by URI. A playlist that does not match is never
     * replaced; a missing one is simply replaced.
     */
    private void syncPlaylistWithService(Playlist localPlaylist)
        {
        if (audioService == null || localPlaylist == null)
            return;

        Playlist svcPlaylist = audioService.getPlaylist();
        if (svcPlaylist != null)
            {
            // Playlist.prepare is called before the comparisons below.
            Playlist.prepare();
            if (!svcPlaylist.isEqualTo(playlist))
                {
                // Don't overwrite one playlist with another.
                if (!svcPlaylist.matches(localPlaylist))
                    {
                    return;
                }

                // Take the current track from the service.
                int trackIndex = svcPlaylist.getCurrentIndex();
                // Example: the service playlist reports index 3 but the service plays another
                // item; that item is looked up in localPlaylist, and if found nowhere the index
                // stays -1 and isValidIndex rejects it.
                if (trackIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                        {
                        trackIndex = localPlaylist.indexOf(currentItem);
                        if (trackIndex == -1)
                            {
                            trackIndex = localPlaylist.indexOfUri(currentItem.uri);
                            }}
                    else
                        {
                        trackIndex = -1;
                    }}

                // Set the local playlist's track.
                if (localPlaylist.isValidIndex(trackIndex))
                    localPlaylist.setCurrentIndex(trackIndex);
                }

            // The playback state is copied whenever the service has a playlist, even when the two
            // were already equal.
            localPlaylist.playbackState = audioService.getState();
            }

        audioService.setPlaylist(localPlaylist);
        audioService.startIndex = 0;
        }

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing behind it; empty messages are ignored.
     */
    private void showToast(String message)
        {
        if (message != null && message.length() > 0)
            {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
                {
                toast.setText(message);
                toast.show();
        }}}

    /**
     * primaryColor -1 means derive it from the toolbar theme; if that theme cannot be resolved,
     * themeColor keeps its previous value. accentColor starts as themeColor and is replaced by the
     * theme's inactive color when the theme resolves. The colors are then applied to each control
     * that is present.
     */
    private void applyThemeColors(int primaryColor)
        {
        if (primaryColor == -1)
            {
            int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0)
                {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, styleId));
                themeColor = primaryColor;
            }}
        else
            {
            themeColor = primaryColor;
            }

        accentColor = themeColor;
        int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0)
            {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, styleId), themeColor);
            }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
            }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
            }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            {
            trackTitle.setTextColor(themeColor);
            }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
            {
            currentTime.setTextColor(themeColor);
            }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
            {
            prev.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
            }

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
            {
            next.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
            }

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            {
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            {
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
            {
            totalTime.setTextColor(themeColor);
        }}

    /* Ringtone types: 1 = ringtone, 2 = notification sound, 4 = alarm sound. */
    private void setAsSound(int selectedRow, int ringtoneType)
        {
        if (!isExternalStorageMounted())
            {
            Toast.makeText
                (
                this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG
                ).show();
            return;
            }

        if (playlist == null)
            {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
            }

        AudioItem selectedItem = playlist.isValidIndex(selectedRow)? playlist.getItem(selectedRow) : null;
        if (selectedItem == null)
            {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
            }

        // Live streams can't be set as a sound.
        boolean isLiveStream = selectedItem.type.isLiveStream();
        if (isLiveStream)
            {
            Toast.makeText
                (
                this,
                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG
                ).show();
            return;
            }

        // Notification and alarm sounds are still allowed on devices without a phone radio.
        if (!canSetRingtone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
            {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
            }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", selectedItem);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(intent);
        }

    /**
     * The view is looked up on first use, and the text is dropped silently if the layout has no
     * such view.
     */
    private void setTotalTime(String duration)
        {
        if (totalTimeView == null)
            {
            totalTimeView = (TextView)findViewById(R.id.time_total);
            }

        if (totalTimeView != null)
            {
            totalTimeView.setText(duration);
            }}

    /**
     * Starts playback of a row: the local current index is set, the playlist is handed to the
     * service and a play intent carries the row. If the service is not bound yet, the same intent
     * is used to bind, and onServiceConnected refreshes the controls; otherwise the seek bar is
     * refreshed at once.
     */
    private void playTrack(int selectedRow)
        {
        if (playlist != null)
            {
            playlist.setCurrentIndex(selectedRow);
            }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem currentItem = adapter != null? (AudioItem)adapter.getItem(selectedRow) : null;
        // Nothing plays when the adapter has no item for the row or the service is not connected;
        // only the local index moves.
        if (currentItem != null && audioService != null)
            {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent
                (
                audioService.getPlayAction(),
                null, this, audioService.getClass()
                );
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", selectedRow);
            startService(intent);
            // Dropping the cached title view makes updateSeekBar treat the title as unset and show
            // the service's now-playing text.
            trackTitleView = null;
            if (!serviceBound)
                {
                serviceStarted = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
                }
            updateSeekBar();
            }}

    private void setCurrentTime(String time)
        {
        if (currentTimeView == null)
            {
            currentTimeView = (TextView)findViewById(R.id.time_current);
            }

        if (currentTimeView != null)
            {
            currentTimeView.setText(time);
            }}

    /**
     * Returns "audio_event"; the analytics calls in this class ignore the result.
     */
    private static String getEventName()
        {
        return "Audio".toLowerCase() + "_event";
        }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException, so callers must pass one of the three constants.
     */
    private String getSoundTypeName(int ringtoneType)
        {
        int resId;
        switch (ringtoneType)
            {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }

        return getString(resId);
        }

    /**
     * Displays one line of text under the Play/Pause/Prev/Next buttons.
     *
     * @param newTitle Any one-line string or an empty string to clear it.
     */
    private void setTrackTitle(String newTitle)
        {
        // statusText is stored even when the view is missing, so it can be saved and restored
        // across rotation.
        statusText = newTitle;
        if (trackTitleView == null)
            {
            trackTitleView = (TextView)findViewById(R.id.track_title);
            }

        if (trackTitleView != null)
            {
            trackTitleView.setText(newTitle);
            }}

    /**
     * Start a background service to asynchronously expand the playlist.
     */
    private void startPlaylistExpand()
        {
        Intent intent = new Intent
            (
            "com.pridetia.quranaudiolengkap30juz.Audio71298.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio71298_PlaylistManager.class
            );

        // Create and set a playlist with the local track list.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio71298/playlist_496147_504518_71298";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();

        // This local variable hides the field, so `this.playlist` stays unchanged until the
        // expanded playlist arrives by broadcast.
        Playlist playlist = playlistExpander.build();
        Audio71298_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71298_track_files);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71298_track_titles);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71298_track_descriptions);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71298_track_types);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71298_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshMenu();
        }

    /**
     * Creates the adapter on first use, with this activity as click and context menu listener;
     * later calls just swap in the current playlist. Then it restores the saved scroll position
     * and performs any pending autoplay, using the same conditions as onServiceConnected.
     */
    private void refreshPlaylistAdapter()
        {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null)
            {
            recyclerView.setAdapter
                (
                new PlaylistAdapter
                    (
                    this,                       // Context
                    this,                       // ItemClickListener
                    this,                       // ContextMenuListener
                    playlist,
                    R.layout.audio_list_row_audio71298
                    )
                );
            }
        else
            {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
            }

        restoreListPosition();

        if (this.playlist != null && audioService != null)
            {
            // Example: started with AutoPlayTrack 5 while the service is stopped, row 5 plays and
            // autoPlayTrack returns to -1. Without a service connection neither flag is consumed
            // here, and onServiceConnected handles them later.
            if (autoPlayTrack >= 0)
                {
                boolean is_current_playlist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !is_current_playlist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                }
            else if (autoPlayOnStart)
                {
                boolean is_current_playlist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !is_current_playlist))
                    playTrack(0);
                }

            autoPlayOnStart = false;
            }}

    /* SharedPreferences settings file. */
    private static final String SHARED_PREFS = "com.pridetia.quranaudiolengkap30juz.AudioActivity";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

    private SharedPreferences getPrefs()
        {
        return getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        }

    /**
     * loadRepeatMode supplies OFF when nothing is stored, so the playlist and service fallbacks
     * apply only when it returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
        {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null)
            {
            if (playlist != null)
                {
                repeatMode = playlist.repeatMode;
                }
            else if (audioService != null)
                {
                repeatMode = audioService.getRepeatMode();
                }
            else
                {
                repeatMode = Playlist.RepeatMode.OFF;
            }}

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
        {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null)
            {
            if (playlist != null)
                {
                shuffleMode = playlist.shuffleMode;
                }
            else if (audioService != null)
                {
                shuffleMode = audioService.getShuffleMode();
                }
            else
                {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }}

        return shuffleMode;
        }

    /**
     * A stored string that is not the name of a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode()
        {
        SharedPreferences prefs = getPrefs();
        return prefs != null?
            Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
        }

    /**
     * The same rule holds for ShuffleMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode()
        {
        SharedPreferences prefs = getPrefs();
        return prefs != null?
            Playlist.ShuffleMode.valueOf(prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
            : null;
        }

    private static final String POSITION = "listIndex";

    /**
     * Scrolls to the first row saved by saveListPosition, or row 0 when nothing was saved.
     */
    private void restoreListPosition()
        {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
            {
            int listIndex = prefs.getInt(POSITION, 0);
            if (this.layoutManager != null)
                {
                this.layoutManager.scrollToPosition(listIndex);
        }}}

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible, together with the
     * playlist's state name and current index under "playerState" and "currentTrack".
     */
    private void saveListPosition()
        {
        if (this.layoutManager == null) return;
        int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION)
            listIndex = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
            {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
                {
                editor.putInt(POSITION, listIndex);
                if (playlist != null)
                    {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                editor.commit();
        }}}

    private void resetProgressDisplay()
        {
        if (this.seekBar == null)
            {
            this.seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
        if (seekBar != null)
            {
            seekBar.setProgress(0);
            }
        setCurrentTime("0:00");
        }

    /**
     * True only when the service's playlist matches this one; the service may play the same
     * content as a different instance.
     */
    private boolean isPlayingCurrentPlaylist()
        {
        return audioService != null && this.playlist != null && this.playlist.matches(audioService.getPlaylist());
        }

    /**
     * Before Android 6.0 writing system settings needs no runtime grant, so the check always
     * passes there.
     */
    private boolean canWriteSettings()
        {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
            canWrite = Settings.System.canWrite(this);
            }
        return canWrite;
        }

    /**
     * A device whose TelephonyManager reports PHONE_TYPE_NONE cannot take a ringtone; if the
     * manager is unavailable the check passes.
     */
    private boolean canSetRingtone()
        {
        boolean canSet = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
            {
            canSet = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
            }
        return canSet;
        }

    private static boolean isExternalStorageMounted()
        {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return mounted;
        }

    /**
     * If the options menu does not exist yet, the request is remembered in startProgressWhenReady,
     * and onCreateOptionsMenu expands the refresh item once it creates the menu.
     */
    private void showRefreshMenu()
        {
        if (this.refreshMenuItem != null)
            {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
            }
        else
            {
            startProgressWhenReady = true;
        }}

    /**
     * The deferred request is always cleared, so a menu created later starts without progress.
     */
    private void hideRefreshMenu()
        {
        if (this.refreshMenuItem != null)
            {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }
        startProgressWhenReady = false;
        }

    /**
     * Re-reads every control from the service. When the service is on this playlist it enables the
     * bar, sets its range to the track duration, shows position, total and title, starts the
     * once-a-second poller if playing, and installs the seek listener. Otherwise it disables the
     * bar, resets times and title to the placeholder, stops the blinking and redraws the list.
     */
    private void updateSeekBar()
        {
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (this.seekBar == null)
            return;

        if (audioService != null && isPlayingCurrentPlaylist())
            {
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
                {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when no view is cached, no text is set, or the
                // placeholder is showing, so text already set by broadcasts, such as an error
                // message, is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                int seekPosition = audioService.getCurrentPosition();
                String duration;
                if (seekPosition != -1)
                    {
                    seekBar.setProgress(seekPosition);
                    duration = TimeFormatter.format(seekPosition);
                    }
                else
                    {
                    seekBar.setProgress(0);
                    duration = "0:00";
                    }
                setCurrentTime(duration);

                int totalDuration = audioService.getDuration();
                // A duration of -1 is shown as 0:00, as is a position of -1 above.
                duration = totalDuration != -1? TimeFormatter.format(totalDuration) : "0:00";
                setTotalTime(duration);
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            else
                {
                seekBar.setProgress(0);
                }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                    // Only user drags seek, so progress set by the poller or by broadcasts does
                    // not feed back into the service.
                    if (fromUser && audioService != null)
                        {
                        // Only update the current time if the seek slider is being manually changed.
                        if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }}

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                }});
            updatePlayPauseButtons(audioService.isPlaying());
            }
        else
            {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            }}

    /**
     * The playlist travels through the manager's static current-playlist slot, and the intent only
     * names the JSON file to write.
     */
    private void savePlaylist()
        {
        Intent intent = new Intent
            (
            "com.pridetia.quranaudiolengkap30juz.Audio71298.PlaylistManager.action.SAVE",
            null, this, Audio71298_PlaylistManager.class
            );
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71298_playlist.json");
        Audio71298_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
        }

    /* Stop blinking and show the time display. */
    private void resetBlink()
        {
        if (progressBlinker != null && currentTimeView != null)
            {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
            }
        }

    @Override
    public final void onItemClick(int position)
        {
        // Negative positions, such as a click the adapter could not map to a row, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        }

    /**
     * The menu group encodes the action and the item id carries the row, and onContextItemSelected
     * decodes both: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. No entries are
     * added for an invalid row.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
        {
        if (playlist != null && playlist.isValidIndex(position))
            {
            AudioItem track = playlist.getItem(position);
            if (track != null)
                {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
            else
                {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
            if (ringtoneEnabled && canSetRingtone())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
        {
        // Request code 50 comes from requestSetSoundWriteSettings. If the grant was given and a
        // request is pending, it resumes with the storage step; otherwise the pending request is
        // dropped.
        switch (requestCode)
            {
            case 50:
                // Returned from the screen for granting the write settings permission.
                boolean canWrite = canWriteSettings();
                if (canWrite)
                    {
                    if (pendingPermissionRequest != -1 && pendingPermissionType != -1)
                        requestSetSound(pendingPermissionRequest, pendingPermissionType);
                    }
                else
                    {
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                }
                break;
            }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
        {
        super.onBackPressed();
        }

    /**
     * Routes the control buttons. Play and Pause need a connected service; Prev and Next move
     * playback when the service is on this playlist, otherwise they only move the local selection
     * and redraw the list. Shuffle toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to
     * OFF.
     */
    @Override
    public void onClick(View v)
        {
        if (v != null)
            {
            Intent intent;
            int id = v.getId();
            if (id == R.id.play)
                {
                if (audioService != null)
                    {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    intent = new Intent
                        (
                        audioService.getPlayAction(),
                        null, this, audioService.getClass()
                        );
                    // The service is asked to play the playlist's current index, or 0 without a
                    // playlist.
                    int trackNum = playlist != null? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", trackNum);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    }
                }
            else if (id == R.id.pause)
                {
                if (audioService != null)
                    {
                    intent = new Intent
                        (
                        audioService.getPauseAction(),
                        null, this, audioService.getClass()
                        );
                    startService(intent);
                    }}
                else if (id == R.id.stop)
                    {
                    if (audioService != null)
                        {
                        intent = new Intent
                            (
                            audioService.getStopAction(),
                            null, this, audioService.getClass()
                            );
                        startService(intent);
                        }}
                    else if (id == R.id.prev)
                        {
                        if (isPlayingCurrentPlaylist())
                            {
                            intent = new Intent
                                (
                                audioService.getPreviousAction(),
                                null, this, audioService.getClass()
                                );
                            startService(intent);
                            }
                        else if (playlist != null)
                            {
                            // Without service playback on this playlist, Prev and Next only move
                            // the highlighted row; nothing plays.
                            playlist.previous();
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                            }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    else if (id == R.id.next)
                        {
                        if (isPlayingCurrentPlaylist())
                            {
                            intent = new Intent
                                (
                                audioService.getNextAction(),
                                null, this, audioService.getClass()
                                );
                            startService(intent);
                            }
                        else if (playlist != null)
                            {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                            }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    else if (id == R.id.indicator_shuffle)
                        {
                        String message;
                        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                            {
                            message = getString(R.string.audio_shuffle_is_on);
                            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                            }
                        else
                            {
                            message = getString(R.string.audio_shuffle_is_off);
                            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                            }}
                        else if (id == R.id.indicator_repeat)
                        {
                            Playlist.RepeatMode repeatMode = getRepeatMode();
                            switch (repeatMode)
                                {
                                case OFF:
                                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                                    break;
                                case ONE_TRACK:
                                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                                    break;
                                case ALL_TRACKS:
                                    repeatMode = Playlist.RepeatMode.OFF;
                                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                                    break;
                                default:
                            }}}}

    /**
     * Decodes context menu picks: the group selects the action and the item id is the row, -1
     * meaning no row. Groups 1 to 3 ask for the write-settings grant first and then storage
     * access; 11 downloads and then plays, 12 downloads only, 13 cancels, 14 and 15 play, 16
     * pauses, 17 stops, 18 rewinds and 19 deletes the cached file. Unknown groups go to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
        {
        int selectedItem = item.getItemId();
        if (selectedItem == -1)
            return super.onContextItemSelected(item);

        Intent intent = null;
        switch (item.getGroupId())
            {
            case 6:
                if (playlist != null)
                    {
                    AudioItem currentItem = playlist.getItem(selectedItem);
                    if (currentItem != null)
                        {
                        pendingTrackItem = currentItem;
                        // Only the progress dialog is shown here; onPrepareDialog for id 3 reads
                        // pendingTrackItem and starts the matching metadata task.
                        showDialog(3);
                    }}
                break;
            case 1:
                if (ringtoneEnabled)
                    {
                    if (canWriteSettings())
                        requestSetSound(1, selectedItem);
                    else
                        requestSetSoundWriteSettings(1, selectedItem);
                }
                break;
            case 2:
                if (notificationEnabled)
                    {
                    if (canWriteSettings())
                        requestSetSound(2, selectedItem);
                    else
                        requestSetSoundWriteSettings(2, selectedItem);
                }
                break;
            case 3:
                if (alarmEnabled)
                    {
                    if (canWriteSettings())
                        requestSetSound(3, selectedItem);
                    else
                        requestSetSoundWriteSettings(3, selectedItem);
                }
                break;
            case 4:
                if (shareEnabled)
                    {
                    String share_text = "";
                    if (playlist != null)
                        {
                        AudioItem track = playlist.getItem(selectedItem);
                        if (track != null)
                            {
                            share_text = getShareText(track);
                            if (share_text.length() == 0)
                                {
                                share_text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, share_text);
                            }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        {
                        startActivity(intent);
                }}
                break;
            case 11:
                if (playlist != null)
                    {
                    AudioItem currentItem = playlist.getItem(selectedItem);

                    // Only remote, non-live items can be downloaded, since a live stream has no
                    // end.
                    if (currentItem != null && currentItem.isRemote() && !currentItem.type.isLiveStream())
                        {
                        // Generate a unique ID for a new play intent.
                        int pendingIntentId = IdGenerator.next();

                        // Generate a pending intent to start playing once the download has finished.
                        Playlist savePlaylist = playlist;
                        String title = currentItem.title;
                        intent = new Intent
                            (
                            "com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, this, AudioService.class
                            );
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", selectedItem);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                        if (savePlaylist != null)
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", savePlaylist.id);
                        // The manager prefix, playlist id and a pending load intent go with the
                        // play intent, so AudioService can reload this playlist from its JSON file
                        // once the download finishes.
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX", Audio71298_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
                        Intent loadIntent = Audio71298_PlaylistManager.createLoadIntent(this, "Audio71298_playlist.json");
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService
                            (
                            this, pendingIntentId, intent, 0
                            );
                        if (pendingIntent != null)
                            {
                            // With a bound cache service the download is started directly;
                            // otherwise an intent carries the same URI and autoplay intent to
                            // AudioCacheService.
                            if (audioCacheService != null)
                                {
                                audioCacheService.download(currentItem.uri, false, true, pendingIntent);
                                }
                            else
                                {
                                Intent audio_cache_intent = new Intent
                                    (
                                    "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class
                                    );
                                audio_cache_intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", currentItem.uri);
                                audio_cache_intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                audio_cache_intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(audio_cache_intent);
                                }

                            getEventName();
                            getActivityTitleForAnalytics();
                            }
                        else
                            {
                            Toast.makeText
                                (
                                this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG
                                ).show();
                        }}}
                break;
            case 12:
                if (playlist != null)
                    {
                    AudioItem currentItem = playlist.getItem(selectedItem);
                    if (currentItem != null && currentItem.isRemote() && !currentItem.type.isLiveStream())
                        {
                        if (audioCacheService == null)
                            {
                            intent = new Intent
                                (
                                "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class
                                );
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", currentItem.uri);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                            startService(intent);
                            }
                        else
                            {
                            audioCacheService.downloadSimple(currentItem.uri);
                    }}}
                break;
            case 13:
                if (playlist != null && audioCacheService != null)
                    {
                    AudioItem currentItem = playlist.getItem(selectedItem);
                    if (currentItem != null)
                        audioCacheService.cancelDownload(currentItem.uri);
                    }
                break;
            case 14:
            case 15:
                playTrack(selectedItem);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only on the row currently playing from this playlist; other
                // rows are ignored.
                if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem))
                    {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    intent = new Intent
                        (
                        audioService.getPauseAction(),
                        null, this, audioService.getClass()
                        );
                    startService(intent);
                    }
                break;
            case 17:
                if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem))
                    {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    intent = new Intent
                        (
                        audioService.getStopAction(),
                        null, this, audioService.getClass()
                        );
                    startService(intent);
                    }
                break;
            case 18:
                if (audioService != null && playlist != null)
                    {
                    boolean needRefresh = false;
                    // For the current row, playback jumps back to 0 and the stored progress is
                    // reset; for other rows only the stored progress is reset, which needs the
                    // cache service. The list is redrawn so the row shows the reset.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem))
                        {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // Reset the current track to the beginning.
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            {
                            audioCacheService.setProgress2(playlist.getUri(selectedItem), 0);
                            }
                        needRefresh = true;
                        }
                    else if (audioCacheService != null)
                        {
                        audioCacheService.setProgress2(playlist.getUri(selectedItem), 0);
                        needRefresh = true;
                    }

                    if (needRefresh)
                        {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                        }}

                break;
            case 19:
                if (playlist != null)
                    {
                    AudioItem currentItem = playlist.getItem(selectedItem);
                    if (currentItem != null)
                        {
                        if (audioCacheService != null)
                            {
                            audioCacheService.deleteFile(currentItem.uri);
                            }
                        else
                            {
                            intent = new Intent
                                (
                                "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class
                                );
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", currentItem.uri);
                            startService(intent);
                    }}}

                break;
            default:
                return super.onContextItemSelected(item);
            }

        return true;
        }

    /**
     * Inflates the controls, wires the buttons and the list, restores rotation state, decides on
     * autoplay, then either asks the manager to load the playlist or builds it from resources, and
     * finally sets the volume stream, the ad and the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio71298_activity_title);
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null)
            {
            controls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id from the music_controls layout on the inflated view instead of
            // replacing it with the stub's id.
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null)
                {
                controls.setVisibility(View.GONE);
        }}

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // Use an adapter to bind the tracklist data to the RecyclerView.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
            appNameResId = AppInfo.getAppNameResId(this);

        // Restore state after a screen rotation.
        boolean blocked = false;
        if (savedInstanceState != null)
            {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A restored info dialog or an unfinished metadata fetch marks the restore as blocked,
            // which makes the playlist load below use a max age of 0 instead of one day.
            blocked = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                blocked = true;

            // Restore values set from the metadata info.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Update the track title.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // Support refresh menu Action Bar items.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            }
        else
            {
            blocked = false;
        }

        Intent intent = getIntent();
        boolean startedFromNotification = false;
        if (intent != null)
            {
            // The autoplay row is honored only on a fresh start, so a rotation does not replay it.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
            }

        // Play the first track once the service is ready, unless the activity is restored
        // or was started from the notification.
        autoPlayOnStart = savedInstanceState == null && !startedFromNotification;

        // Load the playlist contents.
        if (!Audio71298_PlaylistManager.isLoading(this))
            {
            playlistExpandable = Playlist.isExpandable
                (
                this, R.array.Audio71298_track_types,
                R.array.Audio71298_track_files
                );
            if (playlistExpandable)
                {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; blocked restores pass 0 instead.
                long loadMaxAgeMsecs = !showingTrackInfo && !blocked? 86400000L : 0L;
                startPlaylistLoad(loadMaxAgeMsecs);
                }
            else
                {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio71298/playlist_496147_504518_71298";

                // A playlist that cannot be expanded is built synchronously from the four resource
                // arrays, with no manager service and no refresh action.
                Playlist.PlaylistExpander localExpander = playlistExpander.fromResources
                    (
                    this, R.array.Audio71298_track_files, R.array.Audio71298_track_titles,
                    R.array.Audio71298_track_descriptions, R.array.Audio71298_track_types
                    );
                localExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                localExpander.shuffleMode = getShuffleMode();
                localExpander.repeatMode = getRepeatMode();
                localExpander.ownerClassName = getClass().getName();
                this.playlist = localExpander.build();
                refreshPlaylistAdapter();
                }}
        else
            {
            if (savedInstanceState == null)
                playlistExpandable = needRefreshAction = Playlist.isExpandable
                    (
                    this, R.array.Audio71298_track_types,
                    R.array.Audio71298_track_files
                    );
            if (Audio71298_PlaylistManager.isExpanding(this))
                showRefreshMenu();
            }

        // We are managing the volume ourselves.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyThemeColors derive the colors from the toolbar theme; onToolbarSwatchReady
        // applies them again later.
        applyThemeColors(-1);
        }

    /**
     * Id 2 is the track info dialog, whose content view is kept in trackInfoView for
     * onPrepareDialog to fill; id 3 is the indeterminate progress dialog shown while metadata
     * loads. Both are created once and reused until removeDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
        {
        Dialog dialog = null;

        switch (id)
            {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                            {
                            showingTrackInfo = false;
                        }})
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                            {
                            showingTrackInfo = false;
                            }})
                    .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                        {
                        // Cancelling the progress dialog stops the running task and removes the
                        // dialog, so the next fetch builds a new one.
                        if (currentTask != null)
                            {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                    }}});

                break;
            default:
                dialog = super.onCreateDialog(id);
            }

        return dialog;
        }

    /**
     * Keeps the share item on the action bar when sharing is enabled and removes it otherwise. The
     * refresh item is kept only for expandable playlists, and any progress requested before the
     * menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
        {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
            {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
                {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                    {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }}}
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction)
            {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Update the refresh menu button.
            if (startProgressWhenReady)
                showRefreshMenu();
            }
        else
            {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
            }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
        }

    @Override
    public void onDelayedAdLoad()
        {
        // Loads the ad again into the same content layout once the base class signals a delayed
        // load.
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout)findViewById
            (
            R.id.contentAdLayout
            );

        AdHelper.loadAd(this, layout);
        }

    /**
     * Cancels any metadata fetch and stops the blinking before the activity goes away; unbinding
     * already happened in onStop.
     */
    @Override
    public void onDestroy()
        {
        if (currentTask != null)
            {
            currentTask.cancel(true);
            currentTask = null;
            }

        pendingTrackItem = null;
        audioService = null;

        resetBlink();

        super.onDestroy();
        }

    /**
     * The shuffle cases leave handled false, so those selections also go to the base class; the
     * repeat cases count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
        {
        boolean handled = false;
        switch (item.getItemId())
            {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null)
                    {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistAdapter can
                // return to the same row when the new playlist arrives.
                saveListPosition();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    }
                break;
            case R.id.share:
                String share_text = "";
                // The share text prefers what the service is playing, adding the URI for remote
                // items; otherwise it uses the playlist's current item, and finally just the app
                // name.
                if (audioService != null && audioService.hasTrack())
                    {
                    String current_track = audioService.getNowPlayingText();
                    if (current_track != null && current_track.length() > 0 && !current_track.equals(getString(R.string.no_track)))
                        share_text = getString(R.string.listening_to, current_track);

                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote())
                        {
                        String shoutcast_url = track.uri;
                        if (share_text.length() > 0)
                            share_text = share_text + " ";
                        share_text = share_text + shoutcast_url;
                    }}
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    share_text = getShareText(currentTrack);
                    }

                if (share_text.length() == 0)
                    {
                    share_text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                    }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, share_text);

                startActivity(intent);
                handled = true;
                break;
            }

        return handled || super.onOptionsItemSelected(item);
        }

    @Override
    public void onPause()
        {
        super.onPause();

        // Saves the scroll position, playback state and current track on each pause so
        // restoreListPosition can return there.
        saveListPosition();

        retainedInstance = false;
        }

    /**
     * Dialog 2 fills each info section, showing heading, divider and text only when the value is
     * non-empty. Dialog 3 starts the background fetch: a StreamInfoTask for live streams, an
     * AssetMetadataTask for bundled assets, otherwise a FileMetadataTask; their callbacks end in
     * showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
        {
        super.onPrepareDialog(id, dialog);

        switch (id)
            {
            case 2:
                if (showingTrackInfo && trackInfoView != null)
                    {
                    TextView textView = null;
                    View artistHeading = null;
                    View artistLine = null;
                    View albumHeading = null;
                    View albumLine = null;
                    View yearHeading = null;
                    View yearLine = null;
                    View shoutcastHeading = null;
                    View shoutcastLine = null;
                    View descriptionHeading = null;
                    View descriptionLine = null;

                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                        {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                        {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                            {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }}
                    else
                        {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (textView != null)
                            {
                            textView.setVisibility(View.GONE);
                        }}

                    albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                        {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                            {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                            }}
                    else
                        {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (textView != null)
                            {
                            textView.setVisibility(View.GONE);
                            }}

                    yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                        {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                            {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }}
                    else
                        {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (textView != null)
                            {
                            textView.setVisibility(View.GONE);
                            }}

                    shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                        {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                            {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                            }}
                    else
                        {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (textView != null)
                            {
                            textView.setVisibility(View.GONE);
                            }}

                    descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                        {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                            {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out; an immediate scrollTo could be clamped to the old height.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable()
                                    {
                                    @Override
                                    public final void run()
                                        {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                        }});
                            }
                        }
                    else
                        {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (textView != null)
                            {
                            textView.setVisibility(View.GONE);
                            }}}

                break;
            case 3:
                final AudioItem currentItem = pendingTrackItem;
                if (currentItem != null)
                    {
                    // A live stream equal to lastHtml is not queried again and opens the info
                    // dialog with empty metadata.
                    if (currentItem.type.isLiveStream())
                        {
                        String html = currentItem.uri;
                        if (isNewHtml(html))
                            {
                            pendingTrackItem = currentItem;
                            StreamInfoTask.TrackListener trackInfoReceiver = new Audio71298MetadataListener(this, currentItem);

                            // Connect and get the stream metadata in a separate thread.
                            StreamInfoTask task = new StreamInfoTask(trackInfoReceiver);
                            currentTask = task;
                            task.execute(new String[]{html});
                            }
                        else
                            {
                            showTrackInfo(currentItem, TrackMetadata.empty());
                            }}
                    else
                        {
                        pendingTrackItem = currentItem;
                        TrackInfoCallback trackInfoReceiver = new Audio71298TrackInfoLoadedCallback(this, currentItem);

                        if (currentItem.isAsset())
                            {
                            // Get the audio file meta information in a separate thread.
                            AssetMetadataTask task = new AssetMetadataTask(trackInfoReceiver);
                            currentTask = task;
                            try
                                {
                                String file = currentItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The playlist folder is prefixed when set, e.g. folder "sounds"
                                // and uri "a.mp3" open "sounds/a.mp3" from the assets.
                                if (folder != null && !"".equals(folder))
                                    file = folder + "/" + file;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
                                }
                            catch (IOException e)
                                {
                                // If the asset cannot be opened, the pending state is cleared and
                                // the progress dialog is removed, so no dialog is left waiting.
                                e.printStackTrace();
                                currentTask = null;
                                pendingTrackItem = null;

                                if (handler != null)
                                    {
                                    handler.post(new Runnable()
                                        {
                                        @Override public final void run()
                                            {
                                            removeDialog(3);
                                            }});
                                    }}}
                        else
                            {
                            FileMetadataTask task = new FileMetadataTask(trackInfoReceiver);
                            currentTask = task;
                            task.execute(new String[]{currentItem.uri});
                    }}}
                else if (handler != null)
                    {
                    // With no pending item, such as after a restore with nothing in flight, the
                    // progress dialog is simply removed.
                    handler.post(new Runnable()
                        {
                        @Override public final void run()
                            {
                            removeDialog(3);
                    }});}}}

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
        {
        MenuItem indicator_item = null;

        indicator_item = menu.findItem(R.id.shuffle_mode);
        if (indicator_item != null)
            {
            SubMenu submenu = indicator_item.getSubMenu();
            if (submenu != null)
                {
                int defaultItem = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = submenu.findItem(defaultItem);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
        }}

        indicator_item = menu.findItem(R.id.repeat_mode);
        if (indicator_item != null)
            {
            SubMenu submenu = indicator_item.getSubMenu();
            if (submenu != null)
                {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int defaultItem = R.id.repeat_mode_off;
                switch (repeatMode)
                    {
                    case ONE_TRACK:
                        defaultItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        defaultItem = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                    }

                MenuItem checkedItem = submenu.findItem(defaultItem);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
        }}

        return super.onPrepareOptionsMenu(menu);
        }

    @Override
    public void onRequestPermissionsResult
        (
        int requestCode,
        String permissions[],
        int[] grantResults
        )
        {
        // Codes 1 to 3 are the sound choices passed by requestSetSound; a denied or empty result
        // sets nothing. The pending values are cleared afterwards for every code, including those
        // passed to the base class.
        switch (requestCode)
            {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }

        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Load or expand the playlist on restart, depending on the playlist manager's status.
     */
    @Override
    protected void onRestart()
        {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: EXPANDED leads to a new expansion,
        // SAVED to a load of the saved copy if it is under 24 hours old, and other statuses to
        // nothing.
        if (this.playlistExpandable)
            {
            AdHelper.reset();
            PlaylistStatus status = Audio71298_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                {
                startPlaylistExpand();
                }
            else if (status == PlaylistStatus.SAVED)
                {
                long loadMaxAgeMsecs = 86400000L;
                startPlaylistLoad(loadMaxAgeMsecs);
        }}}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
        {
        super.onRestoreInstanceState(savedInstanceState);
        }

    @Override
    public void onResume()
        {
        super.onResume();
        }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
        {
        // Flags that this instance is being kept across a configuration change; onPause clears it
        // again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
        }

    /**
     * Stores what onCreate restores: the pending fetch item, the last stream URI, the info dialog
     * state and its scroll offset, the info strings, the refresh menu flags and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
        {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null)
            {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
            }

        savedInstanceState.putString("LastBad7Html", lastHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing; otherwise the last
        // known value is not saved.
        if (showingTrackInfo && trackInfoView != null)
            {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
                {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }}

        // Copy values set from the metadata info.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Refresh menu item state.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
        }

    /**
     * Binds to AudioService with a START action, unless a bind is already made or pending, then
     * registers the local receivers for service, ringtone and playlist manager events, and
     * refreshes the controls.
     */
    @Override
    public void onStart()
        {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service if not already bound.
        if (!serviceBound && !serviceStarted)
            {
            serviceStarted = true;
            Intent intent = new Intent
                (
                "com.pridetia.quranaudiolengkap30juz.audio.action.START",
                null, this, AudioService.class
                );
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }

        // Register a BroadcastReceiver to receive events from the audio service.
        if (stateReceiver == null)
            {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            if (stateReceiver != null)
                localBroadcastManager.registerReceiver(stateReceiver, filter);
        }

        // Register a BroadcastReceiver to receive ringtone set events from the ringtone service.
        if (ringtoneReceiver == null)
            {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Register a BroadcastReceiver to receive playlist manager events.
        if (playlistReceiver == null)
            {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71298.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71298.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71298.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71298.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updateSeekBar();
        }

    @Override
    public void onStop()
        {
        super.onStop();

        // The playlist is saved here unless the manager is already saving it, so the next start
        // can load it instead of expanding again.
        if (playlistExpandable && !Audio71298_PlaylistManager.isSaving(this))
            {
            savePlaylist();
            }

        if (cacheSyncTask != null)
            {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
            }

        // Unbind from the audio service.
        if (serviceBound)
            {
            // Both flags are cleared so the next onStart binds again; audioService itself stays
            // set until onDestroy.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
            }

        // Unregister the BroadcastReceiver for audio service events.
        if (stateReceiver != null)
            {
            localBroadcastManager.unregisterReceiver(stateReceiver);
            stateReceiver = null;
            }

        // Unregister the BroadcastReceiver for ringtone service events.
        if (ringtoneReceiver != null)
            {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
            }

        // Unregister the BroadcastReceiver for playlist manager events.
        if (playlistReceiver != null)
            {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
            }

        // The cached views are dropped so the next onStart looks them up fresh.
        trackTitleView = null;

        seekBar = null;

        hideRefreshMenu();
        }

    /**
     * A primaryTextColor of -1 leaves the controls' background unchanged; albumThemeStyle is
     * passed on, where -1 again means derive from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryTextColor, int albumThemeStyle)
        {
        if (primaryTextColor != -1)
            {
            toolbarColor = primaryTextColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
            }

        applyThemeColors(albumThemeStyle);
        }

    @Override
    protected void onUserLeaveHint()
        {
        }

    @Override
    protected boolean getHandleCustomWindowColor()
        {
        return false;
        }

    @Override
    protected boolean isToolbarEnabled()
        {
        return true;
        }

    @Override
    protected void setContentView()
        {
        setContentView(R.layout.audio_main);
        }

    @Override
    public String[] getParentClassNamesArray()
        {
        // Class names of the parent screens, read from resources.
        return getResources().getStringArray(R.array.activity_000_classes);
        }

    @Override
    protected String getActivityTitleForAnalytics()
        {
        return getString(R.string.Audio71298_activity_title);
        }

    @Override
    protected String getActivityTypeForAnalytics()
        {
        return "Audio";
        }

    @Override
    protected boolean isDetailActivity()
        {
        return false;
        }

    @Override
    protected boolean isParentReachable()
        {
        return sharedDialogHelper.isReachable(this, "material");
        }

    public class SetRingtoneReceiver
        extends BroadcastReceiver
        {
    @Override
    public void onReceive(Context context, Intent intent)
        {
        String action = intent.getAction();
        if (!"com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action);
    }}}

    /**
     * Installs playlists produced by the manager service: a load or expansion replaces the field,
     * re-applies the stored modes, syncs with the service and refreshes the list; a missing saved
     * copy starts an expansion; an ERROR with status ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
        {
    @Override
    public void onReceive(Context context, Intent intent)
        {
        String action = intent.getAction();
        if ("com.pridetia.quranaudiolengkap30juz.Audio71298.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
            // Computed before the field is replaced: true when the service has no playlist or its
            // playlist matches the old local one, which means the service should receive the new
            // copy.
            boolean playlistWasPlaying = audioService != null
                && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().matches(playlist));

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // Update the playlist adapter to match the playlist.
            Playlist localPlaylist = Audio71298_PlaylistManager.getCurrentPlaylist();
            if (localPlaylist != null)
                {
                playlist = localPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                syncPlaylistWithService(playlist);
                refreshPlaylistAdapter();
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());

                // A successful load is written back at once, and the controls are refreshed to
                // show the service's current state.
                savePlaylist();
                if (playlistWasPlaying)
                    {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    }

                updateSeekBar();

                if (audioService != null && isPlayingCurrentPlaylist())
                    {
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                        if (progressBlinker != null)
                            {
                            progressBlinker.start();
                }}}}}
        else if ("com.pridetia.quranaudiolengkap30juz.Audio71298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
            startPlaylistExpand();
            }
        else if ("com.pridetia.quranaudiolengkap30juz.Audio71298.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
            boolean playlistWasPlaying = audioService != null
                && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().matches(playlist));

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // Update the playlist adapter to match the playlist.
            Playlist localPlaylist = Audio71298_PlaylistManager.getCurrentPlaylist();
            if (localPlaylist != null)
                {
                playlist = localPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                syncPlaylistWithService(playlist);
                refreshPlaylistAdapter();
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());

                if (playlistWasPlaying)
                    {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    }
                }
            // Hidden even when the manager supplies no playlist, so the progress never stays on
            // screen.
            hideRefreshMenu();
            }
        else if (!"com.pridetia.quranaudiolengkap30juz.Audio71298.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
            && "com.pridetia.quranaudiolengkap30juz.Audio71298.PlaylistManager.broadcast.ERROR".equals(action))
            {
            String playlistStatus = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
            if (playlistStatus != null)
                {
                // valueOf throws IllegalArgumentException for a status string that is not a
                // PlaylistStatus name.
                PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                switch (status)
                    {
                    case ERROR_EXPANDING:
                        hideRefreshMenu();
                        break;
                    default:
                        break;
                    }
            }}}}

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
        {
    @Override
    public void onReceive(Context context, Intent intent)
        {
        }}

    /**
     * Mirrors AudioService broadcasts into the controls. Every event is dropped unless the service
     * is connected and playing a playlist that matches this one.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
        {
    @Override
    public void onReceive(Context context, Intent intent)
        {
        String action = intent.getAction();
        if (!isPlayingCurrentPlaylist()) return; // Ignore events from other playlists.

        // Respond to a playback state change.
        if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action))
            {
            String stateName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
            intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            // The STATE extra must name a PlaybackState constant; a null or unknown name makes
            // valueOf throw.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
            switch (state)
                {
                // Preparing shows the new title and the pause button, stops blinking and resets
                // the elapsed time to zero.
                case Preparing:
                    if (audioService != null)
                        {
                        setTrackTitle(audioService.getNowPlayingText());
                        }
                    updatePlayPauseButtons(true);
                    resetBlink();

                    if (seekBar != null)
                        {
                        seekBar.setProgress(0);
                    }setCurrentTime("0:00");
                    break;
                /* If the service has stopped, reset the display to initial state. */
                case Stopped:
                    resetProgressDisplay();

                    updatePlayPauseButtons(false);
                    resetBlink();

                    // On stop the title is blanked, unless it already shows the placeholder.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                        setTrackTitle("");
                    }break;
                /* If the service is playing, update the controls. */
                case Playing:
                    // Playing refreshes the whole seek bar, which also restarts the once-a-second
                    // poller.
                    updateSeekBar();

                    updatePlayPauseButtons(true);

                    resetBlink();
                    break;
                /* If paused, blink the time display. */
                case Paused:
                    updatePlayPauseButtons(false);

                    if (progressBlinker != null)
                        {
                        progressBlinker.start();
                    }break;
                default:
                    break;
                }

            // Refresh the list.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // The list is redrawn after every state change so each row can reflect the new
            // playback state.
            if (adapter != null)
                adapter.notifyDataSetChanged();
            }
        // Respond to a seek position change.
        else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action))
            {
            if (seekBar != null)
                {
                int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
                }}
        // Respond to a now-playing text change.
        else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            String newStatus = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
            // Empty text shows the placeholder; text that arrives while the service is Stopped
            // blanks the title instead, unless the placeholder is already showing.
            if (newStatus == null || newStatus.length() == 0)
                {
                newStatus = getString(R.string.no_track);
                }
            else
                {
                if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                        newStatus = "";
                        }}}

            setTrackTitle(newStatus);
            }
        // Respond to a playback error
        else if (!"com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)
            && "com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action))
            {
            String errorMessage = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
            if (errorMessage != null)
                {
                setTrackTitle(errorMessage);
            }}}}

    /* Synchronizes the audio cache states with the track list in the background. */
    final class CacheSyncTask extends AsyncTask
        {
        Audio71298 audio;

    @Override
    protected final Object doInBackground(Object[] array)
        {
        Playlist currentPlaylist = this.audio.playlist;
        boolean cache_changed = false;

        if (currentPlaylist != null && this.audio.audioCacheService != null)
            {
            boolean keep_files = CacheSettings.isCacheEnabled();
            boolean restart = CacheSettings.isAutoDownloadEnabled();

            if (this.audio.audioService != null)
                {
                boolean is_current_playlist = this.audio.playlist.matches(this.audio.audioService.getPlaylist());
                // When the service is on another playlist, tracks are compared against
                // AudioItem.empty(), and the playing-status updates below apply only when
                // is_current_playlist is true.
                AudioItem current_track_item = is_current_playlist? this.audio.audioService.getCurrentItem() : AudioItem.empty();
                int length = this.audio.playlist.size();
                for (int i = 0; i < length && !isCancelled(); i++)
                    {
                    AudioItem track = this.audio.playlist.getItem(i);
                    if (track != null)
                        {
                        String url = track.uri;
                        boolean is_current_track = track.isSameAs(current_track_item);
                        if (this.audio.audioCacheService.contains(url))
                            {
                            CacheItem cacheItem = this.audio.audioCacheService.getItem(url);

                            // Synchronize the cache contents.
                            if (cacheItem.downloaded)
                                {
                                // Example: an entry marked downloaded while caching is disabled,
                                // or whose file is gone, is unmarked and counted as a change.
                                if (!(keep_files && this.audio.cachedFileExists(cacheItem.fileName)))
                                    {
                                    this.audio.audioCacheService.setDownloaded(url, false);
                                    cache_changed = true;
                                    }}
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                if (keep_files && this.audio.cachedFileExists(cacheItem.fileName))
                                    {
                                    this.audio.audioCacheService.setDownloaded(url, true);
                                    }
                                else
                                    {
                                    this.audio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                cache_changed = true;
                                }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued downloads are restarted only when auto-download is enabled,
                            // and only for remote items that are not live streams.
                            if (restart && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                if (track.isRemote() && !track.type.isLiveStream())
                                    {
                                    this.audio.audioCacheService.downloadSimple(track.uri);
                                    }}
                            else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                // A PLAYING or STREAMING entry that is not the service's current
                                // track is marked STOPPED.
                                if (!is_current_playlist || !is_current_track)
                                    {
                                    this.audio.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    cache_changed = true;
                        }}}

                        // The service's current track gets STREAMING or PLAYING while playing, or
                        // PAUSED while paused; a stopped service leaves its status unchanged.
                        if (is_current_playlist && is_current_track)
                            {
                            if (this.audio.audioService.isPlaying())
                                {
                                if (this.audio.audioService.isStreaming())
                                    {
                                    this.audio.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    cache_changed = true;
                                    }
                                else
                                    {
                                    this.audio.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    cache_changed = true;
                            }}
                            else if (this.audio.audioService.isPaused())
                                {
                                this.audio.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                cache_changed = true;
                    }}}}}
            else
                {
                // Without the audio service only the file reconciliation runs, and playing
                // statuses are left as they are.
                int length = this.audio.playlist.size();
                for (int i = 0; i < length && !isCancelled(); i++)
                    {
                    AudioItem track = this.audio.playlist.getItem(i);
                    if (track != null)
                        {
                        // Synchronize the cache contents.
                        String url = track.uri;
                        if (this.audio.audioCacheService.contains(url))
                            {
                            CacheItem cacheItem = this.audio.audioCacheService.getItem(url);
                            if (cacheItem.downloaded)
                                {
                                if (!(keep_files && this.audio.cachedFileExists(cacheItem.fileName)))
                                    {
                                    this.audio.audioCacheService.setDownloaded(url, false);
                                    cache_changed = true;
                                    }}
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                if (keep_files && this.audio.cachedFileExists(cacheItem.fileName))
                                    {
                                    this.audio.audioCacheService.setDownloaded(url, true);
                                    }
                                else
                                    {
                                    this.audio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                            cache_changed = true;
                }}}}}}
        else if (this.audio.playlist != null)
            {
            AudioCacheService service = this.audio.audioCacheService;
            }

        return cache_changed;
        }

    @Override
    protected final void onCancelled()
        {
        }

    @Override
    protected final void onPostExecute(Object object)
        {
        Boolean cache_changed = (Boolean)object;
        // A cancelled task never redraws; a change found before cancellation is dropped.
        if (!isCancelled() && cache_changed.booleanValue())
            {
            if (this.audio.recyclerView != null)
                {
                RecyclerView.Adapter adapter = this.audio.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                }}}}
}

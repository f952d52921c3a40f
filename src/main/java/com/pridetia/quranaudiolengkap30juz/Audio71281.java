/*
 * Drives a playlist screen for audio tracks. It lists the tracks in a RecyclerView, mirrors a
 * bound AudioService in a play/pause bar with a seek bar and time labels, and sends playback,
 * download and ringtone requests to services through intents. The playlist is either built
 * directly from resource arrays or, when those arrays call for expansion, handled by
 * Audio71281_PlaylistManager, which loads, expands or saves it, answers with local broadcasts and
 * hands the result over through a shared static slot. Service binding and the broadcast receivers
 * are set up in onStart and torn down in onStop, so live updates reach the screen only while it is
 * started. Shuffle and repeat modes are kept in shared preferences and pushed to both the local
 * playlist and the service's copy.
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
 * The activity is its own click listener for the control bar and its own row-click and
 * context-menu listener for the list; refreshAdapter passes this three times when it creates the
 * PlaylistAdapter.
 */
public class Audio71281 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one checker serves every instance; isParentReachable queries it with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    /**
     * Assigned in onCreate and read afterwards without null checks by the receivers, playTrack and
     * refreshPlaybackUi, so those paths assume onCreate has run. CacheSyncTask also reads it when
     * it finishes.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Service
    private AudioService audioService;
    /**
     * Set only when cacheConnection connects. While it is null, the download, download-and-play
     * and delete actions fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Stops onStart from calling bindService a second time before the connection callback sets
     * serviceBound. onStop clears it again after unbinding.
     */
    private boolean serviceStarting = false;

    // Views
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Stays null until onCreateOptionsMenu finds the refresh entry, and is set back to null when
     * no refresh is needed. showRefreshMenu and hideRefreshMenu only touch the action view when it
     * is present.
     */
    private MenuItem refreshMenuItem;

    // Colors
    int appNameResId = -1;
    /**
     * Tint for active controls. applyThemeColors overwrites it from the toolbar theme or from the
     * swatch colour; this value remains only if no theme resolves.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    /**
     * Background colour for the control bar, taken from onToolbarSwatchReady when it reports a
     * real colour.
     */
    private int toolbarColor;

    /**
     * Inflated once in onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Replaced whenever the playlist manager reports a load or expansion. In onServiceConnected it
     * may also be swapped for the service's own instance, so both sides can share one object.
     */
    private Playlist playlist;
    /**
     * These fields hold a snapshot of what the track-info dialog shows. onSaveInstanceState writes
     * them and onCreate reads them back, so the dialog can be rebuilt with the same text and
     * scroll offset after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Service
    private int autoPlayTrack = -1;

    // State
    private boolean autoPlayPending;
    /**
     * True when the track resource arrays need expanding. In that case the playlist is loaded,
     * expanded and saved through the playlist manager instead of being built in onCreate. It is
     * also written to the saved state.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Set by showRefreshMenu when the menu item does not exist yet. onCreateOptionsMenu then
     * expands the refresh action as soon as the item is created.
     */
    private boolean progressWhenReady; // Start refresh icon animation when refresh icon is next available
    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled. When onCreate finds
     * it restored, it loads the saved playlist with a maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;

    // Rotation
    private int rotation = -1;

    // Permission
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    /**
     * These three codes serve as permission request codes and also select the RingtoneManager type
     * in requestStoragePermission and onRequestPermissionsResult.
     */
    private static final int REQUEST_RINGTONE_SET_RINGTONE = 1;
    private static final int REQUEST_RINGTONE_SET_NOTIFICATION = 2;
    private static final int REQUEST_RINGTONE_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Walks the activity's playlist on a background thread and reconciles each cached entry in
     * AudioCacheService with the files on disk and, when a service is bound, with the service's
     * playback state. It returns whether any entry changed. The activity field must be set before
     * execute, because doInBackground reads the activity's fields directly. Being a static class,
     * it has no hidden reference to an outer instance.
     */
    static final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

        /**
         * Set by whoever creates the task. Read from the background thread in doInBackground and
         * from the UI thread in onPostExecute.
         */
        Audio71281 activity;

        @Override
        protected Boolean doInBackground(Object... objects) {
            // Becomes true on every status or downloaded-flag write below. Queuing an automatic
            // download leaves it unchanged, because that does not alter the row yet.
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Holds CacheSettings.isCacheEnabled(). The file checks below look at the disk
                // only when it is true; when it is false they treat the file as absent.
                boolean wifiOnly = CacheSettings.isCacheEnabled();
                boolean isAutoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a bound service, the loop also syncs the playing, streaming and paused
                // states. The else branch only reconciles downloaded flags.
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

                    // When the service is playing some other playlist, the service's current item
                    // is not used for matching. The samePlaylist tests further down also guard
                    // every current-row update.
                    AudioItem current =
                        samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int limit = activity.playlist.size();

                    // Checks isCancelled on each pass, so onStop's cancel(true) stops the walk
                    // part-way through instead of finishing the whole list.
                    for (int i = 0; i < limit && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        // Cache entries are keyed by the item's URI.
                        String key = item.uri;
                        boolean isCurrent = item.isSameAs(current);
                        if (activity.audioCacheService.contains(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(key);
                            // The entry claims a downloaded file. If that file cannot be
                            // confirmed, the flag is cleared. Example: the entry says downloaded
                            // but its fileName no longer exists under getFilePath, so
                            // setDownloaded(key, false) runs and the row is redrawn.
                            if (cacheItem.downloaded) {
                                boolean validFile =
                                    wifiOnly ?
                                        activity.cachedFileExists(cacheItem.fileName) :
                                        false;
                                if (!validFile) {
                                    activity.audioCacheService.setDownloaded(key, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean validFile =
                                    wifiOnly ?
                                        activity.cachedFileExists(cacheItem.fileName) :
                                        false;
                                if (validFile) {
                                    activity.audioCacheService.setDownloaded(key, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued entries for remote, non-live items are
                            // passed to downloadSimple. Local files and live streams are never
                            // downloaded.
                            if (isAutoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadSimple(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                    (!samePlaylist || !isCurrent)) {
                                activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current row takes its state from the service: STREAMING or PLAYING
                        // while it plays, PAUSED while paused. Any other service state leaves the
                        // entry unchanged. This step runs whether or not the cache already holds
                        // the key.
                        if (samePlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                CacheItem.CacheState state =
                                    activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING :
                                        CacheItem.CacheState.PLAYING;
                                activity.audioCacheService.setStatus(key, state);
                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // No service is bound, so only the downloaded-flag rules from the first branch
                    // apply. Play states are left as they are.
                    int limit = activity.playlist.size();

                    for (int i = 0; i < limit && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String key = item.uri;
                        if (activity.audioCacheService.contains(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(key);
                            if (cacheItem.downloaded) {
                                boolean validFile =
                                    wifiOnly ?
                                        activity.cachedFileExists(cacheItem.fileName) :
                                        false;
                                if (!validFile) {
                                    activity.audioCacheService.setDownloaded(key, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean validFile =
                                    wifiOnly ?
                                        activity.cachedFileExists(cacheItem.fileName) :
                                        false;
                                if (validFile) {
                                    activity.audioCacheService.setDownloaded(key, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        /**
         * Runs on the UI thread. It redraws all rows only when the walk finished without being
         * cancelled and changed at least one entry.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    // Task to get file metadata
    AudioItem pendingItem;
    /**
     * Metadata task in flight. It is cancelled from the progress dialog's cancel listener and in
     * onDestroy, and cleared by showTrackInfo.
     */
    TrackInfoTask pendingTask;
    /**
     * onStop cancels this task and sets the field back to null.
     */
    CacheSyncTask cacheTask;
    /**
     * Stream URI that hasNewHtml rejects: a live stream with this URI skips the StreamInfoTask and
     * shows empty metadata. It is volatile so writes are visible across threads, and it is saved
     * as "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Builds the share text for a row. Title "T", artist "A" and year "Y" give "T (A, Y)". Album
     * alone gives "T (B)" for album "B". A space and the URI follow when item.isRemote(). Without a
     * title, the bare URI is used. The result is always wrapped in R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Stays empty when the item is null, or when it has neither a title nor a URI. The empty
        // text is still passed through R.string.listening_to below.
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                text = title;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    // Receiver for broadcasts from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Events from the service about some other playlist are dropped, so they cannot
            // overwrite this screen's controls or rows.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant; Enum.valueOf
                // throws for any other string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing shows the pause button and resets the position to zero while the
                    // stream buffers.
                    case Preparing:
                        // Show the stream's name while buffering
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        // Reset the seek bar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // While paused, the current-time label blinks. Every other state stops the
                    // blinking and leaves the label visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A real title is blanked when playback stops, but the "no track" text is
                        // kept. Example: "Surah A" becomes "", while no_track stays as it is.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws every row, because each row reflects its own playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    // Receiver for messages from the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pridetia.quranaudiolengkap30juz.Audio71281.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Does the playlist that was just loaded match the one we're currently playing?
                boolean samePlaylist = (audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist)));

                // Remember repeat / shuffle settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Load the playlist from the shared location
                Playlist newPlaylist = Audio71281_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Restore repeat / shuffle settings
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Must run after the field is assigned: syncServicePlaylist compares the
                    // service's list against this field as well as its argument.
                    syncServicePlaylist(playlist);

                    // Set the playlist in the list view
                    refreshAdapter();

                    // Set shuffle / repeat icons
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the new playlist
                    savePlaylist();

                    // If the playlist is playing while on this activity, update the service with
                    // the new playlist.
                    if (samePlaylist) {
                        // Resets the service's start index after handing it the new list; every
                        // other place that gives the service a playlist does the same.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update the "Now Playing..." text
                    refreshPlaybackUi();

                    // If the service was paused on this list before the reload, the blinking time
                    // label is restarted, because refreshPlaybackUi stops it.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was saved, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71281.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Does the playlist that was just loaded match the one we're currently playing?
                boolean samePlaylist = (audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist)));

                // Remember repeat / shuffle settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Load the playlist from the shared location
                Playlist newPlaylist = Audio71281_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Restore repeat / shuffle settings
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Set the playlist in the list view
                    refreshAdapter();

                    // Set shuffle / repeat icons
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // If the playlist is playing while on this activity, update the service with
                    // the new playlist.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshMenu();
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71281.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71281.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING has
                // an effect here: it ends the refresh spinner. This local statusText hides the
                // field of the same name.
                String statusText = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshMenu();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Receives results from SetRingtoneService. Both actions are accepted and leave the screen
     * unchanged.
     */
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
     * Remembers the request first, then asks the user to allow system-settings writes. OK opens
     * the system screen; Cancel, back or any other button drops the pending request. The flow
     * continues in onActivityResult.
     */
    private void requestWriteSettings(final int code, final int arg) {
        pendingRequestCode = code;
        pendingRequestArg = arg;

        DialogInterface.OnClickListener clickListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the write-settings page for this package. The outcome comes back
                        // to onActivityResult under REQUEST_WRITE_SETTINGS.
                        i.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                        startActivityForResult(i, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                    }
                }
            };
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
            };
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            clickListener,
            cancelListener);
    }

    /**
     * Checks storage write permission. If it is granted, the ringtone is set at once. If not, the
     * code either explains first and then asks, or asks straight away. The permission result
     * arrives in onRequestPermissionsResult under the same code, which then reads the row from
     * pendingRequestArg.
     */
    private void requestStoragePermission(final int code, final int arg) {
        pendingRequestCode = code;
        pendingRequestArg = arg;

        int permissionState =
            ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the explanation dialog comes first. Only OK goes on to the
            // system prompt, using pendingRequestCode, which equals code here.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                    Audio71281.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            }
                        }
                    };
                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                        }
                    };
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    clickListener,
                    cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    code);
            }
        }
        else {
            // Permission is already held, so the code maps directly to a RingtoneManager type.
            // Example: code 2 with arg 5 calls setAsRingtone(5, TYPE_NOTIFICATION). An unknown
            // code does nothing, but the pending state is still cleared.
            int position;

            switch (code) {
            case REQUEST_RINGTONE_SET_RINGTONE:
                position = arg;
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_RINGTONE_SET_NOTIFICATION:
                position = arg;
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_RINGTONE_SET_ALARM:
                position = arg;
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }

            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * A single click listener handles both buttons and tells them apart by the which argument. The
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    // Toggles the current time display while playback is paused
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the label's visibility. blinkVisible holds the state to apply on the
            // next tick. Nothing happens while the label has not been looked up yet.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed on the main thread, so the runnables it posts run
     * on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Copies the service position into the seek bar and time label. It posts itself again one
     * second later for as long as the service reports playing. Once playback stops, the chain ends
     * until refreshPlaybackUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();

                // -1 means the service has no position; the label then shows "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio71281_activity_title);

        // Swaps the stub for the music controls layout. With View.NO_ID, the inflated view keeps
        // the id defined in that layout.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up the media buttons
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button;
        button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Set up the list view contents
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;

        // Restore any necessary local state
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            // A saved pending item means the progress dialog was showing. That blocks the one-day
            // reload below, the same as an open info dialog does.
            pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // The restored title goes back into the control bar at once, so refreshPlaybackUi
            // keeps it instead of the "no track" text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        // Parse the intent
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The auto-play row is read only on a fresh start. Example: a launch with
            // AutoPlayTrack=4 plays row 4 when ready, while a rotation restores with -1.
            autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

            // Check if the player has been called from the notification
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto play unless returning from a screen rotation or notification
        autoPlayPending = (bundle == null && !fromNotification);

        // Only when the manager is idle does the activity choose a source. If the manager is busy,
        // its pending broadcast will deliver the playlist instead.
        if (!Audio71281_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.isExpandable(
                    this,
                    R.array.Audio71281_track_types,
                    R.array.Audio71281_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // Reload the saved playlist only if it is older than a day
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ?
                    86400000L : 0L);
            }
            else {
                // Non-expandable playlists are built here synchronously from the resource arrays,
                // with the same id string that expandPlaylist uses, and shown right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.id = "Audio71281/playlist_496147_504518_71281";

                expander = expander.fromResources(
                    this,
                    R.array.Audio71281_track_files,
                    R.array.Audio71281_track_titles,
                    R.array.Audio71281_track_descriptions,
                    R.array.Audio71281_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshAdapter();
            }
        }
        else {
            // A restored activity already has playlistExpandable and refreshNeeded from the saved
            // state, so they are only recomputed on a fresh start.
            if (bundle == null) {
                playlistExpandable =
                    Playlist.isExpandable(
                        this,
                        R.array.Audio71281_track_types,
                        R.array.Audio71281_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion already running when the screen opens shows the refresh spinner. It
            // stops when PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
            if (Audio71281_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        // Let the hardware volume buttons adjust the music audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the colours from the toolbar theme.
        // onToolbarSwatchReady later repaints with the swatch colour.
        applyThemeColors(-1);
    }

    /**
     * The menu item id carries the list row and the group id chooses the action. Example: group 2,
     * id 5 asks to set row 5 as the notification sound. An id of -1 or an unknown group goes to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        Intent intent = null;

        int groupId = menuItem.getGroupId();

        switch (groupId) {
        // Groups 1 to 3 set ringtone, notification or alarm sounds. They start with the
        // storage-permission step when settings writes are already allowed, and with the
        // write-settings request otherwise.
        case 1:
            if (canSetRingtone) {
                if (canWriteSettings()) {
                    requestStoragePermission(
                        REQUEST_RINGTONE_SET_RINGTONE, position);
                }
                else {
                    requestWriteSettings(
                        REQUEST_RINGTONE_SET_RINGTONE, position);
                }
            }
            break;
        case 2:
            if (canSetNotification) {
                if (canWriteSettings()) {
                    requestStoragePermission(
                        REQUEST_RINGTONE_SET_NOTIFICATION, position);
                }
                else {
                    requestWriteSettings(
                        REQUEST_RINGTONE_SET_NOTIFICATION, position);
                }
            }
            break;
        case 3:
            if (canSetAlarm) {
                if (canWriteSettings()) {
                    requestStoragePermission(
                        REQUEST_RINGTONE_SET_ALARM, position);
                }
                else {
                    requestWriteSettings(
                        REQUEST_RINGTONE_SET_ALARM, position);
                }
            }
            break;
        // Shares a text line for the row, built by buildNowPlayingText. If that line is empty, the
        // app name is used instead.
        case 4:
            if (canShare) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        String title = buildNowPlayingText(item);
                        if (title.length() == 0) {
                            title =
                                getString(
                                    R.string.listening_to,
                                    AppInfo.getAppName(this, appNameResId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                    }
                    else {
                        Toast.makeText(
                            this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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
        // Remembers the row and opens the progress dialog. onPrepareDialog then starts the
        // matching metadata task.
        case 6: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
        // Download then play, for remote non-live items only. The play intent is wrapped in a
        // PendingIntent with a fresh request code, so it does not replace another pending play;
        // the cache service fires it once the file is ready.
        case 11: {
                // Download/Play
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent =
                            new Intent(
                                "com.pridetia.quranaudiolengkap30juz.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                        }
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio71281_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
                        }
                        // A second PendingIntent lets the service reload this screen's saved
                        // playlist by itself.
                        Intent loadIntent =
                            Audio71281_PlaylistManager.createLoadIntent(this, "Audio71281_playlist.json");
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent =
                            PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound, the download is started directly.
                            // Otherwise an explicit DOWNLOAD intent carries the URI, the autoplay
                            // flag and the play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, playPendingIntent);
                            }
                            else {
                                Intent downloadIntent =
                                    new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(
                                this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
        case 12: {
                // Download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadSimple(item.uri);
                        }
                        else {
                            // This fallback intent is started after the switch, together with the
                            // other intents that some cases leave in the intent variable.
                            intent =
                                new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", item.uri);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                        }
                    }
                }
                break;
            }
        // Cancelling needs the bound cache service; without it the selection does nothing.
        case 13: {
                // Cancel Download/Play
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
        case 14:
        case 15: {
                // Play
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
        // Pause and stop apply only when the row is the service's current item in this same
        // playlist. The intent they build is started after the switch.
        case 16: {
                // Pause
                boolean sameTrack =
                    (audioService != null &&
                        playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position));
                if (sameTrack) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent =
                        new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                }
                break;
            }
        case 17: {
                // Stop
                boolean sameTrack =
                    (audioService != null &&
                        playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position));
                if (sameTrack) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent =
                        new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                }
                break;
            }
        // Reset seeks to 0 when the row is the one playing, and clears its stored progress in the
        // cache. Either change redraws the rows.
        case 18:
            // Reset
            boolean update = false;

            if (audioService != null && playlist != null) {
                boolean sameTrack =
                    (playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position));
                if (sameTrack) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);
                    update = true;
                }
                if (audioCacheService != null) {
                    audioCacheService.setProgress2(
                        playlist.getUri(position), 0);
                    update = true;
                }
            }
            if (update) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            break;
        case 19: {
                // Delete
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(item.uri);
                        }
                        else {
                            intent =
                                new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", item.uri);
                        }
                    }
                }
                break;
            }
        default:
            return super.onContextItemSelected(menuItem);
        }

        // Runs the fallback service intents built by the cases above. Cases that talked to a bound
        // service directly leave it null.
        if (intent != null) {
            startService(intent);
        }

        return true;
    }

    /**
     * Builds the long-press menu for a row. Every entry uses the row position as its item id,
     * which onContextItemSelected reads back. Invalid positions get no menu entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            // Track info is offered only when the row resolves to an item.
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Set ringtone
        if (canSetRingtone && isTelephonyAvailable()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        // Set notification sound
        if (canSetNotification) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        // Set alarm sound
        if (canSetAlarm) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        // Share a link
        if (canShare) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71281_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /**
     * Back from the write-settings screen, the permission is checked again. If writes are now
     * allowed, the stored request continues with the storage step; if not, it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        boolean canWriteSettings;

        switch (requestCode) {
        case REQUEST_WRITE_SETTINGS:
            canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestArg);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
            break;
        default:
            break;
        }

        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Handle events from the player controls
    @Override
    public void onClick(View v) {
        // Handles the control-bar buttons. Play, pause and stop need a bound service. Previous and
        // next go through the service only when it is on this playlist; otherwise they just move
        // this list's cursor.
        if (v == null) {
            return;
        }

        switch (v.getId()) {
        // Hands this playlist to the service and plays its current row. Row 0 is used when there
        // is no playlist.
        case R.id.play:
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent =
                    new Intent(
                        audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int position = (playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", position);
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;
        case R.id.pause:
            if (audioService != null) {
                Intent intent =
                    new Intent(
                        audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent =
                    new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.prev: {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent =
                        new Intent(
                            audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
        case R.id.next: {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent =
                        new Intent(
                            audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
        // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new mode.
        case R.id.indicator_shuffle:
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;
        // Each tap steps repeat through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
        case R.id.indicator_repeat:
            switch (getRepeatMode()) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    /**
     * Each dialog is built once per id and reused until removeDialog. onPrepareDialog fills it
     * every time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the task, forgets the item and removes the
                // dialog, so the next request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface arg0) {
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                    break;
                }
            case DIALOG_TRACK_INFO:
                trackInfoView =
                    LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog =
                    new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both OK and cancel clear showingTrackInfo, so the next save does not
                            // record the dialog as open.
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share entry is pinned to the toolbar when showShareAction is set and removed when it
        // is not.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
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

        // The refresh entry exists only for expandable playlists. If a spinner was requested
        // before the menu existed, it starts now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshMenu();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata task and drops the service reference before the activity goes away.
     * stopBlinking leaves the time label visible.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        stopBlinking();

        super.onDestroy();
    }

    /**
     * Shuffle choices leave handled false, so the superclass is still asked after the mode
     * changes. Repeat choices count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.stop:
            handled = true;
            if (audioService != null) {
                Intent intent =
                    new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.refresh:
            handled = true;
            // The scroll position is saved before expanding, because refreshAdapter restores it
            // when the expanded list arrives.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;
        // Prefers the service's now-playing text and appends the current URI for remote items.
        // Example: text "Surah" with URI u gives the listening_to text for "Surah", then a space,
        // then u. Without a service track, the playlist's current row is used, and the app name is
        // the last fallback.
        case R.id.share:
            handled = true;
            String title = "";
            if (audioService != null && audioService.hasTrack()) {
                String streamTitle = audioService.getNowPlayingText();
                if (streamTitle != null && streamTitle.length() > 0 &&
                        !streamTitle.equals(getString(R.string.no_track))) {
                    title = getString(R.string.listening_to, streamTitle);
                }
                AudioItem current = audioService.getCurrentItem();
                if (current != null && current.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += current.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                title = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (title.length() == 0) {
                title =
                    getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
            startActivity(shareIntent);
            break;
        }

        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list scroll position, current row and playback state into the activity's
        // preferences each time the screen is left.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_TRACK_INFO:
            // Fills the info dialog from the trackInfo fields. Each optional section's heading,
            // divider line and text are shown or hidden together, depending on whether its field
            // is empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView =
                    (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text =
                        (trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                    textView.setText(text);
                }
                View heading, line;

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll offset is applied in a posted runnable, after the text has
                        // been laid out, so a restored dialog returns to where it was.
                        final ScrollView scroll =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        // Chooses how to fetch metadata. Live streams use StreamInfoTask unless hasNewHtml rejects
        // the URI, assets use AssetMetadataTask on an opened descriptor, and any other item uses
        // FileMetadataTask on its URI.
        case DIALOG_GETTING_TRACK_INFO:
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask.TrackListener listener =
                            new Audio71281MetadataListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[] { item.uri });
                    }
                    else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else {
                    pendingItem = item;
                    TrackInfoCallback listener =
                        new Audio71281TrackInfoLoadedCallback(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        pendingTask = task;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are prefixed with the playlist folder when one is set.
                            // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String path =
                                (folder != null && !"".equals(folder) ?
                                    folder + "/" + fileName :
                                    fileName);
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, TrackMetadata.empty());
                                        }
                                    });
                            }
                        }
                    }
                    else {
                        FileMetadataTask task = new FileMetadataTask(listener);
                        pendingTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            }
            else {
                // With no pending item, removal of the progress dialog is posted, so it runs after
                // onPrepareDialog has returned.
                if (handler != null) {
                    handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                }
            }
        }
    }

    /**
     * Ticks the submenu entries that match the current shuffle and repeat modes. An unknown repeat
     * mode ticks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id =
                    getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem item1 = submenu.findItem(id);
                if (item1 != null) {
                    item1.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id;

                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                case OFF:
                default:
                    id = R.id.repeat_mode_off;
                    break;
                }

                MenuItem item1 = submenu.findItem(id);
                if (item1 != null) {
                    item1.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * If permission was granted, the row saved in pendingRequestArg is set as the requested sound
     * type. Denial does nothing. The pending request is cleared in both cases.
     */
    @Override
    public void onRequestPermissionsResult(
            int code, String[] permissions, int[] grantResults) {
        int position;

        switch (code) {
        case REQUEST_RINGTONE_SET_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                position = pendingRequestArg;
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case REQUEST_RINGTONE_SET_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                position = pendingRequestArg;
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case REQUEST_RINGTONE_SET_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                position = pendingRequestArg;
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(code, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Returning from another screen re-syncs an expandable playlist: an EXPANDED status triggers a
     * new expansion, and a SAVED status reloads the file when it is older than a day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio71281_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while the dialog is showing. Otherwise the last
        // stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with the START action and registers the three receivers, each only
     * once. onStop undoes all of this.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent =
                new Intent(
                    "com.pridetia.quranaudiolengkap30juz.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71281.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71281.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71281.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71281.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Brings the controls up to date straight away; the bound-service callback refreshes them
        // again once connected.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop, unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Audio71281_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancel pending work
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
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

        // Cached views are dropped so the next refresh looks them up again. With trackTitleView
        // null, refreshPlaybackUi also rewrites the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshMenu();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        // -1 means the swatch gave no background colour. The foreground colour is applied either
        // way.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls =
                findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(fgColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Row taps play the tapped row. Negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // -1 derives the colors from the toolbar theme
    private void applyThemeColors(int newColor) {
        int fgColor;

        if (newColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                fgColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                activeTint = fgColor;
            }
        }
        else {
            activeTint = newColor;
        }

        inactiveTint = activeTint;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), activeTint);
        }

        ImageView imageView;
        TextView textView;

        imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True for any non-null key except the URI stored in lastBadHtml; false for null.
     */
    private boolean hasNewHtml(String key) {
        return key != null && !key.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file exists at the
     * service's path for it.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null &&
            fileName != null &&
            fileName.length() > 0 &&
            new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Label for a RingtoneManager type, used in error toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;

        switch (type) {
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resId);
    }

    /**
     * Asks the manager to read the saved playlist file if it is no older than maxAgeMillis. The
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent =
            new Intent(
                "com.pridetia.quranaudiolengkap30juz.Audio71281.PlaylistManager.action.LOAD",
                null, this, Audio71281_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
            "Audio71281_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Puts an empty playlist with this screen's id and modes into the shared slot, then has the
     * manager fill it from the four resource arrays and save it under the usual file name. The
     * refresh spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent =
            new Intent(
                "com.pridetia.quranaudiolengkap30juz.Audio71281.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio71281_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = "Audio71281/playlist_496147_504518_71281";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio71281_PlaylistManager.setSharedPlaylist(expander.build());

        intent.putExtra(
            "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio71281_track_files);
        intent.putExtra(
            "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio71281_track_titles);
        intent.putExtra(
            "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio71281_track_descriptions);
        intent.putExtra(
            "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio71281_track_types);
        intent.putExtra(
            "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
            "Audio71281_playlist.json");
        intent.putExtra(
            "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshMenu();
    }

    /**
     * The manager saves whatever sits in the shared slot, so the slot is filled before the SAVE
     * intent is sent.
     */
    private void savePlaylist() {
        Intent intent =
            new Intent(
                "com.pridetia.quranaudiolengkap30juz.Audio71281.PlaylistManager.action.SAVE",
                null, this, Audio71281_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
            "Audio71281_playlist.json");
        Audio71281_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    // Carries the service's current track and state over to a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // isEqualTo is checked against the playlist field, which callers have already set to
                // newPlaylist. If the service is on a different playlist, it is left untouched.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Finds the service's current track in the new list. If the service's own
                    // index no longer points at its current item, the item is looked up by
                    // identity and then by URI. Example: the service plays "b.mp3", which has
                    // moved from row 1 to row 3, so the new list's cursor is set to 3.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so its rows show playing
                // or paused correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Creates the adapter on the first call and swaps the playlist into it on later calls, then
     * restores the saved scroll position. It also starts any pending auto-play once both the
     * playlist and the service exist.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this, this, this,
                    playlist, R.layout.audio_list_row_audio71281));
        }
        else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter)adapter).setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            boolean samePlaylist;

            // The requested row takes priority over the default auto-play. Either one plays only
            // when the service is stopped, or paused on another playlist, so it never interrupts
            // playback of this list.
            if (autoPlayTrack >= 0) {
                samePlaylist =
                    playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                samePlaylist =
                    playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            else {
                // Nothing to auto-play. When the playlist or service is still missing, the pending
                // flags stay set for onServiceConnected.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Moves the cursor, hands the playlist to the service and sends the play action for the row.
     * Nothing is sent when the adapter has no item at that position or no service is bound.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;

        if (playlistAdapter != null) {
            audioItem = (AudioItem) playlistAdapter.getItem(position);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent intent =
                    new Intent(
                        audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached title view makes refreshPlaybackUi write the new track's
                // title, instead of keeping the old one.
                trackTitleView = null;
                if (serviceBound) {
                    refreshPlaybackUi();
                }
                else {
                    // Not yet bound: the play intent itself is used to bind, and
                    // onServiceConnected refreshes the controls.
                    serviceStarting = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * True when a service is bound and this screen's list matches the service's playlist. Most UI
     * updates from the service are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
            playlist != null &&
            playlist.matches(audioService.getPlaylist());
    }

    private void stopBlinking() {
        // The time label is made visible again only when it has already been looked up.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expands the refresh action view at once if the menu item exists. Otherwise it leaves
     * progressWhenReady set so onCreateOptionsMenu expands it later.
     */
    private void showRefreshMenu() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }
        else {
            startWhenReady = true;
        }
        progressWhenReady = startWhenReady;
    }

    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Rebuilds the control bar from the service. When the service is absent or playing another
     * list, everything resets to zero and "no track". Otherwise the duration, position, title and
     * button state are copied, and the one-second progress updater starts if the service is
     * playing.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // Does the playlist that we're trying to show playback info for match
        // the current one in the playback service?
        boolean unitialized =
            (audioService == null || !isPlayingCurrentPlaylist());

        if (unitialized) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        else {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service title is written only when no title view is cached or the bar shows
                // "no track"; any other existing title is kept.
                if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                }
                else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }
            // User drags seek the service only while it plays this list, but the time label always
            // follows the thumb.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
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

            boolean isPlaying =
                (audioService != null && audioService.isPlaying());
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Before API 23 (M) there is no per-app write-settings permission, so writes are treated as
     * allowed.
     */
    private boolean canWriteSettings() {
             return (
                 Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                     Settings.System.canWrite(this) :
                     true);
        }

    /**
     * A missing TelephonyManager also counts as available; only PHONE_TYPE_NONE reports no
     * telephony.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null ||
                    telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks external storage, the row, live-stream status and, for ringtones only, telephony.
     * Then it asks SetRingtoneService to copy the item in and assign it. Each failed check shows
     * its own toast instead.
     */
    private void setAsRingtone(int position, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = (playlist.isValidIndex(position) ?
                playlist.getItem(position) :
                null);
            if (item != null) {
                if (!item.type.isLiveStream()) {
                    if (isTelephonyAvailable() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(
                            this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(
                        this,
                        getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                        Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(
                    this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the mode to the service and the local list, updates the icon and stores the mode
     * name under PREF_REPEAT_MODE. Callers pass null as the message to skip the toast.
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
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        showToast(message);
    }

    /**
     * Shuffling reorders the local list. The service's list is shuffled as well, unless
     * hasSameOrder reports it already matches the local order, which avoids shuffling a shared
     * list twice. The mode is stored under PREF_PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ?
                        !audioPlaylist.hasSameOrder(playlist) : true) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        showToast(message);
    }

    /**
     * Shared preferences file for the shuffle and repeat modes. The list position uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatMode returns OFF when nothing is stored, so the playlist and service fallbacks
        // are reached only if getPrefs returns null.
        Playlist.RepeatMode result = loadRepeatMode();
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * A stored value must be a RepeatMode constant name; valueOf throws for any other string.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String stringResult =
                prefs.getString(
                    PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(stringResult);
        }

        return result;
    }

    /**
     * A stored value must be a ShuffleMode constant name; valueOf throws for any other string.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String stringResult =
                prefs.getString(
                    PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(stringResult);
        }

        return result;
    }

    /**
     * Scrolls to the row index last saved by saveListPosition, or to the top if none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int inx = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(inx);
            }
        }
    }

    private void saveListPosition() {
        int inx = 0;

        if (layoutManager != null) {
            // Records the first fully visible row. -1, meaning no row is fully visible, is stored
            // as 0. The playlist's state and current row go into the same preferences file.
            inx = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (inx == -1) {
                inx = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, inx);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            // Shuffle on keeps the current drawable and uses the active tint. Sequential, or any
            // other value, resets the drawable and uses the inactive tint.
            switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveTint;
                break;
            case SHUFFLE:
                color = activeTint;
                break;
            default:
                button.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveTint;
                button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;

            // ONE_TRACK switches to the repeat-one drawable and uses the active tint. OFF, or any
            // unknown value, uses the inactive tint. For ALL_TRACKS, the colorPrimary filter is
            // replaced by the active tint at the end.
            switch (mode) {
            case ALL_TRACKS:
                view.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                view.setColorFilter(color);
                color = activeTint;
                break;
            case ONE_TRACK:
                view.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeTint;
                break;
            case OFF:
                view.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveTint;
                break;
            default:
                view.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The view is looked up on first use, so calls made before the controls exist are ignored
     * without error.
     */
    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTimeText(String value) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    private void setTrackTitle(String value) {
        // statusText always holds the last title set, even when no view exists yet. Several
        // handlers compare it with the "no track" string.
        statusText = value;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so a quick run of mode changes replaces the visible text
            // instead of queuing several toasts. Null or empty messages show nothing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * Keys in getPrefs for the repeat and shuffle mode names.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Keys in the activity's getPreferences file for the list scroll row, playback state and
     * current track.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    private PlayerType playerType = PlayerType.STREAM;

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when the caller reports playing and the service is on this
        // playlist; otherwise the play button shows.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called with the fetched metadata, or with empty metadata. It clears the pending fields at
     * once, then on the UI thread replaces the progress dialog with the info dialog built from the
     * item and the metadata.
     */
    void showTrackInfo(
            final AudioItem item, final TrackMetadata metadata) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastInfo = "";
                    // TrackMetadata.empty() is matched by reference, so only the placeholder
                    // instance skips the stream section.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        String text = "";
                        // A stream title follows the item title after a blank line. Example:
                        // "Radio" with stream title "Surah Yasin" gives "Radio", an empty line,
                        // then "Surah Yasin".
                        if (metadata.getStreamTitle().length() > 0) {
                            text += item.title + newline + newline;
                            text += metadata.getStreamTitle();
                        }
                        else {
                            text += item.title;
                        }
                        trackInfoTitle = text;
                        // A non-zero online value picks the online status text. The listener,
                        // peak, maximum and bitrate lines follow, one per line.
                        String status =
                            getString(metadata.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        shoutcastInfo = status + newline;
                        shoutcastInfo +=
                            getString(
                                R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners) + newline;
                        shoutcastInfo +=
                            getString(
                                R.string.metadata_peak_listeners,
                                metadata.peakListeners) + newline;
                        shoutcastInfo += getString(R.string.metadata_max_listeners,
                            metadata.maxListeners) + newline;
                        shoutcastInfo +=
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections.
                    // Only the title, the stream block and the item description are shown.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }
    // Menu item displayed to refresh the playlist
    private boolean refreshNeeded;

    // Dialog id's
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Dialog ids used by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    // State
    private String statusText;

    // Service
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceRef. After the cast, the controls are
            // refreshed against the connected service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Update the UI
            refreshPlaybackUi();

            // If the service is paused on this list, the blinking time label starts straight away.
            if (audioService != null) {
                if (isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }

            // Is this playlist the same one as the one the service is playing?
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();

                // Set the service's playlist to this one
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else {
                    if (playlist.matches(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter =
                            (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                // Same auto-play rule as refreshAdapter, checked after the lists have been
                // aligned. Both pending flags are cleared here whether or not playback starts.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService field keeps its reference.
            serviceBound = false;
        }
    };
    private boolean serviceBound = false;
    /**
     * On connect, the cache service loads its main data file and merges in the activity-specific
     * cache file. Disconnecting clears the bound flag and cacheAction.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.load("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio71281_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheAction = null;
        }
    };

    private boolean cacheBound;
    private CacheSession cacheAction;

    /**
     * These capability flags start true. The context menu builder and onContextItemSelected both
     * check them before offering or running an action.
     */
    private boolean canSetRingtone = true;

    private boolean canSetNotification = true;

    private boolean canSetAlarm = true;

    private boolean canShare = true;

    private boolean showShareAction = true;

}

/*
 * Runs a playlist screen that shows tracks in a RecyclerView and controls playback through a bound
 * AudioService. A playlist is either built at once from resource arrays or loaded or expanded by
 * Audio71283_PlaylistManager, which reports back by local broadcast. Each list that arrives is
 * then lined up with whatever the audio service is playing. In the other direction,
 * AudioServiceReceiver turns the service's state, position and now-playing broadcasts into
 * seek-bar, time-label, button and blink updates. Binding and receiver registration happen in
 * onStart and are undone in onStop, and auto-play requests from the launching intent wait until
 * both the service and a playlist exist. The context menu sets a track as ringtone, notification
 * or alarm sound after a write-settings and storage-permission chain, shares text, shows track
 * metadata in two managed dialogs, and drives cache downloads.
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

public class Audio71283 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether a parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;

    /**
     * Produces "audio_event" by lower-casing the fixed type name and adding a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Looked up in onCreate without a null check, so the layout must contain R.id.recycler; many
     * handlers call recyclerView.getAdapter() directly.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows. It can be replaced by a manager broadcast or by the service's
     * own matching list, and it stays null until one of the load paths supplies a list.
     */
    private Playlist playlist;
    /**
     * View caches that start null and are looked up again by their setters; onStop and playTrack
     * reset some of them, so the next update finds the view again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession activeDialogTask;
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. Several
     * branches compare it with the no_track string to decide whether to overwrite or clear the
     * title, and it is saved in instance state.
     */
    private String statusText;
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog, captured in onSaveInstanceState and applied again
     * when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track-info dialog (id 2). showTrackInfo fills them or they are restored from
     * saved state, and onPrepareDialog reads them; an empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. It is set before showDialog(3), cleared when results
     * arrive or the lookup is cancelled, and saved in instance state, so a recreated activity
     * starts the lookup again.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata lookup; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares a live-stream location with this value; when they are equal the network
     * lookup is skipped. Volatile, so a write from another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expanding by the playlist manager; it decides whether
     * onStop saves the list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch that did not come from a notification, and consumed by
     * refreshPlaylistView or by the service connection once both playlist and service exist.
     */
    private boolean autoPlayPending;
    /**
     * Set when a configuration-change instance is retained; onPause clears it.
     */
    private boolean retainingConfig;
    /**
     * Refresh item whose action view is expanded to show expansion progress; null until the menu
     * is created or when the refresh item was removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a showRefreshAction request made before the menu existed; onCreateOptionsMenu
     * replays it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible; OK and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * serviceBoundFlag becomes true in onServiceConnected; serviceBindRequested stops onStart from
     * calling bindService again while a bind is still pending. onStop clears both after unbinding.
     */
    private boolean serviceBoundFlag = false;
    private boolean serviceBindRequested = false;


    /**
     * Builds "title (album, artist, year)" from the non-empty fields, adds the location for remote
     * items, and wraps the result in the listening_to string resource. Example: title "Track A",
     * album "B", no artist, year "2001" gives "Track A (B, 2001)".
     */
    private String getNowPlayingText(AudioItem ai) {
        String nowPlayingText = "";

        if (ai != null) {
            String title = ai.title;

            if (title != null && title.length() > 0) {
                nowPlayingText = title;
                String album = ai.album;
                String artist = ai.artist;
                String year = ai.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses appear only when at least one of album, artist or year is
                // present, and the fields inside are joined with ", " in that fixed order.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";

                    if (hasAlbum) {
                        nowPlayingText += album;

                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }

                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText += artist;

                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }

                // A remote item's location goes after a single space, so a listener can see where
                // the stream comes from.
                if (ai.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += ai.uri;
                }
            } else {
                String location = ai.uri;

                if (location != null && location.length() > 0) {
                    nowPlayingText = ai.uri;
                }
            }
        }

        // The resource wraps the text even when it is empty, so callers get the template with an
        // empty argument.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Replaced in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Feature switches checked both when the context menu is built and when an item is chosen;
     * shareMenuVisible controls the options-menu share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Taken from the toolbar swatch and used as the background of the controls bar.
     */
    private int toolbarColor;
    /**
     * Control colors. applyThemeColor replaces these starting values: defaultColor tints active
     * controls and accentColor tints inactive indicators.
     */
    private int defaultColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * The visibility the next blink tick will apply to the current-time label; it flips on each
     * tick.
     */
    private boolean titleBlinkOn = false;

    /**
     * Created with the activity, so runnables posted to it run on the UI thread; dialog work from
     * lookups goes through it.
     */
    private final Handler handler = new Handler();

    /**
     * Read from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; it is cleared
     * once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Resolved lazily in onCreate and used to build the fallback share text.
     */
    int appNameResId = -1;

    /**
     * Connection for the cache service. The service object is taken from the ServiceBinder's
     * weak-style serviceRef, then its cache records are loaded.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;
            // The first file is loaded and the second name is then passed to mergeAndDelete, so
            // the merge runs against what was just loaded.
            audioCacheService.load("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio71283_cache.dat");
        }

        // Only the bound flag and the dialog task are reset; the audioCacheService field keeps its
        // last reference.
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            activeDialogTask = null;
        }
    };

    /**
     * Each tick hides or shows the current-time label so the position blinks while playback is
     * paused; resetTitleBlink stops the timer and forces the label visible.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * On connect it syncs the controls, resumes blinking for a paused player on this list,
     * reconciles this screen's list with the service's, handles pending auto-play, and refreshes
     * the mode indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // serviceRef.get() can give null, so the code below checks audioService again before
            // using it.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBoundFlag = true;
            // Runs before the playlist sync, so the controls first show the service's existing
            // state.
            updateControls();

            if (audioService != null) {
                // A service reconnected while paused on this list restarts the blinking position.
                if (isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHandler != null) {
                        blinkHandler.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();

                // The service has no list yet: ours is handed over without starting playback.
                if (pl == null || pl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    // The service already plays a list matching ours, so this screen adopts the
                    // service's object and the two share one current index and state. When the
                    // lists don't match, the service keeps its own list.
                    if (playlist.matches(pl)) {
                        playlist = pl;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                }

                // An explicit track from the launching intent wins over the plain auto-play flag.
                // Both are cleared, so a later rebind does not start playback again. As in
                // refreshPlaylistView, playback starts only when the service is stopped, or paused
                // on a different list.
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist;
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

            // getShuffleMode and getRepeatMode read the stored preference first, so the indicators
            // reflect the user's saved choice rather than the service's.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is reset; audioService still points at the old object until onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            serviceBoundFlag = false;
        }
    };

    /**
     * Polls the service position once a second. It reschedules itself only while the service is
     * playing, so the chain ends at pause or stop, and updateControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();

                // -1 means the service has no position; ProgressBar clamps the -1 to its minimum
                // and the label shows "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // request codes 1, 2 and 3 set the track as ringtone type 1, 2 and 4
    private void ensureStoragePermission(int rtype, int trackIndex) {
        // The request is stored first, because the permission result and the rationale dialog
        // arrive later and need the track index.
        pendingPermissionType = rtype;
        pendingTrackIndex = trackIndex;

        // Legacy write-storage permission, needed before the ringtone service can write the sound
        // file.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The user declined before, so a confirm dialog explains the request. OK passes
            // pendingPermissionType on as the request code, which onRequestPermissionsResult maps
            // back to a sound type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio71283.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                break;
                            }

                            // Declining or dismissing the rationale drops the pending request, so
                            // a later permission result finds nothing to do.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            default: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The first request goes out without a rationale; rtype doubles as the request
                // code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, rtype);
            }
        } else {
            // The permission is already held, so the sound is set at once, using the same
            // code-to-type mapping as the result handler; 3 becomes type 4.
            switch (rtype) {
                case 1: {
                    setTrackAsSound(trackIndex, 1);
                    break;
                }

                case 2: {
                    setTrackAsSound(trackIndex, 2);
                    break;
                }

                case 3: {
                    setTrackAsSound(trackIndex, 4);
                    break;
                }

                default: {
                    break;
                }
            }

            // Cleared after immediate use so a stray later result does not replay it.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Uses the track index stored by ensureStoragePermission. An interrupted request arrives
        // with empty grantResults and does nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 1);
                }

                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 2);
                }

                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 4);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared for every request code, including codes passed on to
        // super.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // lines the new playlist up with the track the audio service is on and hands it to the service
    private void alignWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {
                Playlist.prepare();

                // The PLAYLIST_LOADED and PLAYLIST_EXPANDED receivers assign the loaded list to
                // the playlist field before calling here, so the service's list is compared with
                // the new list itself. When it is another object and not the same playlist either,
                // the method returns without handing anything over, and the service keeps its own
                // list.
                if (currentPlaylist != newPlaylist) {
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service list's own current index is trusted only when it still points at
                    // the item the service is playing.
                    int currentTrackIndex = currentPlaylist.getCurrentIndex();

                    if (currentTrackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();

                        if (currentTrack != null) {
                            // Lookup is by item first and then by location. Example: the service
                            // is on item X, which sits at index 5 in its list and at index 7 in
                            // the new one, so the new list's current index becomes 7.
                            currentTrackIndex = newPlaylist.indexOf(currentTrack);

                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }

                    // An index that was not found (-1) is ignored, and the new list keeps whatever
                    // current index it had.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }

                // The new list takes the service's playback state, so rows drawn from it show the
                // service's state.
                newPlaylist.playbackState = audioService.getState();
            }

            // Also reached when the service had no list at all; the list is handed over with
            // startIndex reset.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the playlist manager's load, expand, save and error broadcasts. Loaded lists are
     * read from the manager's static current playlist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pridetia.quranaudiolengkap30juz.Audio71283.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's list with
                // the old one; a service with no list counts as current.
                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Modes are read before replacement and copied onto the loaded list, so a stored
                // file cannot override the user's stored modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio71283_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // alignWithServicePlaylist may return early when the lists differ; the
                    // isCurrentPlaylist hand-over below still applies in that case.
                    alignWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saved again, so the stored file carries the modes just applied.
                    savePlaylist();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    if (audioService != null) {
                        // blink the position while the player is paused
                        if (isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                        }
                    }
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was stored, so the list is expanded from resources; the result
                // returns as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71283.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without a save, because expandPlaylist already asked the
                // manager to save after expanding.
                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio71283_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    alignWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh progress stops whether or not a list arrived.
                hideRefreshAction();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71283.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71283.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws for a name that is not one of its constants.
                String status = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");

                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        // Only expansion errors stop the refresh progress; other statuses leave
                        // the menu as it is.
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the service's broadcasts to the controls, the title and the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are dropped unless the service holds a list matching this screen's, so
            // playback of another list leaves this screen untouched.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                // The state name becomes a PlaybackState through valueOf, so the service must send
                // exact constant names.
                String state = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is loading: title from the service, pause button shown, blink
                    // stopped, position reset to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        resetTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    }

                    // updateControls sets the duration and restarts the once-a-second position
                    // polling.
                    case Playing: {
                        updateControls();
                        updatePlayButtons(true);
                        resetTitleBlink();
                        break;
                    }

                    // Paused playback shows the play button and blinks the position label.
                    case Paused:
                        updatePlayButtons(false);

                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }

                        break;

                    case Stopped:
                        // onStop clears the seekBar cache, so it is looked up again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        resetTitleBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // clear previous status from the title
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so each row can show its playing or
                // paused mark.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. Non-empty text is blanked when the player is
                // stopped and the title already shows something else, matching the Stopped case
                // above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title; a missing message leaves the title
                // as it is.
                String error = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");

                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, index valid, not a live stream, and
     * phone service present for the ringtone (type 1). Only then is SetRingtoneService started
     * with the item, the list's folder and the type. Example: type 1 on a device without phone
     * service shows the Wi-Fi toast.
     */
    private void setTrackAsSound(int position, int rtype) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (track != null) {
                    if (track.type.isLiveStream()) {
                        // getRingtoneTypeName throws for types other than 1, 2 and 4; this class
                        // only passes those.
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(rtype));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Only type 1 needs phone service; notification and alarm sounds are set
                        // without it.
                        if (!isTelephonyAvailable() && rtype == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", track);
                            serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", rtype);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(rtype));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names and throws IllegalArgumentException for
     * anything else.
     */
    private String getRingtoneTypeName(int rtype) {
        int nameRes = 0;

        switch (rtype) {
            case 1: {
                nameRes = R.string.ringtone;
                break;
            }

            case 2: {
                nameRes = R.string.notification_sound;
                break;
            }

            case 4: {
                nameRes = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(rtype));
            }
        }

        return getString(nameRes);
    }

    /**
     * A null TelephonyManager counts as available; only PHONE_TYPE_NONE counts as no phone
     * service.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @SuppressWarnings("deprecation")
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Marks the track current in this list, hands the list to the service, and starts the service
     * with the play action and the index. When no service is connected yet, only the current index
     * changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter, so the position must be a valid adapter index.
        AudioItem track = adapter != null ? (AudioItem)adapter.getItem(position) : null;

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            // Uses the service's own play action and class, so the intent reaches the running
            // service.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropped so the next setTrackTitle looks the view up again.
            trackTitleView = null;

            // Not bound yet: bind with the same intent; the connection callback then syncs the
            // controls. When already bound, the controls update now.
            if (!serviceBoundFlag) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * statusText is updated even when the title view cannot be found.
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
     * Both time setters look up their label lazily and skip the update when the layout has no such
     * view.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71283_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Delegates to the shared navigationHelper with the "material" style key.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Parent screen class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asks the playlist manager to load the stored JSON list, accepting a stored copy no older
     * than maxAgeMs; 86400000 ms is 24 hours. The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71283.PlaylistManager.action.LOAD", null, this, Audio71283_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71283_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    private void expandPlaylist() {
        // Uses the application context, so the service intent does not hold on to this activity.
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71283.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio71283_PlaylistManager.class);
        // An empty skeleton with the list id, modes and owner class is published to the manager
        // before the service starts, so the manager has a list to fill.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio71283/playlist_496147_504518_71283";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio71283_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        // The four parallel resource arrays describe each track's file, title, description and
        // type.
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71283_track_files);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71283_track_titles);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71283_track_descriptions);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71283_track_types);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71283_playlist.json");
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
        // save.
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    /**
     * The adapter is created once, with this activity as click and context-menu listener; later
     * calls only swap the list. The saved scroll position is restored, then pending auto-play runs
     * when the service is connected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The first call builds the adapter with the row layout for this screen.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio71283));
        } else {
            // re-populate the adapter
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListIndex();

        if (playlist != null && audioService != null) {
            // An explicit track index wins over the plain auto-play flag, and both are cleared
            // after one attempt.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());

                // && binds tighter than ||, so this reads stopped, or paused on another list; a
                // player paused on this list is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            } else {
                return;
            }

            // With no service yet, neither flag is cleared, so onServiceConnected can still act on
            // them.
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences shared under one fixed name for the audio screens; the list position uses
     * getPreferences instead, which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadRepeatMode yields null only when getPrefs returns null, so the playlist, service and OFF
     * fallbacks apply only then; a never-stored value reads as OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();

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

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // valueOf throws if the stored string is not a RepeatMode constant name.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, under the "PLAYLIST_MODE" key with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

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

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListState, or to row 0 when none was
     * saved.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, the list's playback state and its current index. commit
     * writes synchronously before onPause returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION, for example with an empty list, is stored as row 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor prefsEd = prefs.edit();

                if (prefsEd != null) {
                    prefsEd.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        prefsEd.putString("playerState", playlist.playbackState.name());
                        prefsEd.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEd.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a list matching this one, whether it is playing, paused or
     * stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button id; back or outside
     * taps go to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener yesNoListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, yesNoListener).setNegativeButton(android.R.string.cancel, yesNoListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playing and the service holds this list; otherwise the play
     * button shows, so exactly one of the two is visible when both exist.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean canPause = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (canPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (canPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Before Android M the system setting needs no special grant.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the request, then explains why access to system settings is needed. OK opens the
     * system screen for this app, and onActivityResult continues with the storage check.
     */
    private void requestWriteSettingsPermission(int rtype, int trackIndex) {
        pendingPermissionType = rtype;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the write-settings page of this app.
                        intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                        startActivityForResult(intent, REQ_CODE_WRITE_SETTINGS);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }

                    default: {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * -1 means no request is waiting; both are cleared together wherever a request ends.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Kept apart from the storage-permission codes 1 to 3 so onActivityResult can recognise the
     * settings screen.
     */
    private static final int REQ_CODE_WRITE_SETTINGS = 50;
    /**
     * One Toast is reused, so quick taps replace its text instead of queuing several.
     */
    private Toast toast = null;

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Sets the mode on this list and on the service's list, reshuffling on SHUFFLE, then updates
     * the indicator, stores the mode and optionally shows a toast. Switching to SEQUENTIAL only
     * changes the mode field here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service's list is reshuffled only when it is not equal to this list,
                    // which was shuffled just above.
                    if (!servicePlaylist.isEqualTo(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();

            if (prefsEd != null) {
                // Stored so getShuffleMode returns this value from now on.
                prefsEd.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEd.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the mode to the service and this list, updates the indicator, and stores it under
     * "REPEAT_MODE" for getRepeatMode.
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
            SharedPreferences.Editor prefsEd = prefs.edit();

            if (prefsEd != null) {
                prefsEd.putString("REPEAT_MODE", repeatMode.name());
                prefsEd.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * -1 means "use the toolbar theme's primary color". The accent becomes the theme's inactive
     * variant of that color, or the same color when the theme attribute is missing. Play, pause,
     * prev, next, title and time labels take the main color; both mode indicators take the accent.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (theme != 0) {
                defaultColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            defaultColor = themeColor;
        }

        // With no toolbar theme, accent and default are the same color.
        accentColor = defaultColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (theme != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), defaultColor);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);

        if (playImage != null) {
            playImage.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);

        if (pauseImage != null) {
            pauseImage.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(defaultColor);
        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);

        if (timeCurrent != null) {
            timeCurrent.setTextColor(defaultColor);
        }

        ImageView prevImage = (ImageView)findViewById(R.id.prev);

        if (prevImage != null) {
            prevImage.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView)findViewById(R.id.next);

        if (nextImage != null) {
            nextImage.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators get the accent here; updateShuffleIndicator and updateRepeatIndicator
        // recolor an active mode afterwards.
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView)findViewById(R.id.time_total);

        if (timeTotal != null) {
            timeTotal.setTextColor(defaultColor);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive accent; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the main color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            int color = 0x000000;

            switch (repeatMode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                }

                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = defaultColor;
                    break;
                }

                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = defaultColor;
                    break;
                }

                // Any other mode shows the plain icon in the accent and returns before the shared
                // tint below.
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the accent; SHUFFLE keeps the current drawable and only
     * takes the main color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            int color = 0x000000;

            switch (shuffleMode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                }

                case SHUFFLE: {
                    color = defaultColor;
                    break;
                }

                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * False for null and for the remembered location; any other location counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Fills the track-info fields and shows dialog 2. The work is posted to the handler, so it
     * runs on the UI thread whoever calls it.
     */
    void showTrackInfo(final AudioItem trackItem, final TrackMetadata md) {
        // Cleared at once, so a state save before the post runs no longer stores the pending item.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            Runnable showDialogRunnable = new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog so a later showDialog(3) builds a fresh one.
                    removeDialog(3);

                    String metadataText = "";

                    // Without metadata only the item's title is shown.
                    if (md == null || md == TrackMetadata.empty()) {
                        trackInfoTitle = trackItem.title;
                    } else {
                        String lsep = System.getProperty("line.separator");
                        // The stream title, when present, follows the track title after a blank
                        // line.
                        trackInfoTitle = md.getStreamTitle().length() > 0 ? trackItem.title + lsep + lsep + md.getStreamTitle() : trackItem.title;
                        // One line each for online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        metadataText =
                                getString(md.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                +
                                lsep +
                                getString(R.string.metadata_current_listeners, md.currentListeners, md.uniqueListeners) +
                                lsep +
                                getString(R.string.metadata_peak_listeners, md.peakListeners) +
                                lsep +
                                getString(R.string.metadata_max_listeners, md.maxListeners) +
                                lsep +
                                getString(R.string.metadata_bitrate, md.bitrate);
                    }

                    trackInfoShoutcast = metadataText;
                    // Artist, album and year are cleared, so those dialog sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    // A fresh dialog opens at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    isNewHtml(trackItem.uri);
                }
            };

            handler.post(showDialogRunnable);
        }
    }

    /**
     * Walks the playlist in the background, reconciling cache records with files on disk and with
     * the player's current track, and returns whether anything changed; onPostExecute then redraws
     * the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground dereferences it without a null check.
         */
        Audio71283 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Returns a Boolean wrapped as Object; the loops stop early once the task is cancelled.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean updateDisplay = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching disabled, downloaded files count as unavailable and their records
                // are reset.
                boolean streamAllowed = CacheSettings.isCacheEnabled();
                boolean autoDownloadAllowed = CacheSettings.isAutoDownloadEnabled();
                AudioItem playerCurrentTrack;
                boolean playerIsPlaying = false;

                if (activity.audioService != null) {
                    // True whenever the service holds a matching list, playing or not.
                    playerIsPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    playerCurrentTrack = playerIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String location = item.uri;
                            // Compared with the service's current item only when the lists match;
                            // otherwise with AudioItem.empty().
                            boolean isCurrentTrack = item.isSameAs(playerCurrentTrack);

                            if (activity.audioCacheService.contains(location)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(location);

                                // Marked downloaded but the file is gone or caching is off: the
                                // flag is cleared.
                                if (cacheItem.downloaded) {
                                    boolean sync = streamAllowed && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (!sync) {
                                        // downloaded file is no longer available
                                        activity.audioCacheService.setDownloaded(location, false);
                                        updateDisplay = true;
                                    }
                                } else {
                                    // The flag is off but the state still says DOWNLOADED: the
                                    // flag is restored when the file exists, otherwise the state
                                    // drops to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean sync = streamAllowed && activity.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                        if (sync) {
                                            // item was previously set to downloaded and file still exists on disk
                                            activity.audioCacheService.setDownloaded(location, true);
                                        } else {
                                            // downloaded file is no longer available
                                            activity.audioCacheService.setStatus(location, CacheItem.CacheState.NONE);
                                        }

                                        updateDisplay = true;
                                    }
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Queued items start downloading when auto-download is on, except
                                // live streams and items that can't be downloaded.
                                if (autoDownloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadSimple(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) &&
                                        (!playerIsPlaying || isCurrentTrack == false)) {

                                    // A row still marked playing or streaming that is not the
                                    // player's current track is set to STOPPED.
                                    activity.audioCacheService.setStatus(location, CacheItem.CacheState.STOPPED);
                                    updateDisplay = true;
                                }
                            }

                            // The current track's record mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves it
                            // unchanged.
                            if (playerIsPlaying && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(location, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(location, CacheItem.CacheState.PLAYING);
                                    }

                                    updateDisplay = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(location, CacheItem.CacheState.PAUSED);
                                    updateDisplay = true;
                                }
                            }
                        }
                    }
                } else {
                    // no audio service, so no current track
                    int size = activity.playlist.size();

                    // Without a service only the file checks run; play-state marks are not
                    // touched.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String location = item.uri;

                            if (activity.audioCacheService.contains(location)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(location);

                                if (cacheItem.downloaded) {
                                    boolean sync = streamAllowed && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (!sync) {
                                        // downloaded file is no longer available
                                        activity.audioCacheService.setDownloaded(location, false);
                                        updateDisplay = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean sync = streamAllowed && activity.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                        if (sync) {
                                            // item was previously set to downloaded and file still exists on disk
                                            activity.audioCacheService.setDownloaded(location, true);
                                        } else {
                                            // downloaded file is no longer available
                                            activity.audioCacheService.setStatus(location, CacheItem.CacheState.NONE);
                                        }

                                        updateDisplay = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return updateDisplay;
        }

        @Override
        protected void onPostExecute(final Object result) {
            // Unboxes the flag returned by doInBackground.
            boolean updateDisplay = ((Boolean)result).booleanValue();

            // Nothing is redrawn after cancellation or when no record changed.
            if (!isCancelled() && updateDisplay && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ticks the submenu entries that match the current modes before the menu shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeMenuItem != null) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL ticks the "on" entry.
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = subMenu.findItem(id);

                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts at the OFF entry, so a mode outside the three known ones ticks OFF.
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }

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

                MenuItem repeatModeItem = subMenu.findItem(id);

                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }


        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Publishes this list to the manager and asks it to write the JSON file; the list is set
     * before startService, as in expandPlaylist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71283.PlaylistManager.action.SAVE", null, this, Audio71283_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71283_playlist.json");
        Audio71283_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing until currentTimeView has been looked up; in that case the blink timer is not
     * stopped either.
     */
    private void resetTitleBlink() {
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set by the cache connection callbacks.
     */
    private boolean cacheServiceBound;

    /**
     * Expands the refresh item's action view to show progress, or, before the menu exists,
     * remembers the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean needsStart = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needsStart = false;
        }

        startProgressWhenReady = needsStart;
    }

    /**
     * Collapses the progress view and forgets any request that was waiting for the menu.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Dialog 3 is the indeterminate "getting track info" progress and dialog 2 the track-info
     * view; other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup and clears the pending
                // item; with no task running it does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }

            case 2: {
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear the flag, so onPrepareDialog stops filling the
                        // view and the state is no longer saved as showing.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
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
     * Runs on every showDialog, including when the framework shows the dialogs again after
     * recreation. Case 3 starts the lookup that matches the track's kind; case 2 fills the info
     * view from the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 3: {
                // start reading the track details for the pending item
                final AudioItem trackItem = pendingTrackItem;

                if (trackItem != null) {
                    // Live streams are queried with StreamInfoTask, unless isNewHtml rejects the
                    // location, in which case an empty metadata dialog is shown at once.
                    if (trackItem.type.isLiveStream()) {
                        if (isNewHtml(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            StreamInfoTask metadataTask = new StreamInfoTask(new Audio71283MetadataListener(this, trackItem));
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{trackItem.uri});
                        } else {
                            showTrackInfo(trackItem, TrackMetadata.empty());
                        }

                        break;
                    }

                    // Assets and other tracks share one callback that receives the loaded details.
                    pendingTrackItem = trackItem;
                    TrackInfoCallback listener = new Audio71283TrackInfoLoadedCallback(this, trackItem);

                    // Asset path is folder/location when the list has a folder. Example: folder
                    // "audio" and location "a.mp3" give "audio/a.mp3".
                    if (trackItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;

                        try {
                            String location = trackItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + location : location;
                            // openFd throws IOException when the asset can't be opened; the catch
                            // then shows the dialog with title and description only.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(trackItem, null);
                                    }
                                });
                            }
                        }

                        break;
                    }

                    // Every other track is read from its location by FileMetadataTask.
                    FileMetadataTask remoteTask = new FileMetadataTask(listener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{trackItem.uri});
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }

                break;
            }

            case 2: {
                // Skipped while the info dialog is not meant to be showing or its view has not
                // been inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView textView;
                View v;
                View vSeparator;

                // An empty title falls back to the track_has_no_title text.
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section's heading, separator and text are shown together when the value is
                // non-empty and hidden together otherwise; the same pattern repeats for album,
                // year, stream metadata and description.
                v = trackInfoView.findViewById(R.id.artist_heading);
                vSeparator = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (vSeparator != null) {
                        vSeparator.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if (vSeparator != null) {
                        vSeparator.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.album_heading);
                vSeparator = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (vSeparator != null) {
                        vSeparator.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if (vSeparator != null) {
                        vSeparator.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.year_heading);
                vSeparator = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (vSeparator != null) {
                        vSeparator.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if (vSeparator != null) {
                        vSeparator.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.shoutcast_heading);
                vSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (vSeparator != null) {
                        vSeparator.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if (vSeparator != null) {
                        vSeparator.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.description_heading);
                vSeparator = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (vSeparator != null) {
                        vSeparator.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the scroll happens after the new text is laid out; it only
                            // runs when there is a description.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if (vSeparator != null) {
                        vSeparator.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                break;
            }

            default: {

                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are dropped.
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

    /**
     * The group id encodes the action and the item id carries the row position, which
     * onContextItemSelected reads back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry is added only when the item exists; the sound and share entries
                // depend on the feature switches.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs phone service, matching the check in setTrackAsSound.
            if (ringtoneEnabled && isTelephonyAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id with the row position taken from the item id; returns true once a
     * group here handles the item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int contextPlaylistPosition = item.getItemId();

        // Items without a position belong to other menus and go to super.
        if (contextPlaylistPosition == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            // Groups 1 to 3 need write-settings access first and then the storage permission; the
            // number given is the request code, which later becomes sound type 1, 2 or 4.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, contextPlaylistPosition);
                    } else {
                        requestWriteSettingsPermission(1, contextPlaylistPosition);
                    }
                }

                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, contextPlaylistPosition);
                    } else {
                        requestWriteSettingsPermission(2, contextPlaylistPosition);
                    }
                }

                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, contextPlaylistPosition);
                    } else {
                        requestWriteSettingsPermission(3, contextPlaylistPosition);
                    }
                }

                break;

            case 4: {
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(contextPlaylistPosition);

                        if (playlistItem != null) {
                            // Share text comes from getNowPlayingText for the chosen row.
                            String nowPlayingText = getNowPlayingText(playlistItem);

                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;
            }

            case 6:
                // track info
                if (playlist != null) {
                    // Stores the item and opens the progress dialog, whose preparation starts the
                    // lookup.
                    AudioItem trackItem = playlist.getItem(contextPlaylistPosition);

                    if (trackItem != null) {
                        pendingTrackItem = trackItem;
                        showDialog(3);
                    }
                }

                break;

            case 11: {
                // download the track, then play it
                if (playlist != null) {
                    // Builds a PendingIntent that plays this row with a fresh playlist-load
                    // PendingIntent attached, then hands it to the cache service, directly when
                    // bound or through a DOWNLOAD intent otherwise, so playback starts once the
                    // file arrives.
                    AudioItem trackItem = playlist.getItem(contextPlaylistPosition);

                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent from matching an earlier
                        // one for another track.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;
                        Intent playIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", contextPlaylistPosition);
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        // The manager prefix and the load intent let the player rebuild this list
                        // when it starts from the PendingIntent.
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX", Audio71283_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio71283_PlaylistManager.createLoadIntent(this, "Audio71283_playlist.json");
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            case 12: {
                // download the track
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(contextPlaylistPosition);

                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Without a bound cache service the download is requested through a
                        // DOWNLOAD intent with autoplay off.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadSimple(trackItem.uri);
                        }
                    }
                }

                break;
            }

            case 13: {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(contextPlaylistPosition);

                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }

                break;
            }

            // Both groups play the row, like a normal row tap.
            case 14:
            case 15: {
                playTrack(contextPlaylistPosition);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause applies only when the row is the current track of the service's list.
            case 16: {
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(contextPlaylistPosition)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

                break;
            }

            // Stop follows the same rule as pause.
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(contextPlaylistPosition)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;
            }

            case 18: {
                // rewind the track to the start
                if (audioService != null && playlist != null) {
                    // Marks whether a redraw is needed after resetting progress.
                    boolean changed = false;

                    // For the playing track the player seeks to 0 and the stored progress resets
                    // too.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(contextPlaylistPosition)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(contextPlaylistPosition), 0);
                        }

                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(contextPlaylistPosition), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            case 19: {
                // delete the downloaded file
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(contextPlaylistPosition);

                    if (trackItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.delete(trackItem.uri);
                        }
                    }
                }

                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Returning true tells the menu system the item was handled.
        return true;
    }

    /**
     * On return from the write-settings screen, the permission chain continues with the stored
     * request when access is now granted and is dropped otherwise.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQ_CODE_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        // continue with the storage permission check and set the sound
                        ensureStoragePermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    // Access still missing: the pending request is dropped.
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }

                break;
            }

            default: {
                break;
            }
        }

        // Every result, including the settings one, is also passed to super.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the control-bar buttons and the two mode indicators.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, Audio71283.this, audioService.getClass());
                // Plays this list's current track, or index 0 when there is no list.
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause and stop only send intents; state changes arrive later by broadcast.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Audio71283.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio71283.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While the service holds this list, previous and next go to the service; otherwise
            // only this list's current index moves and the rows redraw, without starting playback.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, Audio71283.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio71283.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Audio71283.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio71283.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and confirms with a toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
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

    /**
     * Inflates the options menu, pins share to the toolbar or removes it, and keeps refresh only
     * for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // modify share menu item visibility
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // With refresh kept, a progress request made before the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * retValue stays false for the shuffle items and for repeat items without a list, so those are
     * also passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean retValue = false;

        switch (id) {
            // Only shows the no_current_track toast.
            case R.id.goto_current_track: {
                retValue = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.refresh: {
                // The list position is saved before the expansion replaces the rows.
                saveListState();
                expandPlaylist();
                retValue = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    retValue = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    retValue = true;
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    retValue = true;
                }

                break;
            }

            case R.id.share: {
                String nowPlayingText = "";

                // With a track in the service, share uses its now-playing text plus the location
                // for remote items; without one, it uses this list's current item.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    AudioItem item1 = audioService.getCurrentItem();

                    if (item1 != null && item1.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += item1.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // Falls back to "listening to" with the app name when no text could be built.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                retValue = true;
                break;
            }

            case R.id.stop: {
                retValue = true;
                // stop playback
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio71283.this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            default: {
                break;
            }
        }

        // super is consulted only for items not handled here.
        return retValue || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Saves the pending lookup item, the dialog flag, the info texts, the refresh-progress flags
     * and the title text, which onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live view only while the dialog shows; otherwise
        // the key is absent and onCreate defaults it to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // onPause sets this back to false.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Sets up the controls and the list, restores saved state, takes the auto-play request from
     * the intent, and starts loading, expanding or building the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get the broadcast manager instance
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Obtained before onStart registers its receivers with it.
        setToolbarTitle(R.string.Audio71283_activity_title);

        // The controls bar is a ViewStub filled with the music_controls layout.
        final ViewStub controlsView = (ViewStub)findViewById(R.id.music_controls);
        if (controlsView != null) {
            controlsView.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated root keeps the id from its own layout.
            controlsView.setInflatedId(View.NO_ID);
            View inflatedView = controlsView.inflate();

            // A failed inflate hides the stub.
            if (inflatedView == null) {
                controlsView.setVisibility(View.GONE);
            }
        }

        // Each control found in the inflated bar sends its clicks to onClick.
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


        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }


        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }

        indicatorButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoRequested = false;

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // A recreated activity restores the dialog and title state; a pending lookup counts as a
        // track-info request.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoRequested = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            AudioItem ai = savedInstanceState.getParcelable("GettingTrackInfo");
            pendingTrackItem = ai;

            if (pendingTrackItem != null) {
                trackInfoRequested = true;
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
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean noAutoPlay = false;
        Intent intent = getIntent();

        if (intent != null) {
            // The intent's track index is used only on first creation, so recreation does not
            // start playback again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            // Launches from a notification turn off the generic auto-play; an explicit
            // AutoPlayTrack still applies.
            noAutoPlay = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = savedInstanceState == null && !noAutoPlay;

        // When the manager is already loading or expanding, no new request starts; its broadcast
        // delivers the result.
        if (!Audio71283_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio71283_track_types, R.array.Audio71283_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A stored list up to 24 hours old is accepted normally; 0 is passed instead when
                // the info dialog was showing or requested.
                loadPlaylist(!showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
            } else {
                // Lists that need no expanding are built here from the resource arrays, without
                // the manager.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio71283/playlist_496147_504518_71283";
                playlistExpander = playlistExpander.fromResources(this, R.array.Audio71283_track_files, R.array.Audio71283_track_titles, R.array.Audio71283_track_descriptions, R.array.Audio71283_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();
                refreshPlaylistView();
            }
        } else {
            // A busy manager still decides the refresh item on first creation; on recreation the
            // saved flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio71283_track_types, R.array.Audio71283_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio71283_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Rotation is recorded from the default display.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // sets the default control colors
        applyThemeColor(-1);
    }

    /**
     * Binds the audio service and registers the three local receivers; each receiver is created
     * only when onStop has cleared it.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type is read again each time the screen starts.
        playerType = PodcastPreferences.getPlayerType(this);

        // A bind is requested once until onStop resets the flags; BIND_AUTO_CREATE creates the
        // service if needed.
        if (!serviceBoundFlag && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, Audio71283.this, AudioService.class);
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71283.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71283.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71283.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71283.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the connection completes, audioService is null on first start, so this shows the
        // disabled state.
        updateControls();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is stored on every pause, so restoreListIndex can use it later.
        saveListState();
        retainingConfig = false;
    }

    /**
     * Cancels a running lookup and drops the service reference before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        // Stops the blink timer so it no longer runs after the activity is destroyed.
        resetTitleBlink();
        super.onDestroy();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds and unregisters everything onStart set up, and hides the refresh
     * progress.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio71283_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Only a completed bind is undone, and both flags reset so the next onStart binds again.
        if (serviceBoundFlag) {
            unbindService(audioServiceConnection);
            serviceBoundFlag = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped and looked up again after restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * For expandable lists, the manager's stored status decides whether to expand again or reload
     * a list up to 24 hours old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio71283_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Set in onCreate and used by onStart and onStop to register and unregister the receivers.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Finds the seek bar again, then either fills all controls from the service or resets them to
     * the idle state; without a seek bar nothing changes.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Controls are live only when the service holds this list.
            boolean enabled = audioService != null && isCurrentPlaylistPlaying();

            if (enabled) {
                seekBar.setEnabled(true);

                // Without a track the bar is enabled but at 0, and the labels are left as they
                // were.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view has not been looked up yet, no text
                    // was set, or it shows no_track, so an error or status text set earlier stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Position polling starts only while playing; progressUpdater keeps itself
                    // going from there.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each call. User drags seek the player only while
                // this list is the service's, and the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if ( isCurrentPlaylistPlaying() ) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            } else {
                // Idle state: the bar is disabled at 0, times read "0:00", the title shows
                // no_track, blinking stops and the rows redraw.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad again into the content ad layout once the delayed load fires.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int headerColor) {
        // -1 means no swatch color, so the controls bar keeps its background.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // The header color goes to applyThemeColor, where -1 falls back to the toolbar theme's
        // color.
        applyThemeColor(headerColor);
    }
}

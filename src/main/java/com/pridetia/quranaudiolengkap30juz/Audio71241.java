/*
 * Runs a playlist screen that lists tracks, drives a separate playback service and offers
 * per-track actions: play, download, share, track info, and use as ringtone, notification or alarm
 * sound. The playlist is either built at once from resource arrays or, when those arrays need
 * expanding, obtained from a playlist manager service that loads, expands and saves it and answers
 * through local broadcasts. onStart binds the playback service and registers the receivers,
 * onServiceConnected hands over or adopts the playlist and runs any pending auto-play, and onStop
 * saves, unbinds and unregisters. Player controls send action intents to the service, whose state
 * broadcasts update the seek bar, the time labels and the title.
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

/**
 * Activity to play audio tracks from a playlist.
 */
public class Audio71241 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen. isParentReachable asks it whether a parent screen
     * can be reached, passing the fixed key "material".
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /**
     * Each receiver is registered in onStart only while its field is null, and is unregistered and
     * set back to null in onStop. Each start therefore registers one receiver of each kind, and
     * none stays registered after the screen stops.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate, before onStart registers anything. All three receivers go through this
     * local manager, so they only get broadcasts sent inside the app process through the same
     * manager.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and cleared in onStop. onPostExecute also checks isCancelled, so a run cancelled
     * there does not redraw the list.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of track info dialog 2, inflated in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset while the dialog is showing.
     */
    private View trackInfoView;
    /**
     * Text and scroll offset shown in the track info dialog. loadTrackInfo fills them,
     * onSaveInstanceState stores them and onCreate restores them, so a recreated screen can show
     * the same dialog content after a configuration change.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is saved as a Parcelable.
     * When a restored value is non-null and the playlist is expandable, onCreate asks the playlist
     * manager for a load with a maximum age of zero.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * The uri compared by isNewFailure: a live stream whose uri equals it is not queried for
     * stream data again. Declared volatile, so a write on one thread is visible to the next read
     * on another. Saved and restored under the "LastBad7Html" key.
     */
    volatile String lastFailedHtml;
    /**
     * True when the resource track list must be expanded by the playlist manager instead of being
     * built here. It decides whether onStop saves the playlist and whether onRestart reloads or
     * re-expands it. It also sets needRefreshAction, which keeps the refresh menu item.
     */
    private boolean playlistExpandable;

    /**
     * Set in onCreate only for a fresh launch that did not come from a notification.
     * refreshPlaylistView or onServiceConnected consumes it once, playing track 0 if the service
     * is idle, and then clears it, so a reconnect does not play again.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance, and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item from the options menu. It is null until onCreateOptionsMenu runs, and
     * stays null when no refresh is offered. startProgressWhenReady records a refresh started
     * before the menu existed, so onCreateOptionsMenu can start the animation then.
     * needRefreshAction decides whether the item is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be visible. Its OK button and its cancel clear it,
     * and it is saved with the instance state so the dialog content is only filled while it holds.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSession cacheSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the app name resource has not been looked up yet. onCreate resolves it once, and
     * both share actions use it for their fallback message.
     */
    int appNameResId = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Comparing it
     * with the no_track string tells the code whether a real title is shown.
     */
    private String statusText;

    /**
     * A set-sound request waiting on a permission or on the write settings screen. The first field
     * holds the request type (1 ringtone, 2 notification, 3 alarm) and the second the track index;
     * -1 in either means nothing is pending. The paths that finish or abandon the request reset
     * both fields.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;


    private Toast toast = null;
    /**
     * Tint colors for active and inactive controls. Both start as the same ARGB value, and
     * applyThemeColors replaces them from the toolbar theme or from the swatch text color.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Background color last applied to the music control bar by onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * serviceBound is true once onServiceConnected has run and until unbinding.
     * serviceStartRequested is true from the moment a bind is requested, so onStart does not
     * request a second bind while the first is pending. onStop resets both, but only when a
     * connection had been made.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * The first four flags gate the track context menu entries; each is checked both when the menu
     * is built and when an entry is picked. showShareMenu decides whether the options menu keeps
     * its share item.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;

    /**
     * Visibility the next blinker tick gives the current time label; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it
     * touch views on that thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra of a fresh launch intent, or -1 when absent. It
     * takes precedence over autoPlayPending and is cleared after one attempt.
     */
    private int autoPlayTrack = -1;

    private AudioService audioService;
    /**
     * Connection to the playback service. The binder is the app's ServiceBinder, whose serviceRef
     * yields the service object itself, so this screen calls its methods directly as well as
     * sending it action intents.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, final IBinder binder) {
            // The service is read through serviceRef.get(), so audioService may be null
            // here. The checks below allow for that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            // If the service is paused on this screen's playlist, the position label starts
            // blinking again, as it would after a Paused broadcast.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Playlist handoff. A service without tracks takes this screen's playlist. If the
            // service holds a matching playlist, this screen adopts that instance so both sides
            // read the same current index and state. If the service plays some other playlist,
            // neither side changes here.
            if (playlist != null && audioService != null) {
                Playlist tempPlaylist = audioService.getPlaylist();
                if (tempPlaylist == null || tempPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(tempPlaylist)) {
                    // The adapter is switched to the adopted instance too, so the list and the
                    // service read one object.
                    playlist = tempPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(tempPlaylist);
                    }
                }

                // An explicit track from the start intent takes precedence over plain auto-play of
                // track 0. Both flags are cleared, so the request plays only once even if the
                // service reconnects. As in refreshPlaylistView, playback starts only when the
                // service is stopped, or paused on another playlist.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
            // The icons are updated after the handoff, because getShuffleMode and getRepeatMode
            // fall back to the playlist or the service when no preferences object is available.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here. audioService keeps its last reference until onDestroy
            // clears it.
            serviceBound = false;
        }

    };

    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Connection to the cache service. While cacheService is set, it handles downloads, deletes,
     * progress resets and the checks in CacheSyncTask. Without it, several of these actions fall
     * back to intents sent to AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, final IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is loaded before the file named after this screen is passed to
            // mergeAndDelete.
            cacheService.load("audio_cache.dat");
            cacheService.mergeAndDelete("Audio71241_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // cacheSession is dropped together with the connection.
            cacheSession = null;
        }
    };

    /**
     * Drives the blink shown while paused. Each tick shows or hides the current time label and
     * flips blinkVisible. stopBlinking stops it and makes the label visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /*
     * Returns a share message describing the specified track, built from its title
     * and its album, artist and year, or from its URL when it has no title.
     */
    private String describeTrack(AudioItem item) {
        // Worked example: title "Song", no album, artist "Band" and year "1999" give "Song (Band,
        // 1999)"; with album "Live" as well the result is "Song (Live, Band, 1999)". A remote item
        // then gets a space and its uri appended. Without a title the bare uri is used; a null
        // item, or one with neither, gives an empty string. The result always passes through the
        // listening_to format string.
        String result = "";
        if (item != null) {
            String title = item.title;
            // Only a non-empty title gets the parenthesised details. Missing album, artist or year
            // values are left out together with their commas.
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }

                // if URL is shareable, append to the description
                if (item.isRemote()) {
                    result = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else {
                    result = title;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                result = item.uri;
            }
        }
        return getString(R.string.listening_to, result);
    }

    /*
     * Sets the given playlist item as ringtone, notification, or alarm sound,
     * requesting the storage permission first where needed.
     */
    private void setTrackAsSound(int ringtoneType, int trackIndex) {
        // The request is stored first, because the permission callback,
        // onRequestPermissionsResult, receives only the request code and needs the track index
        // kept here.
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;

        // Storage write permission is needed before the track is handed to SetRingtoneService.
        // When it has to be requested, the request code sent to the system equals ringtoneType (1
        // to 3), and onRequestPermissionsResult maps it back.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the system says a rationale is due, the user first sees a confirm dialog. OK
            // requests the permission; Cancel, back or an outside tap drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio71241.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Without a rationale the permission is requested at once, and the pending fields
                // stay set until onRequestPermissionsResult clears them.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // request 1: ringtone, 2: notification sound, 3: alarm sound (sound type 4)
            switch (ringtoneType) {
                case 1:
                    startSetRingtone(trackIndex, 1);
                    break;
                case 2:
                    startSetRingtone(trackIndex, 2);
                    break;
                case 3:
                    startSetRingtone(trackIndex, 4);
                    break;
                default:
                    break;
            }
            // The permission was already granted, so the request is done and the pending fields
            // are reset right away.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /*
     * Starts the playlist manager service to load the saved playlist file,
     * passing the maximum age the saved data may have.
     */
    private void loadPlaylistIfStale(long maxAgeMillisecs) {
        // Asks Audio71241_PlaylistManager to load the saved JSON playlist, passing the given
        // maximum age. The service answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
        // to PlaylistManagerReceiver; the second one makes this screen expand the playlist from
        // resources. Callers pass 0 or 86400000 ms, which is 24 hours.
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71241.PlaylistManager.action.LOAD",
                null, this, Audio71241_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                "Audio71241_playlist.json");

        long maxAge = maxAgeMillisecs;
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Fills in the track info fields from the fetched data and shows the
    // track info dialog on the main thread.
    void loadTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // The task and pending item are cleared at once, before the post, so an instance-state
        // save from here on no longer records a fetch in progress.
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Progress dialog 3 is removed, not just dismissed, so the next showDialog(3)
                    // builds a fresh dialog with its cancel listener.
                    removeDialog(3);
                    // This is a reference comparison with TrackMetadata.empty(), the value passed
                    // when no stream query is made. Either case shows the item title alone and no
                    // stream section.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String lineEnd = System.getProperty("line.separator");
                        String stream = "";

                        // Example: item title "Radio" and stream title "News" give "Radio", a
                        // blank line, then "News". An empty stream title leaves just "Radio".
                        trackInfoTitle = metadata.getStreamTitle().length() > 0?
                                item.title + lineEnd + lineEnd + metadata.getStreamTitle() : item.title;

                        // Non-zero online selects the online status line. The listener counts and
                        // the bitrate follow, each on its own line.
                        if (metadata.online != 0) {
                            stream += getString(R.string.metadata_status_online) + lineEnd;
                        }
                        else {
                            stream += getString(R.string.metadata_status_offline) + lineEnd;
                        }
                        stream += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineEnd +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineEnd +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineEnd +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoShoutcast = stream;
                    }
                    // Artist, album and year are set empty, so onPrepareDialog hides those three
                    // sections; only the title, stream info and description can show.
                    trackInfoYear = "";
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog(2), because onPrepareDialog fills
                    // the view only while it is true.
                    showDialog(2);
                    isNewFailure(item.uri);
                }
            });
        }
    }

    /*
     * Sets the shuffle mode to one of the supported types (sequential/shuffle) and
     * updates UI to reflect the shuffle mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // The local playlist takes the mode first and is reshuffled when switching to SHUFFLE.
        // Switching to SEQUENTIAL only changes the field here.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            switch (shuffleMode) {
                case SHUFFLE:
                    playlist.shuffle();
                    break;
            }
        }
        // The service may hold a different Playlist instance, so it gets the same mode, and
        // playback follows the new setting.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            boolean shuffle = false;
            switch (shuffleMode) {
                case SHUFFLE:
                    // With no local playlist, the service's list is always shuffled. With one, the
                    // service's list is shuffled only when hasSameOrder reports a difference. This
                    // way a list that is the same instance, already shuffled above, is not
                    // shuffled a second time.
                    shuffle = playlist != null? !servicePlaylist.hasSameOrder(playlist) : true;
                    break;
            }
            if (shuffle) {
                servicePlaylist.shuffle();
            }
        }
        // The mode is stored by enum name under PLAYLIST_MODE. readShufflePref reads it back with
        // valueOf, and getShuffleMode prefers it over the playlist's own field. commit writes the
        // change synchronously.
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAppPrefs();
        SharedPreferences.Editor editor = prefs != null? prefs.edit() : null;
        if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
        }

        // A null or empty message shows nothing, which the options menu path relies on when it
        // passes null.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /*
     * Updates shuffle indicator icon based on specified shuffle mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE only tints the current image with the active color. SEQUENTIAL also resets the
        // image to the plain shuffle icon before tinting it with the inactive color. Nothing
        // happens when the view is absent.
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /*
     * Sets the repeat mode and updates UI to reflect the repeat mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The service gets the mode through its setter, while the local playlist field is assigned
        // directly. Then the icon and the stored preference follow, as in setShuffleMode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAppPrefs();
        SharedPreferences.Editor editor = prefs != null? prefs.edit() : null;
        if (editor != null) {
            // Stored by enum name under REPEAT_MODE, so readRepeatPref can read it back with
            // valueOf.
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /*
     * Updates repeat indicator icon based on specified repeat mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            // ALL_TRACKS and OFF share the plain repeat image and differ only in tint; ONE_TRACK
            // switches to the repeat-one image.
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /*
     * Shows a confirmation dialog containing the specified message. This method
     * is used before permission requests.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmHandler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        // One listener serves both buttons and tells them apart by the which argument. The cancel
        // listener covers a back press or an outside tap.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmHandler)
                .setNegativeButton(android.R.string.cancel, confirmHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * From API 23 (M) on, writing system settings is a special permission checked at run time.
     * Below that it is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as available. Only PHONE_TYPE_NONE, a device without voice
     * telephony, returns false. The result hides the ringtone context entry and makes
     * startSetRingtone refuse ringtones.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so this is true only when shared
        // storage is mounted with read and write access.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /*
     * Returns the label for the given ringtone type.
     *
     * @param type The requested ringtone type.
     */
    private String getRingtoneTypeLabel(int type) {
        // Accepts the sound types passed to startSetRingtone: 1 ringtone, 2 notification and 4
        // alarm. Any other value, including request code 3, throws IllegalArgumentException.
        int labelRes = 0;
        switch (type) {
            case 4:
                labelRes = R.string.alarm_sound;
                break;
            case 2:
                labelRes = R.string.notification_sound;
                break;
            case 1:
                labelRes = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(labelRes);
    }

    private void startRefreshAnimation() {
        // If the menu has not been built yet, the request is remembered, and onCreateOptionsMenu
        // starts the animation once refreshMenuItem exists.
        startProgressWhenReady = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Collapsing the action view ends the animation. The remembered request is dropped as well, so
     * a later menu rebuild does not start it again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /*
     * Updates the UI based on the current service status. This typically includes
     * updating which buttons are enabled and the current track title.
     */
    private void updatePlayerUi() {
        // The seek bar is looked up on each call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With no service, or a service playing another playlist, the controls reset to a
            // zeroed and disabled state with the no_track title, and the list is redrawn.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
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
                return;
            }

            seekBar.setEnabled(true);
            // With a track loaded, the seek bar range is the track duration, in the units the
            // position uses. A -1 from either call is shown as "0:00".
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // A title is taken from the service only when none is shown yet, so a title or
                // error message set by a broadcast is not replaced.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int playerPosition = audioService.getCurrentPosition();
                String seekPosition = "0:00";
                if (playerPosition != -1) {
                    seekBar.setProgress(playerPosition);
                    seekPosition = TimeFormatter.format(playerPosition);
                }
                else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(seekPosition);
                int trackDuration = audioService.getDuration();
                String totalTime = trackDuration != -1? TimeFormatter.format(trackDuration) : "0:00";
                setTotalTimeText(totalTime);
                if (audioService.isPlaying()) {
                    // Starts the once-a-second progress loop; progressUpdater reposts itself while
                    // the service keeps playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            // Seeks the service when the user drags the knob.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                    // fromUser filters out this class's own setProgress calls, which would
                    // otherwise seek the service to the position it just reported.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(position);
                        }
                        // The label follows the knob even when the service plays another list,
                        // while seeking is limited to this screen's playlist.
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean istrue) {
        // Toggle the visibility of pause/play buttons.
        final boolean pauseAllowed = istrue && isPlayingCurrentPlaylist();
        if (playButton == null){
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pauseAllowed) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null ){
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pauseAllowed) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // The loop ends when the service reference is gone, when onStop has cleared seekBar,
            // or when playback has stopped.
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int playerPosition = audioService.getCurrentPosition();
                // -1 means the player reports no position; the label then reads "0:00".
                if (playerPosition != -1) {
                    seekBar.setProgress(playerPosition);
                    setCurrentTimeText(TimeFormatter.format(playerPosition));
                }
                else {
                    seekBar.setProgress(playerPosition);
                    setCurrentTimeText("0:00");
                }
                final boolean playing = audioService.isPlaying();
                if (playing) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names for the base activity come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71241_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label, reported together with the screen title for analytics.
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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

    /**
     * The empty body means leaving the screen by the home key runs nothing here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else that needs it; onStart, which runs after onCreate, registers
        // all receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up layout.
        setToolbarTitle(R.string.Audio71241_activity_title);
        // The music control bar is inflated into the stub. NO_ID keeps the id defined inside the
        // inflated layout instead of giving the view a new one.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility. The other controls only need a click listener, which routes to onClick.
        if (playButton == null){
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton !=null){
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null ){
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

        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setOnClickListener(this);
        }

        ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setOnClickListener(this);
        }

        // The recycler view is used without a null check, so the layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean retrieving = false;
        // Restores the track info data, the title text and the menu flags written by
        // onSaveInstanceState, under the same keys.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastFailedHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a fetch was interrupted by the configuration change.
            retrieving = this.pendingTrackInfoItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If user started activity from a notification, the intent
        // may include automatic play details.
        boolean startedFromNotification = false;
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // Auto-play data is read only on a fresh launch. After a configuration change the
            // saved state is non-null, so the recreated screen does not start the track again.
            // Example: a launch with AutoPlayTrack 2 and no saved state sets autoPlayTrack to 2.
            autoPlayTrack = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            startedFromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        // A fresh launch that did not come from a notification sets autoPlayPending; a
        // notification launch or any recreation leaves it false.
        autoPlayPending = savedInstanceState == null && !startedFromNotification;

        // When the playlist manager is not already loading, an expandable list is requested from
        // it, and any other list is built here from the resource arrays and shown at once.
        if (!Audio71241_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio71241_track_types,
                    R.array.Audio71241_track_files);
            if (this.playlistExpandable) {
                needRefreshAction = true;
                // reload only when the saved playlist is older than a day, unless track info is pending
                long maxCacheAge = retrieving || showingTrackInfo ? 0 : 86400000L;
                loadPlaylistIfStale(maxCacheAge);
            }
            else {
                // A list that needs no expanding is built directly from four parallel resource
                // arrays (files, titles, descriptions, types), with the stored shuffle and repeat
                // modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio71241/playlist_496147_504518_71241";
                expander = expander.fromResources(this,
                        R.array.Audio71241_track_files,
                        R.array.Audio71241_track_titles,
                        R.array.Audio71241_track_descriptions,
                        R.array.Audio71241_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // The id is reassigned before build, so the built playlist carries the class name.
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else {
            // A load is already running, for example after a rotation. The flags then come from
            // the saved state, so they are computed here only when there is none.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio71241_track_types,
                        R.array.Audio71241_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // If the manager is expanding, the refresh animation starts now, or is queued until
            // the menu exists.
            if (Audio71241_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Make the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation at creation is recorded in lastRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the colors from the toolbar theme until a swatch arrives
        // through onToolbarSwatchReady.
        applyThemeColors(-1);
    }


    /*
     * Sets text for track title, where allowed.
     */
    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so checks against no_track see the
        // last requested title.
        statusText = title;
        // onStop and playTrackAt clear the cached view, so it is looked up again on the next call.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /*
     * Sets text for current play position.
     */
    private void setCurrentTimeText(String timeText) {
        // Looked up on first use, then cached.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /*
     * Sets text in total time view, where allowed.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void stopBlinking() {
        // Does nothing before the current time view has been looked up. Otherwise the blinker
        // stops and the label is forced visible, whatever the last tick left.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE); // make sure position is always readable
        }
    }

    private void expandPlaylist() {
        // Asks Audio71241_PlaylistManager to expand the resource track list. A playlist built with
        // only the id, source and modes is first set as the manager's current playlist. The
        // service then gets the four resource array ids and the JSON file name, with a flag to
        // save after expanding. The answer is PLAYLIST_EXPANDED, or an ERROR broadcast with status
        // ERROR_EXPANDING; both stop the refresh animation started here.
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71241.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio71241_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio71241/playlist_496147_504518_71241";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio71241_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio71241_track_files);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio71241_track_titles);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio71241_track_descriptions);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio71241_track_types);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                "Audio71241_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // starts the playlist manager service and returns immediately
        startService(intent);

        startRefreshAnimation();
    }

    /*
     * Refreshes the playlist adapter to reflect the current playlist and
     * starts any pending automatic playback.
     */
    private void refreshPlaylistView() {
        // The adapter is created on the first call and reused after that; later calls only give it
        // the new playlist.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio71241));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved scroll position is restored whenever the list content is set.
        restoreListPosition();
        // Auto-play runs only with both a playlist and a connected service; otherwise the flags
        // stay set for onServiceConnected. An explicit track wins over track 0. Example:
        // autoPlayTrack 3 with the service stopped plays track 3 and clears both flags. With the
        // service paused on this same playlist nothing plays, but the flags are still cleared.
        if (playlist != null && audioService != null) {
            boolean isSame = false;
            if (autoPlayTrack >= 0) {
                isSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Nothing requested: return early without touching the flags.
                if (!autoPlayPending) {
                    return;
                }
                isSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /*
     * Hands the given playlist to the audio service, keeping the service's current
     * track selected in it when the service plays a matching playlist.
     */
    private void syncTracks(Playlist newPlaylist) {
        // Hands newPlaylist to the service. If the service's playlist differs from the playlist
        // field but matches the new list, the new list first takes over the service's current
        // track. If it matches neither, the method returns and the service keeps its own list. The
        // callers in PlaylistManagerReceiver assign the field before calling, so there playlist
        // and newPlaylist are the same object.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while it still points at the service's
                    // current item. Otherwise the item is searched for in the new list, first as
                    // an object and then by uri. Example: the current item's uri sits at position
                    // 7 of the new list, so index becomes 7. Only an index that isValidIndex
                    // accepts is set.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list whenever the service
                // had a playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Returns false without a cache service or with a null or empty name. Otherwise the cache
     * service supplies the path, and the file's existence is checked on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the ones setTrackAsSound sent, and code 3 maps to sound type 4
        // as it does there. An empty result array, as on a cancelled request, counts as denied.
        // The pending fields are cleared after every result, including codes handed to the base
        // class.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void startSetRingtone(int trackIndex, int ringtoneType) {
        // The checks run in order: shared storage mounted, a playlist, a valid track, not a live
        // stream, and for ringtones only, telephony. Each failure shows a long toast. Success
        // starts SetRingtoneService with the item, the playlist folder and the sound type; its
        // answers go to SetRingtoneReceiver.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }
                if (selectedItem != null) {
                    if (!selectedItem.type.isLiveStream()) {
                        if (!isTelephonyAvailable() && ringtoneType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                    else {
                        final String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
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
            final String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play:

                // Play hands this screen's playlist to the service and asks it to play the current
                // index, or 0 when there is no playlist. Without a service the click does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(this.playlist);
                    audioService.startIndex = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX",
                            playlist != null? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.prev:
                // When the service plays this playlist, prev and next go to the service. Otherwise
                // only the local current index moves and the list is redrawn; nothing is played.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE, starting from the mode getShuffleMode
                // returns, and shows a toast for the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the mode
                // getRepeatMode returns.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
                        break;
                }
            break;
        }
    }

    // Selects the given track and asks the audio service to play it.
    //
    // @param trackIndex Index of the track in the playlist.
    private void playTrackAt(int trackIndex) {
        // The index is set even when the service is missing, so a later press of the Play button
        // starts from this track.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter. Without an adapter or a service nothing is sent.
        AudioItem audioItem = adapter != null?
                (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(this.playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            // The play intent is passed to startService. When not yet bound, the same intent is
            // used to bind, so onServiceConnected later refreshes the screen; when bound, the
            // screen refreshes at once.
            Intent startIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            startIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);
            // Dropping the cached title view makes setTrackTitle look it up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerUi();
            }
        }
    }

    // Builds the context menu for a track item.
    //
    // @param menu The menu that will be displayed.
    // @param trackIndex Index of the selected track.
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Group ids encode the action and item ids carry the track index, which
        // onContextItemSelected reads back. The groups are 6 track info (only when the item
        // exists), 1 ringtone (only with telephony), 2 notification, 3 alarm and 4 share. Nothing
        // is added for an invalid index.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, ContextMenu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && isTelephonyAvailable()) {
                menu.add(1, trackIndex, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, trackIndex, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, trackIndex, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, trackIndex, ContextMenu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    // Handles clicks on one of the tracks in the playlist.
    @Override
    public void onItemClick(int trackIndex) {
        // Negative indexes are ignored; any other index goes straight to playTrackAt.
        if (trackIndex < 0) {
            return;
        }
        playTrackAt(trackIndex);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    // Handles clicks on one of the context menu items for a playlist track.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // The item id is the track index set in onCreateItemContextMenu, and the group id selects
        // the action. An id of -1, or an unknown group, goes to the base class.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {

                // Sound entries: without write-settings access the user is first sent to the
                // system screen and onActivityResult retries. With access, setTrackAsSound goes on
                // to the storage permission step.
                case 1:
                    if (showRingtoneOption) {
                        if (!canWriteSettings()) {
                            requestWriteSettings(1, trackIndex);
                        }
                        else {
                            setTrackAsSound(1, trackIndex);
                        }
                    }
                    break;

                case 2:
                    if (showNotificationOption) {
                        if (!canWriteSettings()) {
                            requestWriteSettings(2, trackIndex);
                        }
                        else {
                            setTrackAsSound(2, trackIndex);
                        }
                    }
                    break;

                case 3:
                    if (showAlarmOption) {
                        if (!canWriteSettings()) {
                            requestWriteSettings(3, trackIndex);
                        }
                        else {
                            setTrackAsSound(3, trackIndex);
                        }
                    }
                    break;

                case 4:
                    if (showShareOption) {
                        // Share sends the plain text built by describeTrack through ACTION_SEND. A
                        // missing playlist or item shows a toast and sends nothing.
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                String trackMessage = describeTrack(selectedItem);
                                if (trackMessage.length() == 0) {
                                    trackMessage = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }
                                share = new Intent(android.content.Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(android.content.Intent.EXTRA_TEXT, trackMessage);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the chosen track.
                case 14:
                case 15:
                    playTrackAt(trackIndex);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause and stop act only when the chosen track is the service's current track
                    // in this playlist; otherwise nothing is sent.
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case 18:
                    // Restart: on the current track the service seeks to 0 and the cached progress
                    // resets. On another track only the cached progress resets, and only with a
                    // cache service. The list is redrawn when either happened.
                    boolean updateList = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            }
                            updateList = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            updateList = true;
                        }
                        if (updateList) {
                            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 11:
                    // Download, then play: the play request for this track, playlist id, manager
                    // prefix and title is wrapped in a PendingIntent handed to the cache service.
                    // It carries a second PendingIntent that loads the saved playlist file.
                    // Separate request codes from IdGenerator keep the two PendingIntents apart.
                    // Without a cache service the same request goes out as a DOWNLOAD intent with
                    // AUTOPLAY set.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // downloads the file and plays it once downloaded
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = selectedItem.title;

                            Intent playIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio71241_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio71241_PlaylistManager.createLoadIntent(this, "Audio71241_playlist.json");

                            PendingIntent loadPending = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT", loadPending);

                            PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPending != null) {
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.uri, false, true, playPending);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", playPending);
                                    startService(downloadIntent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    // Download only. The intent fallback sets AUTOPLAY to false, and live streams
                    // or items that are not downloadable are skipped.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadSimple(selectedItem.uri);
                                }
                                else {
                                    final boolean AUTOPLAY = false;
                                    Intent downloadIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", AUTOPLAY);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancel needs a cache service; there is no intent fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;

                case 19:
                    // Delete uses the cache service or, without it, a DELETE intent carrying the
                    // item uri.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.delete(selectedItem.uri);
                            }
                            else {
                                Intent deleteIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", selectedItem.uri);
                                startService(deleteIntent);
                            }
                        }

                    }
                    break;

                case 6:
                    // Track info: the item is stored and progress dialog 3 is shown;
                    // onPrepareDialog for dialog 3 starts the fetch.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            this.pendingTrackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the action bar with its icon, or removed entirely when
        // showShareMenu is false.
        if (showShareMenu) {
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
        // The refresh item exists only when needRefreshAction is set. A refresh started before the
        // menu was built begins its animation now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the base class's own overload, passing false as its flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again once the base class signals its delayed ad load.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void applyThemeColors(final int textColor) {
        int themeResId = 0;
        // -1 means no swatch color: the active color becomes the primary color of the toolbar
        // theme, or stays as it was if no theme is set. The inactive color is derived from the
        // active one through the same theme, or equals it without a theme.
        if (textColor == -1) {
            themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else {
            activeColor = textColor;
        }

        // get theme colors for inactive
        inactiveColor = activeColor;
        themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
        }
        ImageView icon;
        icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
            textView = (TextView) findViewById(R.id.track_title);
            if (textView != null) {
                textView.setTextColor(activeColor);
            }
        textView =  (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // later apply the tint for the actual mode.
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /*
     * Reads the saved list position from preferences and scrolls
     * the recycler view to it.
     */
    private void restoreListPosition() {
        // getPreferences uses a file private to this activity class, separate from getAppPrefs.
        // The listIndex key is written by saveListPosition, and the default 0 scrolls to the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference wins. readRepeatPref returns null only when no preferences object
        // is available; then the playlist, the service and finally OFF are tried, in that order.
        Playlist.RepeatMode mode = readRepeatPref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: the stored preference, then the playlist, the service, and
        // SEQUENTIAL last.
        Playlist.ShuffleMode mode = readShufflePref();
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

    private Playlist.RepeatMode readRepeatPref() {
        SharedPreferences prefs = getAppPrefs();
        // getString defaults to OFF's name, so an empty file yields OFF. setRepeatMode writes the
        // value with name(), which valueOf reads back.
        return prefs != null?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode readShufflePref() {
        SharedPreferences prefs = getAppPrefs();
        return prefs != null?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private SharedPreferences getAppPrefs() {
        // The modes live in a preference file whose name is not tied to this class, while the list
        // position uses getPreferences.
        return this.getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
    }

    // Shows the given message as a toast, reusing a single toast instance.
    private void showToast(String message) {
        // One Toast is reused, so quick toggles replace its text instead of queuing several
        // toasts.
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

    /*
     * Saves position of the first visible list item together with the
     * playlist's playback state and current track.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Records the first fully visible row, or 0 when none is fully visible, together with
            // the playlist's playback state name and current index. commit writes synchronously.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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

    private void savePlaylist() {
        // The manager reads the playlist from the static setCurrentPlaylist slot, so the slot is
        // filled before the SAVE intent is sent.
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71241.PlaylistManager.action.SAVE",
                null, this, Audio71241_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                "Audio71241_playlist.json");
        Audio71241_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Returns true if this activity's playlist is the one loaded in the audio service,
    // so that this activity may control the current playback.
    private boolean isPlayingCurrentPlaylist() {
        // Only playlist.matches decides here, so a matching playlist counts even when it is a
        // separate instance.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react. EXPANDED status runs the expansion again, SAVED reloads if
        // the saved file is older than 24 hours, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio71241_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys must match those read in onCreate. The pending item is stored only when
        // non-null, and onCreate then reads back null.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read from the live view, so the restored dialog scrolls
        // back to where the user was.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved on each stop, unless a save is already running.
        if (playlistExpandable && !Audio71241_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds only when bound. serviceStartRequested is reset together with serviceBound, so
        // the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStartRequested = false;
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

        // Clearing seekBar ends the progress loop at its next tick and makes updatePlayerUi look
        // the views up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    private static String getEventKey() {
        // Builds the fixed key "audio_event" from the lowercase type name.
        String lower = "Audio".toLowerCase();
        return lower + "_event";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to service and start it if not running
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The filter lists the five service broadcasts that AudioServiceReceiver tells apart by
        // action.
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
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71241.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71241.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71241.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71241.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // The UI is refreshed at once with whatever service reference remains from before;
        // onServiceConnected refreshes it again once connected.
        updatePlayerUi();
    }

    /*
     * Brings the cache states of the playlist items in line with the cached
     * files and with the audio service's playback.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * The task reads the activity's fields through this reference, so it must be set before
         * execute.
         */
        Audio71241 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Brings the cache record of each playlist item in line with the files on disk. A
            // record flagged downloaded whose file is gone, or with caching disabled, loses the
            // flag. A DOWNLOADED state without the flag gains the flag when the file exists, and
            // is reset to NONE otherwise. dirty records any change, so onPostExecute redraws the
            // list.
            Playlist currentPlaylist = activity.playlist;
            Boolean dirty = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean cacheFileExists = cacheEnabled &&
                                            activity.cacheFileExists(cacheItem.fileName);
                                    if (!cacheFileExists) {
                                        activity.cacheService.setDownloaded(url, false);
                                        dirty = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists = cacheEnabled &&
                                            activity.cacheFileExists(cacheItem.fileName);
                                    if (cacheFileExists) {
                                        activity.cacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                CacheItem.CacheState downloadState = cacheItem.state;
                                // With auto-download on, queued items that are downloadable and
                                // not live streams are started. Items still marked PLAYING or
                                // STREAMING that are not the service's current track in this
                                // playlist become STOPPED.
                                if (autoDownload && downloadState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadSimple(item.uri);
                                    }
                                }
                                else if ((downloadState == CacheItem.CacheState.PLAYING ||
                                        downloadState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                            // the item playing in the service reflects the service's state
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    state = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    continue;
                                }
                                activity.cacheService.setStatus(url, state);
                                dirty = true;
                            }
                        }
                    }
                }
                else { // just check whether the cached files still exist
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean cacheFileExists = cacheEnabled &&
                                            activity.cacheFileExists(cacheItem.fileName);
                                    if (!cacheFileExists) {
                                        activity.cacheService.setDownloaded(url, false);
                                        dirty = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists = cacheEnabled &&
                                            activity.cacheFileExists(cacheItem.fileName);
                                    if (cacheFileExists) {
                                        activity.cacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return dirty;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The cast and unboxing expect the Boolean that doInBackground returns.
            Boolean dirty = (Boolean) result;
            // update the list if any state changed
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /*
     * Responds to state change notifications sent through LocalBroadcastManager
     * by AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts about a playlist other than the one shown here.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // STATE_CHANGED carries the state name, parsed with valueOf. Stopped zeroes the
            // position and clears the title to empty, unless it already reads no_track. Preparing
            // shows the service title and the pause button. Playing refreshes everything, and
            // Paused shows play and starts the blink.
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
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
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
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
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }

                // refresh the list so the items show the new playback state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                // Ignored until a seek bar has been looked up into the field.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }

            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. While the service is stopped a real title is blanked
                // instead, as in the Stopped case; example: stopped with "Track 1" shown turns the
                // title into "".
                String newTitle = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                if (newTitle == null || newTitle.length() == 0) {
                    newTitle = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newTitle = "";
                    }
                }
                setTrackTitle(newTitle);
            }

            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do here
            }

            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                // The error message replaces the title and stays there, since updatePlayerUi does
                // not replace a title that is not no_track.
                String errorMessage = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /*
     * Receives cache service notifications; nothing is done with them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /*
     * Receives results from the set ringtone service; nothing is done with them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            }

            else if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    /*
     * Receives playlist load, expand, save and error notifications from the
     * playlist manager service and updates the shown playlist.
     */
    public class  PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pridetia.quranaudiolengkap30juz.Audio71241.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it tells whether the service had no
                // playlist or one matching the old list. The stored modes then override those of
                // the loaded file.
                boolean servicePlaylistMatches = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio71241_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The loaded list is synced with the service, shown, and saved back to its
                    // file.
                    syncTracks(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    // A service that had no list, or the old list, now gets the loaded instance.
                    if (servicePlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            else if ("com.pridetia.quranaudiolengkap30juz.Audio71241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The list could not be loaded, so it is expanded from the resource arrays
                // instead.
                expandPlaylist();
            }

            else if ("com.pridetia.quranaudiolengkap30juz.Audio71241.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, but without a save, because the expand request already
                // asked the manager to save. The animation stops even when no playlist arrived.
                boolean servicePlaylistMatches = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio71241_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncTracks(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (servicePlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }

            else if ("com.pridetia.quranaudiolengkap30juz.Audio71241.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            }

            else if ("com.pridetia.quranaudiolengkap30juz.Audio71241.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The local statusText holds a status name and hides the field of the same name,
                // so the title is left alone. Only ERROR_EXPANDING has an effect: it stops the
                // refresh animation.
                String statusText = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so restoreListPosition finds it next time.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDestroy() {
        // A running fetch is cancelled and the blink stopped before the activity goes; the service
        // reference is dropped last.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        stopBlinking();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    // Dialog 2 shows the track info, dialog 3 is the progress shown while it is fetched.
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs. Dialog 2 is the info dialog, inflated on each creation into
        // trackInfoView; both its OK button and its cancel clear showingTrackInfo. Dialog 3 is an
        // indeterminate progress dialog whose cancel aborts a running fetch and removes the
        // dialog, so a fresh one is built next time.
        Dialog result = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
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
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                result = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                result = super.onCreateDialog(id);
        }
        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section (artist, album, year, stream info, description) shows its heading,
                // line and text only when its string is non-empty. A missing title shows
                // track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0?
                                        trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                    heading =   trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                            // The scroll is posted so it runs after layout, once the description
                            // text has been set.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
            case 3:
                // Starts the fetch that suits the item: a stream query for live streams, and an
                // asset or file metadata task otherwise. The running task is kept in
                // trackInfoTask, so the progress dialog's cancel and onDestroy can stop it.
                AudioItem item = this.pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose uri equals lastFailedHtml is not queried again; the
                        // dialog shows with empty metadata instead.
                        if (isNewFailure(item.uri)) {
                            final String currentURL = item.uri;
                            this.pendingTrackInfoItem = item;
                            final StreamInfoTask.TrackListener tracklink =
                                    new Audio71241MetadataListener(this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(tracklink);
                            this.trackInfoTask = streamTask;
                            String[] urls = {currentURL};
                            streamTask.execute(urls);
                        }
                        else {
                            // show the track info dialog without stream metadata
                            loadTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else {
                        this.pendingTrackInfoItem = item;
                        final TrackInfoCallback tracklink = new Audio71241TrackInfoLoadedCallback(this, item);
                        // Each task reports to a callback created with this activity and the item.
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(tracklink);
                            this.trackInfoTask = assetTask;
                            try {
                                String path = item.uri;
                                // Asset paths are relative to the playlist folder. For example,
                                // folder "a" and URL "b.mp3" open "a/b.mp3". A null or empty
                                // folder leaves the URL unchanged.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor assetFile = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{assetFile});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Audio71241ShowTrackInfoRunnable(this, item));
                                }
                            }
                        }
                        else {
                            FileMetadataTask fileTask = new FileMetadataTask(tracklink);
                            this.trackInfoTask = fileTask;
                            String filename = item.uri;
                            fileTask.execute(new String[]{filename});
                        }
                    }
                }
                else {
                    // With no pending item, an error runnable is posted instead.
                    if (mainHandler != null) {
                        mainHandler.post(new Audio71241TrackInfoErrorRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Example: with lastFailedHtml "x", the url "x" gives false and the url "y" gives true. A null
     * url gives false.
     */
    private boolean isNewFailure(String url) {
        return url != null && !url.equals(lastFailedHtml);
    }

    // Checks the menu items matching the current shuffle and repeat modes.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes. OFF, or any
        // repeat mode not listed, checks repeat_mode_off.
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu submenu = shuffleMode.getSubMenu();
            if (submenu != null) {
                int menuItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?
                        R.id.shuffle_mode_off: R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu submenu = repeatMode.getSubMenu();
            if (submenu != null) {
                int menuItemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                }

                MenuItem item = submenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // Called when one of the options menu items is selected.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh saves the list position and expands again. The shuffle entries leave handled
        // false, so the base class also sees them. The repeat entries count as handled only when
        // there is a playlist.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                handled = playlist != null;
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                handled = playlist != null;
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                handled = playlist != null;
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share:
                // Share text: with a track in the service, its now-playing text (unless it reads
                // no_track), plus the uri for a remote item. Otherwise describeTrack of the
                // playlist's current item. If the text is still empty, the app name inside the
                // listening_to string.
                String trackMessage = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            trackMessage = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackMessage.length() > 0) {
                            trackMessage += " ";
                        }
                        trackMessage += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    trackMessage = describeTrack(currentTrack);
                }
                if (trackMessage.length() == 0) {
                    trackMessage = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT, trackMessage);
                startActivity(share);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onToolbarSwatchReady(final int color, final int textColor) {
        // -1 means no swatch color: the bar keeps its background, but the text and icon colors are
        // still applied again.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /*
     * Retries a pending set-sound request after the user returns from the
     * write settings screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 comes from requestWriteSettings. If access is still missing the request is
        // dropped; otherwise it resumes with the storage permission step.
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
            else if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                setTrackAsSound(pendingRequestCode, pendingTrackIndex);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void requestWriteSettings(int reason, int trackIndex) {
        // Stores the request for onActivityResult, then asks the user before opening the system
        // write-settings screen for this app's package.
        pendingRequestCode = reason;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent changeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                changeSettingsIntent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                                startActivityForResult(changeSettingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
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

}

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

public class Audio71270 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Context menu group ids for pausing and stopping one track. onContextItemSelected acts on
     * them only when this playlist matches the service's and the chosen index is the current one.
     */
    private static final int context_menu_item_pause = 16;
    private static final int context_menu_item_stop = 17;

    /**
     * Group id of the "track info" context entry. Each context entry is added with the track index
     * as its item id, so onContextItemSelected reads the index from getItemId and the action from
     * getGroupId.
     */
    private static final int context_menu_info_group = 6;

    /**
     * These three codes serve three roles. They are the context menu group ids of the ringtone,
     * notification and alarm entries, the permission request codes passed to requestPermissions,
     * and the keys that ensureStoragePermission and onRequestPermissionsResult map to a ringtone
     * type. One number therefore carries a request from the menu tap through any permission
     * dialogs to setRingtone.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume or
     * drop the pending ringtone request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static boolean defaultFlag = true;

    /**
     * Bundle keys for the state that onSaveInstanceState writes and onCreate reads back, so the
     * track-info dialog and its contents survive recreation.
     */
    private static final String BUNDLE_KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Bundle keys for the refresh spinner, the refresh menu item, the expandable flag and the
     * title text, restored in onCreate.
     */
    private static final String BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";

    /**
     * Dialog ids used with showDialog. GET_TRACK_INFO is the indeterminate progress dialog whose
     * preparation starts the metadata task, and TRACK_INFO is the dialog that shows the result.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GET_TRACK_INFO = 3;

    /**
     * Used only by isParentReachable to ask whether the parent screen can be reached under the
     * "material" theme.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. This is the max age passed to
     * loadPlaylistFromFile on a normal start and in onRestart, so a saved playlist older than a
     * day is not accepted.
     */
    private static final long PLAYLIST_EXPIRY_MS = 24 * 60 * 60 * 1000;

    // A max age of zero forces the saved playlist to be reloaded.
    private static final long PLAYLIST_MAX_AGE_RELOAD_MS = 0;

    /**
     * -1 means the app-name resource has not been looked up yet. onCreate fills it once, and the
     * share paths pass it to AppInfo.getAppName.
     */
    int appNameResId = -1;

    private int toolbarColor;

    /**
     * Holds a ringtone request while permission dialogs or the system settings screen are in
     * front. pendingPermissionRequest is one of the REQUEST_CODE_SET_* values and
     * pendingTrackIndex the track. Both are -1 when nothing is pending, and every deny, cancel and
     * result path resets them to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * A single Toast is reused by showToast, so a new message replaces the text of the one on
     * screen instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Tint for the active controls and text. applyToolbarColors overwrites it with a theme or
     * swatch color, and the shuffle and repeat indicators use it for their "on" states.
     */
    private int primaryColor = -536870913;

    /**
     * Tint for inactive indicators (shuffle off, repeat off). applyToolbarColors derives it from
     * primaryColor.
     */
    private int secondaryColor = -536870913;

    /**
     * Set by audioConnection when the bind completes and set to null in onDestroy. Every use
     * checks it for null, since broadcasts and clicks can arrive before the bind finishes.
     */
    private AudioService audioService;
    /**
     * serviceStarted is set before a bind is requested, so onStart does not issue a second bind
     * while the first is still pending. serviceBound is set once the connection arrives. onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    /**
     * Each flag controls both whether its context or options entry is added and whether a tap on
     * that entry is acted on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Current phase of the blink. Each blinkTimer tick shows or hides the current-time label by
     * this flag and then flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so runnables posted to it run on the main thread. Metadata
     * results are posted here before they touch dialogs.
     */
    private final Handler handler = new Handler();

    private ImageButton pauseButton;
    private int lastRotation = -1;
    private ImageButton playButton;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh start, or -1.
     * It is consumed once by whichever of onServiceConnected and refreshPlaylistAdapter first
     * finds both the playlist and the service present.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayOnStart;
    private Playlist playlist;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheUpdateTask cacheTask;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Bind callback for AudioService. It adopts or seeds the service's playlist, applies any
     * pending autoplay, and repaints the playback controls and indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service. audioService may still be null after
            // this, so every following step checks it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The UI is refreshed first, so the seek bar, times and buttons reflect the service
            // before the playlist is reconciled.
            refreshPlaybackUi();

            // When the service is paused on this playlist, the current-time label starts blinking,
            // as it does for a Paused broadcast.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Reconciliation needs both the local list and the service. If the playlist has not
            // arrived yet, PlaylistManagerReceiver and refreshPlaylistAdapter do this work later.
            if (playlist != null && audioService != null) {
                Playlist playlistFromService = audioService.getPlaylist();
                if (playlistFromService != null && playlistFromService.size() != 0) {
                    // When the service already holds a matching list, this screen switches to the
                    // service's instance, so both share one current index and playback state. A
                    // non-matching service list is left alone, so playback started from elsewhere
                    // is not replaced.
                    if (playlist.matches(playlistFromService)) {
                        playlist = playlistFromService;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(playlist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // Autoplay runs at most once per request. A track index from the launching intent
                // wins over autoPlayOnStart, and both flags are cleared so a later reconnect does
                // not start playback again. refreshPlaylistAdapter consumes the same flags when
                // the playlist arrives after the service.
                // As in refreshPlaylistAdapter, playback starts only when the service is stopped,
                // or paused on another playlist.
                boolean samePlaylistAsService = playlist.matches(audioService.getPlaylist());
                boolean mayAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylistAsService);
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else {
                    if (autoPlayOnStart) {
                        if (mayAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }

            // Both indicators come from the getters, which read shared preferences first. They
            // therefore show the saved modes even when the service holds other values.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };
    private boolean cacheBound;
    /**
     * Bind callback for AudioCacheService. On connect it loads the shared cache index file and
     * then passes this screen's own cache file to mergeAndDelete, so that call runs after the
     * load.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.load("audio_cache.dat");

            audioCacheService.mergeAndDelete("Audio71270_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The cache listener is dropped when the cache service goes away.
            cacheListener = null;
        }
    };
    private CacheSession.Listener cacheListener;
    /**
     * Each tick toggles the current-time label between visible and invisible. stopTitleBlink stops
     * the timer and forces the label visible again, so the label is never left hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays. Each run sets the seek bar and the time
     * label from getCurrentPosition and reposts itself only while isPlaying is true, so the loop
     * ends on pause or stop. refreshPlaybackUi restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int newPos;
            if (audioService == null) return;
            if (seekBar != null) {
                newPos = audioService.getCurrentPosition();
                // A position of -1 is shown as 0:00. For example, 75000 becomes whatever
                // TimeFormatter.format returns for it.
                if (newPos != -1) {
                    seekBar.setProgress(newPos);
                    String timeStr = TimeFormatter.format(newPos);
                    setCurrentTimeText(timeStr);
                } else {
                    seekBar.setProgress(newPos);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * State of the track-info dialog. onPrepareDialog reads these fields to fill the dialog's
     * view, and onSaveInstanceState and onCreate round-trip them so the dialog can be rebuilt
     * after recreation. pendingTrackInfoItem is the item whose metadata is being fetched, and
     * trackInfoTask the task fetching it.
     */
    private View infoDialogView;
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    boolean showingTrackInfo;
    TrackInfoTask trackInfoTask;
    AudioItem pendingTrackInfoItem;

    /**
     * Builds the share text for one item. It is the title followed by the non-empty album, artist
     * and year in parentheses, joined by ", ". For a remote item, a space and the URI are
     * appended. Title "A", no album, artist "B", year "2001" gives "A (B, 2001)". Without a title
     * the text is the URI, or "" when that is empty too. A null item also gives "". The result is
     * wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String result;
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                result = title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                // Each flag is 1 when its field is non-empty. The nested branches below use them
                // to place the ", " separators only between fields that are present.
                int nAlbum = (album != null && album.length() > 0) ? 1 : 0;
                int nArtist = (artist != null && artist.length() > 0) ? 1 : 0;
                int nYear = (year != null && year.length() > 0) ? 1 : 0;

                if (nAlbum != 0 || nArtist != 0 || nYear != 0) {
                    result += " (";
                    if (nAlbum != 0) {
                        result += album;
                        if (nArtist != 0) {
                            result += ", " + artist;
                        }
                        if (nYear != 0) {
                            result += ", " + year;
                        }
                    } else if (nArtist != 0) {
                        result += artist;
                        if (nYear != 0) {
                            result += ", " + year;
                        }
                    } else if (nYear != 0) {
                        result += year;
                    }
                    result += ")";
                }
                // The URI is appended only on the titled path. The untitled path already uses the
                // URI as the whole text.
                if (audioItem.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    result = audioItem.uri;
                } else {
                    result = "";
                }
            }
        } else {
            result = "";
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Runs the ringtone request once storage writing is allowed. With the permission already
     * granted, it sets the sound at once and clears the pending state. If Android wants a
     * rationale, it shows one and asks only after OK. Otherwise it asks directly. In both asking
     * paths the request code and index stay pending until onRequestPermissionsResult finishes the
     * job.
     */
    private void ensureStoragePermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case REQUEST_CODE_SET_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                    setRingtone(trackIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SET_ALARM_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Both dialog buttons reach this listener (see showConfirmDialog), so the switch tells
            // OK from Cancel. Only OK requests the permission, with pendingPermissionRequest as
            // the request code. Any other button drops the pending request.
            showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio71270.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                        }
                    });
        } else {
            // The request code comes back in onRequestPermissionsResult and selects the ringtone
            // type there.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }

    /**
     * Asks Audio71270_PlaylistManager to load the saved JSON playlist when it is no older than
     * maxAgeMillis. The answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. The second
     * one makes PlaylistManagerReceiver rebuild the list through expandPlaylist.
     */
    private void loadPlaylistFromFile(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.pridetia.quranaudiolengkap30juz.Audio71270.PlaylistManager.action.LOAD", null,
                this, Audio71270_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                "Audio71270_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives fetched metadata for item, with meta null or the empty instance when there is none.
     * It clears the task state at once, then posts the dialog work to handler, which removes the
     * progress dialog, fills the info fields and shows the track-info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata meta) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_ID_GET_TRACK_INFO);
                    String metaInfo;
                    // The empty instance is compared by reference, so only the object returned by
                    // TrackMetadata.empty() counts as "no metadata".
                    if (meta != null && meta != TrackMetadata.empty()) {
                        String crlf = System.getProperty("line.separator");
                        infoTitle = item.title;
                        // A stream title, when present, is appended to the item title after a
                        // blank line, using the platform line separator.
                        if (meta.getStreamTitle().length() > 0) {
                            infoTitle += crlf + crlf + meta.getStreamTitle();
                        }
                        // The stream section has one line each for online status, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate. It is
                        // shown under the shoutcast heading.
                        metaInfo = getString(
                                meta.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + crlf
                                + getString(R.string.metadata_current_listeners, meta.currentListeners,
                                meta.uniqueListeners)
                                + crlf
                                + getString(R.string.metadata_peak_listeners, meta.peakListeners) + crlf
                                + getString(R.string.metadata_max_listeners, meta.maxListeners) + crlf
                                + getString(R.string.metadata_bitrate, meta.bitrate);
                    } else {
                        infoTitle = item.title;
                        metaInfo = "";
                    }
                    infoShoutcast = metaInfo;
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections.
                    // Leaving them would show values from an earlier item.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button. SHUFFLE only changes the tint to primaryColor. SEQUENTIAL also
     * resets the drawable and uses secondaryColor. A missing view is ignored.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies a shuffle mode to this screen's list and to the service's list, repaints the
     * indicator, saves the mode and shows the toast. The service list is reshuffled only when its
     * order differs from the local list. When both are the same instance, the local shuffle has
     * already reordered it, so it is not shuffled twice.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playlistFromService = null;
        if (audioService != null) {
            playlistFromService = audioService.getPlaylist();
        }
        if (playlistFromService != null) {
            playlistFromService.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!playlistFromService.hasSameOrder(playlist)) {
                        playlistFromService.shuffle();
                    }
                } else {
                    playlistFromService.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode, which reads preferences first,
                // sees the new mode at once.
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Tints the repeat button and picks its icon. ONE_TRACK uses the repeat-one icon with
     * primaryColor, ALL_TRACKS the repeat icon with primaryColor, and OFF or any other value the
     * repeat icon with secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and to the local list, repaints the indicator, saves it
     * under REPEAT_MODE_KEY and shows the toast. A null or empty toast message shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OK and Cancel both call okListener, which must tell them apart by its which argument.
     * Dismissing with back or outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The pause button is shown only when playing is true and the service holds this playlist.
     * Otherwise the play button is shown. The buttons are looked up lazily because onStop does not
     * clear them, but they may not have been found yet.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseButton = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * True only when the cache service is bound, the name is non-empty and the file at the cache
     * service's path for it exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. onPrepareDialog fetches live-stream
     * info only when this is true.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Used on Android M and later when the app may not yet write system settings. OK opens the
     * system write-settings screen for this package, with REQUEST_CODE_WRITE_SETTINGS, and
     * onActivityResult continues from there. Cancel or dismissal drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded or expanded list to the service without taking over another screen's
     * playback. If the service list is neither the current one nor matches
     * newList, the method returns without replacing it. Otherwise the current index is carried
     * over. It is the service list's own index while that still points at the service's current
     * item. Failing that, it is the current item's position in newList, found by item and then by
     * URI. An index that is not valid in newList is dropped, and newList keeps its own.
     */
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist listFromService = audioService.getPlaylist();
            if (listFromService != null) {
                Playlist.prepare();
                // When the service holds exactly this screen's current list, no index is carried
                // over. Only the playback state is copied below.
                if (!listFromService.isEqualTo(playlist)) {
                    if (!listFromService.matches(newList)) {
                        return;
                    }
                    int index = listFromService.getCurrentIndex();
                    // The service list's own index is kept while it still points at the item the
                    // service is playing. Otherwise the playing item is looked up in newList,
                    // first as the same item and then by URI.
                    if (index == -1
                            || !AudioItem.areSame(listFromService.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The state is copied in every case where the service has a list, so the new
                // list's rows reflect the ongoing playback.
                newList.playbackState = audioService.getState();
            }
            // Reached when the service had no list, held the current list, or matched newList.
            // startIndex is reset as in the other hand-over paths.
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null or empty messages and creates the Toast once.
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
     * Sets primaryColor and secondaryColor and tints all playback controls. An argument of -1 asks
     * for the primary color of the theme's toolbar_theme. If the theme has none, the field keeps
     * its earlier value. secondaryColor equals primaryColor unless the theme allows
     * getInactiveColor to derive a dimmer one. Indicators get secondaryColor here, and
     * updateShuffleIndicator and updateRepeatIndicator retint them later.
     */
    private void applyToolbarColors(int primaryColor) {
        if (primaryColor == -1) {
            int resourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resourceId));
                Audio71270.this.primaryColor = primaryColor;
            }
        } else {
            Audio71270.this.primaryColor = primaryColor;
        }

        secondaryColor = Audio71270.this.primaryColor;
        int resourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resourceId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resourceId),
                    Audio71270.this.primaryColor);
        }

        ImageView buttonPlay = (ImageView) findViewById(R.id.play);
        if (buttonPlay != null) {
            buttonPlay.setColorFilter(Audio71270.this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView buttonPause = (ImageView) findViewById(R.id.pause);
        if (buttonPause != null) {
            buttonPause.setColorFilter(Audio71270.this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(Audio71270.this.primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(Audio71270.this.primaryColor);
        }

        ImageView buttonPrev = (ImageView) findViewById(R.id.prev);
        if (buttonPrev != null) {
            buttonPrev.setColorFilter(Audio71270.this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView buttonNext = (ImageView) findViewById(R.id.next);
        if (buttonNext != null) {
            buttonNext.setColorFilter(Audio71270.this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(Audio71270.this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(Audio71270.this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(Audio71270.this.primaryColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for the ringtone type, the device has phone service. Each
     * failure shows its own long toast. If all pass, it starts SetRingtoneService with the item,
     * the playlist folder and the type, and the outcome is broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem playlistItem = null;
                if (playlist.isValidIndex(index)) {
                    playlistItem = playlist.getItem(index);
                }
                if (playlistItem != null) {
                    if (playlistItem.type.isLiveStream()) {
                        Toast.makeText(Audio71270.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio71270.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(Audio71270.this, SetRingtoneService.class);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", playlistItem);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(Audio71270.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio71270.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio71270.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is cached after the first successful lookup.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Plays one track. It sets the local current index, takes the item from the adapter at the
     * same position, hands the playlist to the service with autostart off, and sends the play
     * action with the index. If the adapter has no item there, or no service is bound, nothing is
     * sent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem myItem = null;
        if (adapter != null) {
            myItem = (AudioItem) adapter.getItem(index);
        }
        if (myItem != null) {
            if (audioService != null) {
                AudioService service = audioService;
                service.setPlaylist(playlist);
                service.startIndex = 0;
                service.setAutoStart(false);

                Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing titleView makes refreshPlaybackUi take the branch that reloads the
                // title from the service, instead of keeping the previous track's title.
                titleView = null;
                // With no bound service, the same play intent is also used to bind, and
                // serviceStarted keeps onStart from binding again.
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * The view is cached after the first successful lookup.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a ringtone type to its display name for toasts. Any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * statusText is the last text passed to setTrackTitle and is saved across recreation. Several
     * places compare it with the no_track string to tell whether a real title is shown.
     * lastBadHtml is the URL that hasNewHtml screens out.
     */
    private String statusText;
    String lastBadHtml;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Records the text even when the view is missing, so the text can be saved and restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from resources through the manager. It places an empty playlist shell
     * carrying this screen's id, modes and owner class in the manager's shared slot. The intent
     * then names the resource arrays, the JSON file, and a request to save after expanding. The
     * refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.pridetia.quranaudiolengkap30juz.Audio71270.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio71270_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio71270.this);
        expander.id = "Audio71270/playlist_496147_504518_71270";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio71270_PlaylistManager.setSharedPlaylist(expander.build());

        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio71270_track_files);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio71270_track_titles);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio71270_track_descriptions);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio71270_track_types);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                "Audio71270_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll position. It then runs the pending autoplay, as onServiceConnected does.
     * With no service yet, the autoplay flags are left set for onServiceConnected to use.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, Audio71270.this, Audio71270.this,
                    playlist, R.layout.audio_list_row_audio71270));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null) {
            if (audioService != null) {
                boolean samePlaylistAsService = false;
                // Playback starts only when the service is stopped, or paused on another list. In
                // both branches the request is spent whether or not it played.
                if (autoPlayTrack >= 0) {
                    samePlaylistAsService = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylistAsService)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayOnStart) {
                    samePlaylistAsService = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylistAsService)) {
                        playTrack(0);
                    }
                } else {
                    // No autoplay is pending, so there is nothing to clear.
                    return;
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Preference keys for the shuffle and repeat modes in the getPrefs file. They store the enum
     * names.
     */
    static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Effective repeat mode. loadSavedRepeatMode returns OFF when nothing is saved, so the
     * playlist, service and OFF fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Effective shuffle mode, resolved the same way. SEQUENTIAL is the saved default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * A missing key yields OFF. A stored name that is not a RepeatMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        return repeatMode;
    }

    /**
     * A missing key yields SEQUENTIAL. An unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the index saved by saveListPosition in this activity's own preferences, or to 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int savedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0. It also
     * stores the playlist's playback state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int curIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (curIndex == -1) curIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", curIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is connected and its playlist passes matches with this one.
     * This gate keeps broadcasts and controls from another list's playback out of this screen.
     */
    private boolean isPlayingPlaylist() {
        boolean playingPlaylist = false;
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (playlist.matches(serviceList)) {
                playingPlaylist = true;
            }
        }
        return playingPlaylist;
    }

    /**
     * Before Android M no runtime check exists for writing settings, so the answer is true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Only a device whose TelephonyManager reports PHONE_TYPE_NONE counts as having no phone. A
     * missing TelephonyManager counts as having one.
     */
    private boolean hasPhoneService() {
        boolean result;
        TelephonyManager phone = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * "mounted" is the state string Environment reports for mounted external storage.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());

    }

    /**
     * refreshItem is the refresh menu item whose action view serves as a progress indicator. It is
     * null until onCreateOptionsMenu keeps it. progressWhenReady records that the spinner was
     * asked for before the menu existed. needRefreshAction decides whether the refresh item is
     * kept in the menu. playlistExpandable marks a playlist that comes through the manager.
     * retainingInstance is set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private MenuItem refreshItem;
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private boolean retainingInstance;

    /**
     * Expands the refresh action view when the item exists. Otherwise progressWhenReady stays set,
     * so onCreateOptionsMenu expands it once the menu is built.
     */
    private void showRefreshAction() {
        boolean pending = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        progressWhenReady = pending;
    }

    /**
     * Also clears progressWhenReady, so a menu built later does not show the spinner again.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;

    /**
     * Repaints the playback controls from the service. When the service holds this playlist, the
     * seek bar is enabled, its maximum, progress and times come from the service, and the poll
     * starts if the track is playing. Otherwise everything is reset to 0:00 and "no track" and
     * blinking stops. The seek bar is looked up again on each call because onStop clears it.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // A title already shown is kept, unless it is the no_track text or the view
                    // has been forgotten. Otherwise the service's now-playing text is loaded.
                    if (titleView != null && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                    } else {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int curPos = audioService.getCurrentPosition();
                    if (curPos != -1) {
                        seekBar.setProgress(curPos);
                        String timeStr = TimeFormatter.format(curPos);
                        setCurrentTimeText(timeStr);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    // A duration of -1 is shown as 0:00.
                    String timeStr = totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00";
                    setTotalTimeText(timeStr);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is installed on each refresh. A user drag seeks only while the
                // service plays this playlist, but the time label follows the drag whenever a
                // service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                String timeStr = TimeFormatter.format(progress);
                                setCurrentTimeText(timeStr);
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                String title = getString(R.string.no_track);
                setTrackTitle(title);
                stopTitleBlink();

                // Rows are redrawn so their playing state matches the reset controls.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The current list is placed in the shared slot before the SAVE intent, since the manager
     * takes the list to save from there.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.pridetia.quranaudiolengkap30juz.Audio71270.PlaylistManager.action.SAVE", null, this,
                Audio71270_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                "Audio71270_playlist.json");
        Audio71270_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing until the time label has been found. Otherwise it leaves the label visible.
     */
    private void stopTitleBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored. A tapped row plays its track.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) return;
        playTrack(index);
        // Analytics values; the results are not used further.
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu. Every entry's item id is the track index, and its group selects
     * the action. The info entry is added only when the track exists, and the ringtone entry only
     * when the device has phone service. Group 4 is the share entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(context_menu_info_group, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(REQUEST_CODE_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(REQUEST_CODE_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(REQUEST_CODE_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Activity title passed to the analytics calls.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71270_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent screen class names, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks themeHelper whether the parent screen can be reached under the "material" theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * On return from the write-settings screen, a pending ringtone request moves on to the storage
     * check if writing is now allowed, and is dropped otherwise.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the playback control buttons. Play hands the playlist to the service and starts it
     * at the playlist's current index, or 0 without a list. Pause and stop are sent to the service
     * unconditionally.
     */
    @Override
    public void onClick(View v) {
        int viewId;
        if (v == null) return;
        viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, Audio71270.this,
                        audioService.getClass());
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null,
                        Audio71270.this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        Audio71270.this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            // Previous and next go through the service only while it plays this playlist.
            // Otherwise they move the local current index and redraw the list without starting
            // playback.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null,
                        Audio71270.this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio71270.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null,
                        Audio71270.this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio71270.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The button toggles between SEQUENTIAL and SHUFFLE, starting from the effective mode,
            // so a mode saved earlier is honored.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, getString(R.string.audio_shuffle_is_on));
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // The button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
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

    /**
     * Dispatches a context entry. The item id is the track index and the group id is the action.
     * An id of -1 means the entry is not one of these and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case context_menu_info_group:
                // The item is stored first, because preparing the progress dialog reads
                // pendingTrackInfoItem to start the metadata task.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        pendingTrackInfoItem = track;
                        showDialog(DIALOG_ID_GET_TRACK_INFO);
                    }
                }
                break;
            // The settings-write check comes before the storage check. Without it, the request
            // goes through the system settings screen and onActivityResult before
            // ensureStoragePermission runs.
            case REQUEST_CODE_SET_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(REQUEST_CODE_SET_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, index);
                    }
                }
                break;
            case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, index);
                    }
                }
                break;
            case REQUEST_CODE_SET_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(REQUEST_CODE_SET_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM_SOUND, index);
                    }
                }
                break;
            // Shares the track's now-playing text through an ACTION_SEND chooser. An empty text is
            // replaced by the listening_to string with the app name.
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            String text = buildNowPlayingText(track);
                            if (text.length() == 0) {
                                String appName = AppInfo.getAppName(this, appNameResId);
                                text = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(Audio71270.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio71270.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                // Download the track into the cache and play it when ready.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.
                        // PendingIntents to the same service that differ only in extras would
                        // otherwise be treated as one, and the later would reuse the earlier.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio71270_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio71270_PlaylistManager.createLoadIntent(this,
                                "Audio71270_playlist.json");
                        // The play intent carries a PendingIntent that reloads this screen's saved
                        // playlist, with the playlist id and the manager prefix.
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent with autoplay starts the cache service and carries the same
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, pendingPlay);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
                                        track.uri);
                                downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT",
                                        pendingPlay);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download the track into the cache without playing it.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent(
                                    "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
                                    track.uri);
                            downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadSimple(track.uri);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service. Without one, this entry does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            // Both groups play the chosen track.
            case 14:
            case 15:
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop apply only to the track the service is playing from this list, so an
            // entry on another row is ignored.
            case context_menu_item_pause:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                                Audio71270.this, audioService.getClass()));
                    }
                }
                break;
            case context_menu_item_stop:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null,
                                Audio71270.this, audioService.getClass()));
                    }
                }
                break;
            case 18:
                // Rewind the track to its start.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            // The cache's saved progress is reset in both branches, so the row
                            // shows the track from its start even when it is not the one playing.
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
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
            case 19:
                // Delete the cached copy of the track.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent(
                                    "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
                                    track.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.delete(track.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the screen. It inflates the controls and wires clicks, sets up the list, restores
     * saved state, works out autoplay, obtains the playlist by loading, waiting or building, then
     * loads the ad, records the rotation and applies theme colors. The list must be set up before
     * the playlist branch, because refreshPlaylistAdapter uses recyclerView and layoutManager.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio71270_activity_title);

        // The stub is inflated before the findViewById calls below, so views from
        // R.layout.music_controls can be found. View.NO_ID makes the inflated root keep the
        // id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is not null-checked, so the layout must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) appNameResId = AppInfo.getAppNameResId(Audio71270.this);

        boolean gettingTrackInfo = false;

        // Restores the dialog fields, the title and the refresh flags. A saved
        // pendingTrackInfoItem means a metadata fetch was in progress, and gettingTrackInfo
        // records that.
        Bundle icicle = savedInstanceState;
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);
            lastBadHtml = icicle.getString(BUNDLE_KEY_LAST_BAD_7_HTML);
            pendingTrackInfoItem = icicle.getParcelable(BUNDLE_KEY_GETTING_TRACK_INFO);
            gettingTrackInfo = pendingTrackInfoItem != null;

            infoTitle = icicle.getString(BUNDLE_KEY_TRACK_INFO_TITLE);
            infoAlbum = icicle.getString(BUNDLE_KEY_TRACK_INFO_ALBUM);
            infoArtist = icicle.getString(BUNDLE_KEY_TRACK_INFO_ARTIST);
            infoYear = icicle.getString(BUNDLE_KEY_TRACK_INFO_YEAR);
            infoShoutcast = icicle.getString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
            infoDescription = icicle.getString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION);
            infoScrollY = icicle.getInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = icicle.getString(BUNDLE_KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = icicle.getBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = icicle.getBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION);
            playlistExpandable = icicle.getBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE);
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Autoplay applies only to a fresh start. For example, a launch with AutoPlayTrack 3
            // and no fromNotification extra gives autoPlayTrack 3 and autoPlayOnStart true. The
            // index then wins, and both flags are cleared once it is used. A start from a
            // notification leaves autoPlayOnStart false.
            autoPlayTrack = icicle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = icicle == null && !fromNotification;

        // When the manager is already loading or expanding, no new request is sent, and its
        // broadcast delivers the list. On a fresh start the flags are computed here, since no
        // bundle supplied them. The spinner is shown only for an expansion.
        if (Audio71270_PlaylistManager.isLoadingOrExpanding(this)) {
            if (icicle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(Audio71270.this,
                        R.array.Audio71270_track_types, R.array.Audio71270_track_files);
            }
            if (Audio71270_PlaylistManager.isExpanding(Audio71270.this)) {
                showRefreshAction();
            }
        } else {
            // An expandable list is loaded from its saved file, normally with a one-day max age.
            // It is loaded with the zero max age when a track-info dialog is being restored.
            playlistExpandable = Playlist.isExpandable(Audio71270.this, R.array.Audio71270_track_types,
                    R.array.Audio71270_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = PLAYLIST_EXPIRY_MS;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = PLAYLIST_MAX_AGE_RELOAD_MS;
                }

                loadPlaylistFromFile(maxAge);
            } else {
                // A list that is not expandable is built straight from the resource arrays and
                // shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio71270.this);
                expander.id = "Audio71270/playlist_496147_504518_71270";
                Playlist.PlaylistExpander withTracks = expander.fromResources(Audio71270.this,
                        R.array.Audio71270_track_files,
                        R.array.Audio71270_track_titles,
                        R.array.Audio71270_track_descriptions,
                        R.array.Audio71270_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.ownerClassName = getClass().getName();
                playlist = withTracks.build();
                refreshPlaylistAdapter();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyToolbarColors(-1);
    }

    /**
     * TRACK_INFO inflates the info layout and keeps it in infoDialogView for onPrepareDialog to
     * fill. OK or cancel clears showingTrackInfo so it is not restored. GET_TRACK_INFO is a
     * cancellable indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                infoDialogView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(infoDialogView)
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
                        });
                result = builder.create();
                break;
            case DIALOG_ID_GET_TRACK_INFO:
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops a running fetch and removes the dialog so it is rebuilt
                        // fresh next time. With no task, the cancel only dismisses it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_ID_GET_TRACK_INFO);
                        }
                    }
                });
                result = progDialog;
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * Inflates the options menu. The share item is forced onto the action bar or removed. The
     * refresh item is kept, and shows the spinner if one was requested earlier, only when
     * needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch, forgets the service and stops the blink. Unbinding happens in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        stopTitleBlink();
        super.onDestroy();
    }

    /**
     * Handles the options menu. Repeat choices count as handled only when a playlist exists.
     * Unhandled items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    itemHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    itemHandled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    itemHandled = false;
                }
                break;
            // Both shuffle choices apply the mode and leave itemHandled false, so the superclass
            // also receives the item.
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleModeOnOpt = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleModeOnOpt, null);
                itemHandled = false;
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleModeOffOpt = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleModeOffOpt, null);
                itemHandled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio71270.this, audioService.getClass()));
                }
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Builds the share text. A service with a track gives its now-playing text, wrapped in
            // listening_to unless it is empty or "no track", plus the URI of a remote item.
            // Otherwise the local current item is used. An empty result falls back to the app
            // name.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString
                            (R.string.no_track))) {
                        text = getString(R.string.listening_to, text);
                    } else {
                        text = "";
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(audioItem);
                }
                if (text.length() == 0) {
                    String appName = AppInfo.getAppName(this, appNameResId);
                    text = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            default:
                itemHandled = false;
                break;
        }
        if (!itemHandled) {
            itemHandled = super.onOptionsItemSelected(item);
        }
        return itemHandled;
    }

    /**
     * The scroll position and playback state are saved on each pause, and the retain flag set by a
     * configuration change is cleared.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For TRACK_INFO, fills the dialog from the info fields. A missing title gets the
     * track_has_no_title text, and each optional section's heading, line and text are hidden when
     * its value is empty. For GET_TRACK_INFO, starts the fetch that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_ID_TRACK_INFO) {
            if (showingTrackInfo && infoDialogView != null) {
                TextView tv = (TextView) infoDialogView.findViewById(R.id.title_text);
                if (tv != null) {
                    String title;
                    if (infoTitle != null && infoTitle.length() > 0) {
                        title = infoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    tv.setText(title);
                }

                View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
                View artistLine = infoDialogView.findViewById(R.id.artist_line);
                tv = (TextView) infoDialogView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(infoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View albumHeading = infoDialogView.findViewById(R.id.album_heading);
                View albumLine = infoDialogView.findViewById(R.id.album_line);
                tv = (TextView) infoDialogView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(infoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View yearHeading = infoDialogView.findViewById(R.id.year_heading);
                View yearLine = infoDialogView.findViewById(R.id.year_line);
                tv = (TextView) infoDialogView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(infoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
                tv = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(infoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
                View descriptionLine = infoDialogView.findViewById(R.id.description_line);
                tv = (TextView) infoDialogView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(infoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out.
                        // Scrolling earlier would be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView) infoDialogView.findViewById
                                (R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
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
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_ID_GET_TRACK_INFO) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                boolean isStreamed = item.type.isLiveStream();
                if (isStreamed) {
                    // A live stream is queried only when its URL passes hasNewHtml. Otherwise the
                    // dialog is shown without stream metadata.
                    if (hasNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask.TrackListener listener = new Audio71270MetadataListener(this, item);
                        trackInfoTask = new StreamInfoTask(listener);
                        ((StreamInfoTask) trackInfoTask).execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoCallback listener = new Audio71270TrackInfoLoadedCallback(this, item);
                    if (item.isAsset()) {
                        trackInfoTask = new AssetMetadataTask(listener);
                        try {
                            String url = item.uri;
                            String path;
                            // Asset paths are relative to the playlist folder when it is set.
                            // Folder "audio" and URI "a.mp3" give "audio/a.mp3".
                            String dir = playlist != null ? playlist.folder : null;
                            if (dir != null && !"".equals(dir)) {
                                path = dir + "/" + url;
                            } else {
                                path = url;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            ((AssetMetadataTask) trackInfoTask).execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_ID_GET_TRACK_INFO);
                                        infoTitle = item.title;
                                        infoDescription = item.description;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_ID_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        trackInfoTask = new FileMetadataTask(listener);
                        ((FileMetadataTask) trackInfoTask).execute(item.uri);
                    }
                }
            } else {
                // With no pending item, for example after a restore that lost it, the progress
                // dialog is simply removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_ID_GET_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the effective shuffle and repeat modes each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu optionsMenu) {
        MenuItem shuffleOptMenu = optionsMenu.findItem(R.id.shuffle_mode);
        if (shuffleOptMenu != null) {
            SubMenu shuffleOptSubMenu = shuffleOptMenu.getSubMenu();
            if (shuffleOptSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleOptSubMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatOptMenu = optionsMenu.findItem(R.id.repeat_mode);
        if (repeatOptMenu != null) {
            SubMenu repeatOptSubMenu = repeatOptMenu.getSubMenu();
            if (repeatOptSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = repeatOptSubMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(optionsMenu);
    }

    /**
     * Finishes a ringtone request once storage permission has been granted. The type comes from
     * the request code and the track from pendingTrackIndex. The pending state is cleared after
     * every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_SET_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only lists from the manager are refreshed on return. A list left expanded but unsaved is
     * expanded again, and a saved one is reloaded under the one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio71270_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(PLAYLIST_EXPIRY_MS);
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

    /**
     * Marks that the instance is being kept across a configuration change. onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog view only while the info dialog is showing.
     * Otherwise the last stored infoScrollY is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(BUNDLE_KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }

        savedInstanceState.putString(BUNDLE_KEY_LAST_BAD_7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && infoDialogView != null) {
            View scrollView = infoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, infoScrollY);
            }
        }
        savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_TITLE, infoTitle);
        savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_ALBUM, infoAlbum);
        savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, infoArtist);
        savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_YEAR, infoYear);
        savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST, infoShoutcast);
        savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION, infoDescription);
        savedInstanceState.putBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        savedInstanceState.putBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(BUNDLE_KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds to AudioService with its START action unless a bind is done or pending, and registers
     * the three local receivers once each. It then repaints the controls, which at this point show
     * "no track" until the bind arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(Audio71270.this);
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null,
                    Audio71270.this, AudioService.class);
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.pridetia.quranaudiolengkap30juz.Audio71270.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71270.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71270.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71270.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache task, unbinds, and unregisters the receivers. It also forgets the title view and seek
     * bar so they are looked up again on the next start. serviceStarted is cleared only when a
     * bind had completed.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio71270_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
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

        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * The light swatch color becomes the controls' background. The dark swatch color is passed to
     * applyToolbarColors, where -1 selects the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchLightMutedColor, int swatchDarkMutedColor) {
        if (swatchLightMutedColor != -1) {
            toolbarColor = swatchLightMutedColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(swatchDarkMutedColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Updates the controls from service broadcasts. All are ignored while the service plays
     * another list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) return;

            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

                // valueOf throws when the extra is missing or not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                    // A new track is being prepared, so the title is taken from the service and
                    // position and time are reset, with the pause button shown.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A stopped track's title is blanked, unless no title or the no_track text
                        // is shown.
                        if (statusText == null || statusText.equals(
                                getString(R.string.no_track))) {
                        } else {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);

                    String timeStr = TimeFormatter.format(pos);
                    setCurrentTimeText(timeStr);
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(
                                    getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                // Service error messages are shown in place of the title.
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Neither result is acted upon here.
            if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes playlists produced by the manager. LOADED and EXPANDED install the new list with the
     * saved modes and hand it to the service. NOT_LOADED starts an expansion. ERROR hides the
     * spinner when expanding failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pridetia.quranaudiolengkap30juz.Audio71270.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // resetIndex is decided before the list is replaced. It is true only when a
                // service is bound and its list is missing or matches the old local list. It is
                // false whenever audioService is null, which keeps the setPlaylist call below from
                // running without a service.
                boolean resetIndex = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {
                    resetIndex = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded list is read from the manager's shared slot, which the manager filled
                // before broadcasting.
                Playlist newList = Audio71270_PlaylistManager.getSharedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    Playlist.ShuffleMode mode = getShuffleMode();
                    updateShuffleIndicator(mode);

                    Playlist.RepeatMode repeat = getRepeatMode();
                    updateRepeatIndicator(repeat);

                    // A loaded list is saved right back through the manager.
                    savePlaylist();

                    if (resetIndex) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71270.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean resetIndex = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {
                    resetIndex = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio71270_PlaylistManager.getSharedPlaylist();
                if (newList != null) {
                    playlist = newList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    Playlist.ShuffleMode mode = getShuffleMode();
                    updateShuffleIndicator(mode);

                    Playlist.RepeatMode repeat = getRepeatMode();
                    updateRepeatIndicator(repeat);

                    if (resetIndex) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the slot is empty.
                hideRefreshAction();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71270.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71270.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusStr = intent.getStringExtra(
                        "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                // valueOf throws for a status name that is not a PlaylistStatus constant. Only
                // ERROR_EXPANDING changes the screen.
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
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
     * Reconciles the cache index with the files on disk and with the player's state, for every
     * track of owner's playlist. Each change sets statusChanged, and onPostExecute then redraws
     * the list. Every field is read through owner, and each iteration stops early once the task is
     * cancelled.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio71270 owner;

        @Override
        protected final Object doInBackground(Object[] objArr) {
            boolean statusChanged = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean isCurrentPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist
                            ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            // When the service plays another list, currentItem is the empty item,
                            // so no track here counts as current.
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (owner.audioCacheService.contains(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // A downloaded entry stays valid only when cacheEnabled is
                                    // true and its file exists; otherwise it is marked not
                                    // downloaded.
                                    boolean goodFile = cacheEnabled
                                            && owner.isCachedFileAvailable(cacheItem.fileName);
                                    if (!goodFile) {
                                        owner.audioCacheService.setDownloaded(url, false);
                                        statusChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean goodFile = cacheEnabled
                                            && owner.isCachedFileAvailable(cacheItem.fileName);
                                    if (goodFile) {
                                        owner.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        owner.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    statusChanged = true;
                                }
                                // Queued entries are downloaded only when autoDownload is on and
                                // the track is downloadable and not live. Entries left in PLAYING
                                // or STREAMING that are not the service's current item are marked
                                // STOPPED.
                                CacheItem.CacheState status = cacheItem.state;
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.downloadSimple(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING)) {
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        statusChanged = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while it plays,
                            // or PAUSED when paused, whether or not it has a cache entry yet.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    statusChanged = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    statusChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run. Player-state labels are left
                    // unchanged.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.audioCacheService.contains(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean goodFile = cacheEnabled
                                            && owner.isCachedFileAvailable(cacheItem.fileName);
                                    if (!goodFile) {
                                        owner.audioCacheService.setDownloaded(url, false);
                                        statusChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean goodFile = cacheEnabled
                                            && owner.isCachedFileAvailable(cacheItem.fileName);
                                    if (goodFile) {
                                        owner.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        owner.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    statusChanged = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    if (owner.audioCacheService != null) {
                    }
                }
            }
            return statusChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task changes nothing. Otherwise the list is redrawn only if some status
         * changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean statusChanged = (Boolean) result;

            if (isCancelled()) return;
            if (statusChanged && owner.recyclerView != null) {
                RecyclerView recyclerView = owner.recyclerView;
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

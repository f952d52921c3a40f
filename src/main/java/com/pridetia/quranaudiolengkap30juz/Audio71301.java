/*
 * Drives a screen that lists audio tracks in a RecyclerView and controls a bound AudioService
 * through play, pause, previous, next, seek, shuffle and repeat controls. The service is bound in
 * onStart and unbound in onStop. Commands reach it as startService intents, and its state,
 * position, now-playing text and errors come back as local broadcasts, which AudioServiceReceiver
 * applies only while the service holds a playlist matching this one. The playlist is either built
 * at once from resource arrays or, when its track types say it may need expanding, loaded or
 * expanded by Audio71301_PlaylistManager, whose answers arrive through PlaylistManagerReceiver.
 * Shuffle and repeat modes persist in a named preference file, and the list scroll position
 * persists in the activity's own preferences. A per-track context menu leads to metadata dialogs,
 * ringtone setting behind write-settings and storage permission steps, sharing, and cache download
 * actions.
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

public class Audio71301 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sEnabled = true;
    /**
     * One ParentChecker is kept for all instances of this activity; isParentReachable passes it
     * this activity and the "material" argument.
     */
    private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();
    /**
     * sListIndex, sPlayerStateKey and sCurrentTrack name entries in the activity's private
     * preferences, written by saveListState.
     */
    final static private String sListIndex = "listIndex";
    final static private String sPlayerStateKey = "playerState";
    final static private String sCurrentTrack = "currentTrack";
    /**
     * The keys from here down name entries of the instance-state Bundle; onSaveInstanceState
     * writes each one and onCreate reads it back, so both sides must use the same constant.
     */
    final static private String sShowingTrackInfo = "ShowingTrackInfo";
    final static private String sGettingTrackInfo = "GettingTrackInfo";
    final static private String sLastBadHtml = "LastBad7Html";
    final static private String sTrackInfoTitle = "TrackInfoTitle";
    final static private String sTrackInfoAlbum = "TrackInfoAlbum";
    final static private String sTrackInfoArtist = "TrackInfoArtist";
    final static private String sTrackInfoYear = "TrackInfoYear";
    final static private String sTrackInfoShoutcast = "TrackInfoShoutcast";
    final static private String sTrackInfoDescription = "TrackInfoDescription";
    final static private String sTrackInfoScrollY = "TrackInfoScrollY";
    final static private String sStartProgressWhenActionReady = "StartProgressWhenActionReady";
    final static private String sNeedRefreshAction = "NeedRefreshAction";
    final static private String sPlaylistIsExpandable = "PlaylistIsExpandable";
    final static private String sStatusText = "StatusText";

    /**
     * Resource id of the app name, looked up once in onCreate; -1 means it has not been looked up
     * yet. The share actions pass it to AppInfo.getAppName for the fallback text when no track
     * text can be built.
     */
    int appNameResId = -1;

    // ID of Set Ringtone request that is waiting due to asking for permission.
    private int pendingPermissionRequest = -1;
    /**
     * Paired with pendingPermissionRequest, which holds 1, 2 or 3 for ringtone, notification or
     * alarm, this holds the playlist position the sound is to come from. Both are -1 when nothing
     * waits, and every branch that finishes or drops a request resets both together.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created by showToast on first use and reused afterwards; each later message only replaces
     * the text before show is called again.
     */
    private Toast toast = null;

    /**
     * Last palette swatch color from onToolbarSwatchReady, painted as the background of the music
     * controls.
     */
    private int toolbarSwatchColor;
    /**
     * Active tint for controls, the title and the times until applyToolbarColors replaces it with
     * the swatch title color or the toolbar theme's primary color.
     */
    private int tintColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators in their off state. applyToolbarColors derives it
     * from tintColor through the toolbar theme's inactive color, and leaves it equal to tintColor
     * when that theme attribute does not resolve.
     */
    private int indicatorTintColor = tintColor;

    /**
     * serviceBound is true from onServiceConnected until onStop or a lost connection.
     * serviceStartRequested marks a bind already on its way, so onStart does not bind again while
     * a bind made by playTrackAt or an earlier onStart is pending; onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * Feature switches read when the context menu is built and again when its items are chosen, so
     * an entry switched off here is also refused if selected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Governs only the toolbar share item; the per-track share entry depends on shareEnabled.
     */
    private boolean shareMenuEnabled = true;

    /**
     * True when the track type arrays say some items may need expanding by the playlist manager.
     * It is saved across recreation and decides whether onRestart reloads or re-expands the
     * playlist and whether onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * Receivers registered through this only see broadcasts sent inside the app's own process via
     * LocalBroadcastManager; registration happens in onStart and removal in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Current phase of the blinking elapsed-time text, flipped on every blinker tick and reset to
     * visible by stopBlinking.
     */
    private boolean blinkVisible = false;

    /**
     * Last text passed to setTrackTitle, kept even while the title view is missing. It is saved
     * with the instance state and compared with the no_track string to decide whether a stop or a
     * refresh may overwrite the title.
     */
    private String statusText;
    /**
     * Created during activity construction on the main thread, so runnables posted from metadata
     * callbacks run on the UI thread, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    /**
     * Each receiver field is non-null only while registered: onStart creates and registers it when
     * null, and onStop unregisters it and sets it back to null, so start and stop can alternate
     * without registering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSession cacheSession;

    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. It is null until the
     * bind completes, so nearly every playback path checks it before use.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connection is made. Cache actions call it directly when present
     * and otherwise send an intent that starts AudioCacheService with the same request.
     */
    private AudioCacheService audioCacheService;

    /**
     * Determines if we may need to auto-play on load.
     */
    private boolean retainingInstance;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification;
     * onServiceConnected or refreshAdapter consumes it, whichever first finds both a playlist and
     * a service.
     */
    private boolean autoPlayPending;
    /**
     * Track position from the AutoPlayTrack launch extra, or -1. It is read only on a fresh
     * launch, takes precedence over autoPlayPending, and goes back to -1 once used.
     */
    private int autoPlayTrack = -1;

    // UI Elements
    protected RecyclerView recyclerView;
    /**
     * Shared by the RecyclerView, restoreListScroll, which scrolls it, and saveListState, which
     * reads the first fully visible row from it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item, found in onCreateOptionsMenu; null while the menu is not built yet
     * or when the item was removed because no refresh action is needed.
     */
    private MenuItem refreshMenuItem;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Records that the refresh spinner was asked for while refreshMenuItem was still null;
     * onCreateOptionsMenu shows it once the item exists. Saved with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; set when the playlist is expandable and
     * saved with the instance state.
     */
    private boolean needRefreshAction;

    private Playlist playlist;
    /**
     * Keeps the seek bar and elapsed time in step with the service once per second. Each run posts
     * itself again on the seek bar only while the service is playing, so pausing, stopping, losing
     * the service or dropping the seek bar in onStop ends the chain; refreshPlaybackUi starts a
     * new one.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();

                // A position of -1 means the service has none to report, and the time text falls
                // back to 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // Rescheduling only while playing keeps a paused or stopped player from being
                // polled; a resume arrives as a Playing broadcast, whose refreshPlaybackUi call
                // posts this runnable again.
                if (audioService.isPlaying()) {
                    final long oneSecond = 1000;
                    seekBar.postDelayed(progressUpdater, oneSecond);
                }
            }
        }
    };

    // For getting a track's meta data
    boolean showingTrackInfo;
    /**
     * Track info dialog state: showingTrackInfo is true while dialog 2 is up and is cleared by its
     * OK button or by cancelling it. This view is the dialog's content, inflated in
     * onCreateDialog, filled in onPrepareDialog and read for its scroll offset in
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Text of the track info dialog, set by showTrackInfo, saved in onSaveInstanceState and
     * restored in onCreate so a recreated dialog shows the same content. A null or empty field
     * hides its row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the description, captured on save and applied by a posted scrollTo when the
     * dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * The metadata lookup running behind dialog 3. It is cancelled when that progress dialog is
     * cancelled or the activity is destroyed, and showTrackInfo clears it when the result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose metadata is being fetched. The track info menu entry sets it before
     * showDialog(3), onPrepareDialog reads it to choose the lookup, and a non-null value is saved
     * with the instance state.
     */
    AudioItem pendingTrackItem;
    /**
     * Declared volatile, so a read sees the latest write from any thread. hasNewTrackInfo compares
     * a stream uri with it to skip querying a stream equal to this value; it is saved and restored
     * with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Answers whether the bound service is working on this screen's playlist, not whether audio is
     * sounding. Broadcast handling, button state and seeking are gated on it so another playlist's
     * playback does not show here.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Builds the share text for one item. Example: title "Intro", no album, artist "Band", year
     * "2001" gives "Intro (Band, 2001)"; with none of the three it is just "Intro". Remote items
     * get their uri appended after a space, an item without a title gives its uri alone, and the
     * result is always passed through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                result = title;

                // Only the fields that are present go inside the parentheses, joined by a comma
                // and a space; with none present no parentheses are added.
                if (hasAlbum || hasArtist || hasYear) {
                    result += " (";

                    if (hasAlbum) {
                        result += album;

                        if (hasArtist) {
                            result += ", " + artist;
                        }

                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            result += artist;

                            if (hasYear) {
                                result += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                result += year;
                            }
                        }
                    }

                    result += ")";
                }

                // For an item with a title, the uri follows after a space.
                if (item.isRemote()) {
                    result += (result.length() > 0) ? " " : "";
                    result += item.uri;
                }
            } else {
                // Without a title the uri stands alone; with neither, the text stays empty before
                // formatting.
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Sets a sound for one track once storage permission is held. The request code, 1 for
     * ringtone, 2 for notification or 3 for alarm, also serves as the permission request code, so
     * onRequestPermissionsResult can pick the sound type. Both pending fields are stored before
     * any prompt so the dialog listeners and the permission result know what to continue.
     */
    private void startSetRingtone(int requestCode, final int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, the confirm dialog comes first: OK requests the
            // permission with the stored request code, while Cancel, any other button or
            // cancelling the dialog drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio71301.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio71301.this.pendingPermissionRequest);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                Audio71301.this.pendingPermissionRequest = -1;
                                Audio71301.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Audio71301.this.pendingPermissionRequest = -1;
                        Audio71301.this.pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener,
                        onCancelListener);
                return;
            } else {
                // Without a rationale the permission is requested at once; the answer arrives in
                // onRequestPermissionsResult, which performs the set and clears the pending
                // fields.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                return;
            }
        }

        // Permission already held, so the set happens now; codes other than 1, 2 or 3 do nothing
        // here.
        switch (requestCode) {
            case 1:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        // Cleared only on this path; both early returns above leave the pending request for the
        // dialog or the permission result.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter makes the receiver start a fresh expansion. onCreate passes 86400000 ms, one
     * day, or 0; onRestart passes one day.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMilliSecs) {
        // Add intent to load playlist from file.
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71301.PlaylistManager.action.LOAD", null, this,
                Audio71301_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                "Audio71301_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Receives a lookup result, possibly off the UI thread. The task and pending item are cleared
     * first so a following save does not store a finished request; the rest is posted to the
     * handler, which removes progress dialog 3, fills the track info fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata trackMetadata) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    String title;
                    String metadata;

                    // A null result and the shared empty TrackMetadata instance, matched by
                    // identity, both give a title-only dialog with no stream section.
                    if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
                        title = item.title;
                        metadata = "";
                    } else {
                        String newLine = System.getProperty("line.separator");

                        // A non-empty stream title goes under the track title after a blank line.
                        if (trackMetadata.getStreamTitle().length() > 0) {
                            title = item.title + newLine + newLine + trackMetadata.getStreamTitle();
                        } else {
                            title = item.title;
                        }

                        // A non-zero online value reads as online; listener counts and bitrate
                        // follow, one per line.
                        metadata = getString((trackMetadata.online != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides those rows; the
                    // dialog shows the title, the stream section and the item's description.
                    trackInfoTitle = title;
                    trackInfoShoutcast = metadata;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh result starts with the description scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * Shows the shuffle state: SEQUENTIAL, and any other mode, get the plain shuffle icon in the
     * off tint, while SHUFFLE keeps the current icon and takes the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, then to the service's playlist, and persists
     * it. Switching to SHUFFLE reorders the local list; the service's list is reordered only when
     * hasSameOrder says its order differs from the local one, or when there is no local playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's copy is updated too, since it may be a different Playlist object that the
        // service plays from.
        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean playlistNotSame = (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true;

                if (playlistNotSame) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Saved under PLAYLIST_MODE with commit, which writes synchronously; getShuffleMode reads
        // this value before anything else, so it outranks the mode stored on either playlist.
        SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu-driven changes pass null and stay silent; the toolbar indicator passes a message.
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Shows the repeat state: OFF and any unknown mode use the plain repeat icon in the off tint,
     * ALL_TRACKS the plain icon in the active tint, and ONE_TRACK the repeat-one icon in the
     * active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service through its setter and to the local playlist, redraws
     * the indicator and persists the mode under REPEAT_MODE, where getRepeatMode reads it first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * OK and Cancel share one click listener, which must switch on the button value it receives;
     * the cancel listener covers closing the dialog without a button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Despite its name, a true flag below shows the pause button and hides play. That happens only
     * when the caller reports playing and the service holds this playlist; otherwise play shows,
     * so playback of another playlist never offers pause here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean shouldShowPlayButton = (isPlaying && isPlaylistPlaying());

        // Both buttons are looked up lazily and cached in their fields.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (shouldShowPlayButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (shouldShowPlayButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. Example: with lastBadHtml null, uri
     * "u" gives true; a uri equal to lastBadHtml gives false, and onPrepareDialog then shows the
     * item without querying the stream.
     */
    private boolean hasNewTrackInfo(String infoUrl) {
        boolean hasNewTrackInfoParam = (infoUrl != null && !infoUrl.equals(lastBadHtml));

        return hasNewTrackInfoParam;
    }

    /**
     * statusText is set before the view lookup, so instance state and later comparisons see the
     * title even when the view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        // Cached view; playTrackAt and onStop set it to null to force a fresh lookup.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Reached only on Android 6.0 and later, where canWriteSettings can be false. OK opens the
     * system write-settings screen for this package with request code 50, and onActivityResult
     * resumes the stored request if the permission was granted; any other button or cancelling
     * drops it.
     */
    private void startWriteSettingsRequest(int requestCode, final int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri tells the settings screen which app's permission to
                        // show.
                        intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        Audio71301.this.pendingPermissionRequest = -1;
                        Audio71301.this.pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Audio71301.this.pendingPermissionRequest = -1;
                Audio71301.this.pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                onClickListener, onCancelListener);
    }

    /**
     * Brings the service's playlist in line with a newly loaded one, keeping the current track and
     * playback state, and hands the new playlist to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing to do without a bound service or a new playlist.
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            Playlist.prepare();

            // When the service holds a playlist other than the old local one, it is replaced only
            // if it matches the new one; otherwise the service keeps its own list and the method
            // returns without handing this one over.
            if (!servicePlaylist.isEqualTo(playlist)) {
                if (!servicePlaylist.matches(newPlaylist)) {
                    return;
                }

                // The current index is carried into the new list. It is trusted only while the
                // service's item at that index is still the one it is playing; otherwise the
                // playing item is looked up in the new list, first as an item and then by uri.
                // Example: index 3 now holds a different item, the playing item is found at 5, and
                // 5 becomes current.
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

                // An index of -1, or one outside the new list, leaves the new list's own current
                // index unchanged.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }

            // Copying the service's state lets the newly loaded list show whether its current
            // track is playing or paused.
            newPlaylist.playbackState = audioService.getState();
        }

        // Every hand-over of a playlist to the service in this class also resets startIndex to 0.
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String toastMsg) {
        if (toastMsg == null || toastMsg.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(toastMsg);
            toast.show();
        }
    }

    private void applyToolbarColors(int suggestedColor) {
        // Update toolbar-related UI based on theme with palette swatch color, if available.
        if (suggestedColor != -1) {
            // A suggested color other than -1 becomes the active tint; -1 falls back to the
            // toolbar theme's primary color, or keeps the current tint when the theme attribute
            // does not resolve.
            tintColor = suggestedColor;
        } else {
            int themeID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeID != 0) {
                tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeID));
            }
        }

        // Without a resolvable toolbar theme the off tint equals the active one, so shuffle and
        // repeat look the same on and off.
        indicatorTintColor = tintColor;

        int themeID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeID != 0) {
            indicatorTintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeID), tintColor);
        }

        // Each control is painted only if the lookup finds it: play, pause, prev, next, the title
        // and both times in the active tint, shuffle and repeat in the off tint.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackView = (TextView) findViewById(R.id.track_title);
        if (trackView != null) {
            trackView.setTextColor(tintColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(tintColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(indicatorTintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(indicatorTintColor, PorterDuff.Mode.SRC_IN);
        }

        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(tintColor);
        }
    }

    /**
     * Sets one playlist item as a sound by starting SetRingtoneService with the item, the
     * playlist's folder and the RingtoneManager type. Checks run in order: external storage
     * mounted, a playlist present, a valid index, not a live stream, and a phone radio when the
     * type is the ringtone; each failure shows a long toast instead. Results come back as
     * RINGTONE_SET or ERROR broadcasts, registered for in onStart.
     */
    private void setRingtoneFromItem(int itemID, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem playlistItem = (playlist.isValidIndex(itemID)) ?
                        playlist.getItem(itemID) : null;

                if (playlistItem != null) {
                    if (!playlistItem.type.isLiveStream()) {
                        // Notification and alarm sounds are allowed on devices without a phone
                        // radio; only the ringtone type needs one.
                        if (hasPhoneRadio() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM",
                                    playlistItem);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Hands the playlist to the service, plays the track at itemID and updates the UI.
     */
    private void playTrackAt(int itemID) {
        // Plays the row at itemID. The local current index moves before the adapter lookup, so it
        // changes even when the method then returns for a missing item or service. The service
        // receives this playlist with auto-start off and a play intent carrying the index; when
        // not yet bound, the same intent is also used to bind, and onServiceConnected refreshes
        // the UI.
        if (playlist != null) {
            playlist.setCurrentIndex(itemID);
        }

        // Needs recyclerView from onCreate; the item comes from the adapter, which shows the same
        // playlist.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ?
                (AudioItem) adapter.getItem(itemID) : null;

        if (item == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoStart(false);
        final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", itemID);
        startService(intent);
        // Forces setTrackTitle to look the view up again.
        trackTitleView = null;

        if (serviceBound == false) {
            serviceStartRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        String typeName = "Audio".toLowerCase();
        return typeName + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other value throws
     * IllegalArgumentException, and callers here pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int type) {
        int resourceID = -1;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceID = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceID = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resourceID);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playback broadcasts from the service to this screen. Every broadcast is dropped
     * unless the service holds this playlist, so playback started elsewhere leaves these controls
     * untouched. TRACK_CHANGED passes the filter set up in onStart but matches no branch below.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (! isPlaylistPlaying()) {
                return;
            }

            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                final int playerType = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant; Enum.valueOf
                // throws for any other value, null included.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Stopped resets the bar and elapsed time, shows play, ends blinking and
                    // blanks the title unless it already shows the no_track text.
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
                    // Preparing shows the service's now-playing text and the pause button, so
                    // preparation can be interrupted, and resets the elapsed time.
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
                    // Playing redoes the whole UI refresh, which also restarts the once-per-second
                    // progress updates.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so per-row markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar field is null after onStop until refreshPlaybackUi looks it up
                // again, and position updates are skipped meanwhile.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track string. A text arriving while the service is
                // stopped blanks the title instead, unless it already shows no_track. Example:
                // stopped service, title "Listening to X", new text "Y" gives an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one is ignored.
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
        }
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED adopt the manager's current
     * playlist with the saved shuffle and repeat modes, sync it to the service and redraw the list
     * and indicators; LOADED also saves it back and refreshes playback. NOT_LOADED starts an
     * expansion, and an ERROR carrying ERROR_EXPANDING hides the refresh spinner. PLAYLIST_SAVED
     * passes the filter but has no branch here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.pridetia.quranaudiolengkap30juz.Audio71301.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the local playlist is replaced: true when the service has no
                // playlist or its playlist matches the old local one, and only ever true with a
                // non-null service.
                boolean storedPlaylistIsPlaying = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
                        storedPlaylistIsPlaying = true;
                    }
                }

                // The stored modes are read before the swap, so the saved choice overrides
                // whatever the manager's playlist carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio71301_PlaylistManager.getCurrentPlaylist();

                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync runs before the adapter refresh, so a current index carried over from
                    // the service is in place when rows are drawn.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded playlist back to its JSON file through the manager.
                    savePlaylist();

                    // When this screen owned the service's playlist, the service is switched to
                    // the new object even if syncServicePlaylist returned early.
                    if (storedPlaylistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // A paused track of this playlist blinks its elapsed time, as after a fresh
                    // bind.
                    if (audioService != null && isPlaylistPlaying() &&
                            (audioService.getState() ==
                                    AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is expanded from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71301.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean storedPlaylistIsPlaying = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
                        storedPlaylistIsPlaying = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio71301_PlaylistManager.getCurrentPlaylist();

                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (storedPlaylistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh spinner is hidden whether or not the manager had a playlist to
                // deliver.
                hideRefreshAction();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71301.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");

                if (statusStr != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws;
                    // only ERROR_EXPANDING has an effect.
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

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, final int position) {
        // Builds the long-press menu for one row. Each entry's group id names the action and its
        // item id carries the row position, and onContextItemSelected reads both back. Nothing is
        // added for an invalid position, and the track info entry needs a non-null item.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, matching the check in
            // setRingtoneFromItem.
            if (ringtoneEnabled && hasPhoneRadio()) {
                contextMenu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                contextMenu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                contextMenu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    final public void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        final String eventName = getAnalyticsEventName();
        final String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * Flips the elapsed-time text between visible and invisible on each tick, started when
     * playback pauses; the tick rate belongs to BlinkTimer. Nothing happens until the time view
     * has been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71301_activity_title);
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
        // Class names come from the activity_000_classes string array resource.
        String[] activityArray = getResources().getStringArray(R.array.activity_000_classes);
        return activityArray;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        ParentChecker checker = sActivityHelper;
        return checker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen.
        if (requestCode == 50) {
            // Request code 50 is the one startWriteSettingsRequest uses. If the permission is now
            // granted, the stored request resumes through startSetRingtone, which may still ask
            // for storage permission; otherwise the pending request is dropped.
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
                    startSetRingtone(pendingPermissionRequest, pendingTrackIndex);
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

    @Override
    public void onClick(View v) {
        // Dispatches the control buttons. Play hands this playlist to the service and plays the
        // current index, or 0 without a playlist. Previous and next move the service when it holds
        // this playlist; otherwise they only move the local current index and redraw the rows,
        // starting no playback.
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // The playlist is handed over on every play tap, so play acts on this screen's
                    // list even when the service was playing another.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    final String eventName = getAnalyticsEventName();
                    final String activityTitle = getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlaylistPlaying()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlaylistPlaying()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE, announcing the new state in a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

                break;
            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a toast.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();

                switch (currentRepeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }

                break;
            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Runs the context menu action chosen for a row: the group id picks the action and the
        // item id is the row position. Handled groups return true; unknown groups and entries with
        // item id -1 go to the superclass.
        int itemId = item.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Sound entries check the feature switch, then the write-settings permission, then
            // storage permission inside startSetRingtone; the request code travels through every
            // step, so 1 still means ringtone at the end.
            case 1: // Set as ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        startSetRingtone(1, itemId);
                    } else {
                        startWriteSettingsRequest(1, itemId);
                    }
                }
                break;
            case 2: // Set as notification sound
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        startSetRingtone(2, itemId);
                    } else {
                        startWriteSettingsRequest(2, itemId);
                    }
                }
                break;
            case 3: // Set as alarm sound
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        startSetRingtone(3, itemId);
                    } else {
                        startWriteSettingsRequest(3, itemId);
                    }
                }
                break;
            case 19: // Delete downloaded track
                // Removes a cached file: a bound cache service is called directly; without one,
                // the DELETE action starts the service with the uri. The download entries below
                // follow the same pattern.
                if (playlist != null) {
                    AudioItem el = playlist.getItem(itemId);

                    if (el != null) {
                        Intent intent;

                        if (audioCacheService == null) {
                            intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", el.uri);
                            startService(intent);
                        } else {
                            audioCacheService.delete(el.uri);
                        }
                    }
                }
                break;
            case 14:
            case 15: // Play track
                // Both groups play the chosen row.
                playTrackAt(itemId);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 18: // Play track from the start
                // Restarts a track from the beginning. When the service holds this list and the
                // row is its current track, the player seeks to 0 and the saved cache progress is
                // reset; otherwise only the saved progress is reset, which needs a bound cache
                // service. Rows redraw only if something was reset.
                if (audioService != null && playlist != null) {
                    final boolean sameAsServicePlaylist = playlist.matches(audioService.getPlaylist());
                    final boolean validPlayTrack = playlist.isCurrentIndex(itemId);
                    boolean positionReset = false;

                    if (sameAsServicePlaylist && validPlayTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        }

                        positionReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        positionReset = true;
                    }

                    if (positionReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 4: // Share
                if (shareEnabled) {
                    // Shares the row's text from buildNowPlayingText, falling back to the app name
                    // when it is empty; a missing playlist or item shows an error toast and
                    // nothing is sent.
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem el = playlist.getItem(itemId);

                        if (el != null) {
                            String bodyText = buildNowPlayingText(el);

                            if (bodyText.length() == 0) {
                                bodyText = getString(R.string.listening_to, AppInfo.getAppName(this,
                                        appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, bodyText);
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
            case 6: // Track info
                // Remembers the row and shows progress dialog 3, whose onPrepareDialog starts the
                // metadata lookup.
                if (playlist != null) {
                    AudioItem el = playlist.getItem(itemId);

                    if (el != null) {
                        pendingTrackItem = el;
                        showDialog(3);
                    }
                }
                break;
            case 13: // Cancel download
                // Cancelling needs a bound cache service; without one nothing happens.
                if (audioCacheService != null && playlist != null) {
                    AudioItem el = playlist.getItem(itemId);

                    if (el != null) {
                        audioCacheService.cancelDownload(el.uri);
                    }
                }
                break;
            case 12: // Download track
                if (playlist != null) {
                    AudioItem el = playlist.getItem(itemId);

                    // Live streams and items that are not downloadable are skipped; auto-play is
                    // off for this request.
                    if (el != null && el.isDownloadable() && !el.type.isLiveStream()) {
                        Intent intent;

                        if (audioCacheService == null) {
                            intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", el.uri);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadSimple(el.uri);
                        }
                    }
                }
                break;
            case 11: // Download and play track
                if (playlist != null) {
                    AudioItem el = playlist.getItem(itemId);

                    // Download and play: a PendingIntent for AudioService's PLAY action carries
                    // the row index, player type 0, the playlist id, the manager's action prefix,
                    // the title when present, and a second PendingIntent for the manager's load
                    // action on the same JSON file; the download request hands it on with AUTOPLAY
                    // true.
                    if (el != null && el.isDownloadable() && !el.type.isLiveStream()) {
                        // PendingIntents are matched by action, data, component and request code,
                        // ignoring extras, so each one gets a fresh IdGenerator.next() code.
                        // Otherwise with flags 0 a second download would get the first one's
                        // intent back, extras included.
                        final int requestCode = IdGenerator.next();
                        final Playlist fPlaylist = playlist;
                        final String fName = el.title;
                        final Intent autoplayIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY",
                                null, this, AudioService.class);
                        autoplayIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", itemId);
                        autoplayIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

                        if (fPlaylist != null) {
                            autoplayIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", fPlaylist.id);
                        }

                        autoplayIntent.putExtra(
                                "com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX", Audio71301_PlaylistManager.getActionPrefix());

                        if (fName != null && !fName.isEmpty()) {
                            autoplayIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", fName);
                        }
                        final Intent fPlaylistLoadIntent = Audio71301_PlaylistManager.createLoadIntent(this,
                                "Audio71301_playlist.json");
                        autoplayIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), fPlaylistLoadIntent,
                                        0));
                        PendingIntent autoplayAction =
                                PendingIntent.getService(this, requestCode, autoplayIntent, 0);

                        // Without a PendingIntent nothing is downloaded and an error toast shows.
                        if (autoplayAction != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", el.uri);
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", autoplayAction);
                                startService(intent);
                            } else {
                                audioCacheService.download(el.uri, false, true, autoplayAction);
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
            case 16: // Pause track
                // Pause and stop act only when the service holds this list and the row is its
                // current track; any other row is ignored.
                if (audioService != null && playlist != null) {
                    final boolean sameAsServicePlaylist = playlist.matches(audioService.getPlaylist());
                    final boolean validPauseTrack = playlist.isCurrentIndex(itemId);

                    if (sameAsServicePlaylist && validPauseTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17: // Stop track
                if (audioService != null && playlist != null) {
                    final boolean sameAsServicePlaylist = playlist.matches(audioService.getPlaylist());
                    final boolean validStopTrack = playlist.isCurrentIndex(itemId);

                    if (sameAsServicePlaylist && validStopTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        final Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the screen: inflates the controls into their stub, wires the buttons, prepares
        // the list, restores saved state, reads launch extras, chooses how to get the playlist,
        // loads the ad and applies colors. The saved flags must be restored before the playlist
        // branch reads showingTrackInfo.
        super.onCreate(savedInstanceState);

        // Local broadcast manager used by onStart and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio71301_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id it has in the music_controls
            // layout.
            stub.setInflatedId(View.NO_ID);

            // Inflating replaces the stub with the music_controls layout, whose buttons the
            // lookups below find.
            View inflated = stub.inflate();

            if (inflated == null) {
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter content changes do not resize the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks appNameResId as not yet set.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean showingTrackInfoInState = false;

        if (savedInstanceState != null) {
            // Restores the track info dialog fields, title, refresh flags and expandability
            // written by onSaveInstanceState.
            showingTrackInfo =
                    savedInstanceState.getBoolean(sShowingTrackInfo);
            lastBadHtml = savedInstanceState.getString(sLastBadHtml);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(
                    sGettingTrackInfo);

            // A saved pending item means progress dialog 3 was up; the flag keeps the saved
            // playlist from being treated as stale below.
            if (pendingTrackItem != null) {
                showingTrackInfoInState = true;
            }

            trackInfoTitle = savedInstanceState.getString(sTrackInfoTitle);
            trackInfoAlbum = savedInstanceState.getString(sTrackInfoAlbum);
            trackInfoArtist = savedInstanceState.getString(sTrackInfoArtist);
            trackInfoYear = savedInstanceState.getString(sTrackInfoYear);
            trackInfoShoutcast =
                    savedInstanceState.getString(sTrackInfoShoutcast);
            trackInfoDescription =
                    savedInstanceState.getString(sTrackInfoDescription);
            trackInfoScrollY = savedInstanceState.getInt(sTrackInfoScrollY, 0);

            statusText = savedInstanceState.getString(sStatusText);

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
                    savedInstanceState.getBoolean(sStartProgressWhenActionReady);
            needRefreshAction =
                    savedInstanceState.getBoolean(sNeedRefreshAction);
            playlistExpandable =
                    savedInstanceState.getBoolean(sPlaylistIsExpandable);
        }
        final Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            // The AutoPlayTrack extra counts only on a fresh launch, so a recreated activity does
            // not start the track again.
            autoPlayTrack = savedInstanceState == null ?
                    intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A launch from a notification returns to existing playback instead of auto-playing.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // Determine if playlist may be expanded: load playlist if so, or load from resources if not.
        if (!Audio71301_PlaylistManager.isLoadingOrExpanding(this)) {
            // Read types codes to determine if any of the items may need to be expanded.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio71301_track_types, R.array.Audio71301_track_files);

            // Expandable: the saved JSON playlist is loaded through the manager. The maximum age
            // is one day, 86400000 ms, unless a track info dialog is shown or being fetched, when
            // 0 is passed. Example: neither dialog flag set gives
            // loadPlaylistWithMaxAge(86400000).
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean deletePlaylistIfStale =
                        !(showingTrackInfo || showingTrackInfoInState);
                final long oneDayMilliSecs = 86400000;
                loadPlaylistWithMaxAge(deletePlaylistIfStale ? oneDayMilliSecs : 0);
            } else {
                // Not expandable: the playlist is built at once from the resource arrays with the
                // saved modes and shown; auto-play waits for the service connection, since no
                // service is bound yet.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.id = "Audio71301/playlist_496147_504518_71301";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio71301_track_files,
                        R.array.Audio71301_track_titles,
                        R.array.Audio71301_track_descriptions,
                        R.array.Audio71301_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();

                playlist = loaded.build();
                refreshAdapter();
            }
        } else {
            // The manager is busy and its broadcast will deliver the playlist. Expandability is
            // recomputed only on a fresh launch, since a recreated activity restored it above.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio71301_track_types, R.array.Audio71301_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Show refresh progress while the playlist manager is expanding the playlist.
            if (Audio71301_PlaylistManager.isExpanding(this)) {
                // Shown as soon as the menu exists, through startProgressWhenReady if needed.
                showRefreshAction();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch color yet, so the toolbar theme supplies the tint.
        final int fNeutralColor = -1;
        applyToolbarColors(fNeutralColor);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates the managed dialogs: 2 shows track info and 3 shows progress while it is
        // fetched. Each is created once and reused by showDialog until removeDialog drops it, and
        // its contents are set in onPrepareDialog on every show.
        Dialog dialog;

        switch (id) {
            case 2: // Track info
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // rows and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, onClickListener)
                        .setOnCancelListener(onCancelListener)
                        .create();
                break;
            case 3: // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling stops the lookup and removes the dialog so the next request gets a
                // fresh one; with no task running, the dialog is only dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancel task
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned to the toolbar when enabled and removed otherwise. The refresh item is
        // kept only when needed, and a spinner requested before the menu existed is shown now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the ad into the content layout again when the base class reports a delayed load.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Unbinding happens in onStop, so only the metadata task, the blinker and references are
     * dropped here.
     */
    @Override
    public void onDestroy() {
        // cancel(true) also interrupts the lookup's worker thread if it is running.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        // Dropping the service reference makes any later callback see no service.
        audioService = null;

        stopBlinking();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;

        // Handles toolbar actions. Refresh saves the list position and expands the playlist again;
        // stop sends the stop action to the service.
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                saveListState();
                expandPlaylist();

                final String eventName = getAnalyticsEventName();
                final String activityTitle = getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Share text prefers the service's current track, even of another playlist: its
                // now-playing text unless empty or no_track, plus the uri for remote items.
                // Without a service track the local current item is used. Example: text "T" and
                // remote uri u give the listening_to text for "T", a space, then u.
                Intent intent = null;

                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String track = audioService.getNowPlayingText();

                    if (track != null && track.length() > 0 &&
                            !track.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, track);
                    }

                    AudioItem audioElement = audioService.getCurrentItem();

                    if (audioElement != null && audioElement.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += audioElement.uri;
                    }
                } else {
                    if (playlist != null) {
                        int current = playlist.getCurrentIndex();

                        if (current != -1) {
                            AudioItem el = playlist.getCurrentItem();
                            text = buildNowPlayingText(el);
                        }
                    }
                }

                // Falls back to naming the app.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);
                handled = true;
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
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
            case R.id.goto_current_track:
                // This item always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, for restoreListScroll to use when the list is
        // shown again.
        saveListState();
        // Cleared here and set again by onRetainCustomNonConfigurationInstance during a
        // configuration change.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);

        TextView textView;
        View headingView;
        View textLineView;

        switch (id) {
            case 2: // Track info
                // Each optional row, artist, album, year, stream and description, is handled
                // alike: its heading, divider line and text hide together when the value is null
                // or empty and show with the text otherwise. A missing title shows the
                // track_has_no_title string.
                if (showingTrackInfo && trackInfoView != null) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        String value = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title);
                        textView.setText(value);
                    }

                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    textLineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (textLineView != null) {
                            textLineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (textLineView != null) {
                            textLineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    textLineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (textLineView != null) {
                            textLineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (textLineView != null) {
                            textLineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    textLineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (textLineView != null) {
                            textLineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (textLineView != null) {
                            textLineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    textLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (textLineView != null) {
                            textLineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (textLineView != null) {
                            textLineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    textLineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (textLineView != null) {
                            textLineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (textLineView != null) {
                            textLineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the dialog is laid out and
                                // the description has its height.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }

                break;
            case 3: // Getting track info
                // Starts the lookup for the pending item. Live streams are queried with
                // StreamInfoTask unless hasNewTrackInfo rejects the uri, in which case the item is
                // shown without metadata. Assets are opened from the app's assets under the
                // playlist folder; other items go to FileMetadataTask by uri.
                if (pendingTrackItem != null) {
                    if (pendingTrackItem.type.isLiveStream()) {
                        final AudioItem item = pendingTrackItem;

                        if (hasNewTrackInfo(pendingTrackItem.uri)) {
                            pendingTrackItem = item;
                            StreamInfoTask.TrackListener listener = new Audio71301MetadataListener(this, item);
                            trackInfoTask = new StreamInfoTask(listener);
                            trackInfoTask.execute(pendingTrackItem.uri);
                        } else {
                            showTrackInfo(pendingTrackItem, TrackMetadata.empty());
                        }
                    } else {
                        final AudioItem item = pendingTrackItem;
                        TrackInfoCallback listener = new Audio71301TrackInfoLoadedCallback(this, item);

                        if (item.isAsset()) {
                            trackInfoTask = new AssetMetadataTask(listener);

                            try {
                                String pathName = item.uri;

                                // A null or empty folder leaves the uri unchanged. Example:
                                // folder "audio" and uri "t1.mp3" give "audio/t1.mp3".
                                if (playlist != null && playlist.folder != null &&
                                        !"".equals(playlist.folder)) {
                                    pathName = playlist.folder + "/" + pathName;
                                }

                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor.
                                AssetFileDescriptor afd = getAssets().openFd(pathName);
                                ((AssetMetadataTask) trackInfoTask).execute(afd);
                            } catch (IOException e) {
                                // On failure the lookup is abandoned and, once onPrepareDialog has
                                // returned, the progress dialog gives way to the info dialog
                                // without metadata.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(item, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            trackInfoTask = new FileMetadataTask(listener);
                            trackInfoTask.execute(pendingTrackItem.uri);
                        }
                    }
                } else if (handler != null) {
                    // With no pending item, the progress dialog is removed on the next turn of the
                    // main loop instead of during its own preparation.
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }

                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu option matching the current shuffle and repeat modes each time the
        // menu opens; an unknown repeat mode checks OFF.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();

            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleOption = submenu.findItem(menuId);

                if (shuffleOption != null) {
                    shuffleOption.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                }

                MenuItem repeatOption = submenu.findItem(menuId);

                if (repeatOption != null) {
                    repeatOption.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // If request was canceled, result.length == 0.
        switch (requestCode) {
            // Codes 1, 2 and 3 come from startSetRingtone; a grant performs the set for the stored
            // track, and anything else does nothing. The pending fields are cleared for every
            // code, including those passed to the superclass.
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return, after the ad helper is reset. The
        // manager's stored status decides: EXPANDED expands again, SAVED reloads the saved file
        // with a one-day maximum age, and other statuses leave the playlist as it is.
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus playlistStatus =
                    Audio71301_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                final long oneDayMillisecs = 86400000;
                loadPlaylistWithMaxAge(oneDayMillisecs);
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
        // Set when the activity is kept across a configuration change; the next onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the track info dialog fields, pending lookup, refresh flags, expandability and
        // title text for onCreate.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(sGettingTrackInfo, pendingTrackItem);
        }

        outState.putString(sLastBadHtml, lastBadHtml);
        outState.putBoolean(sShowingTrackInfo, showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(sTrackInfoScrollY, trackInfoScrollY);
            }
        }

        outState.putString(sTrackInfoTitle, trackInfoTitle);
        outState.putString(sTrackInfoAlbum, trackInfoAlbum);
        outState.putString(sTrackInfoArtist, trackInfoArtist);
        outState.putString(sTrackInfoYear, trackInfoYear);
        outState.putString(sTrackInfoShoutcast, trackInfoShoutcast);
        outState.putString(sTrackInfoDescription, trackInfoDescription);
        outState.putBoolean(sStartProgressWhenActionReady, startProgressWhenReady);
        outState.putBoolean(sNeedRefreshAction, needRefreshAction);
        outState.putBoolean(sPlaylistIsExpandable, playlistExpandable);

        outState.putString(sStatusText, statusText);
    }

    @Override
    public void onStart() {
        // Binds to AudioService with the START action unless a bind is done or pending, registers
        // each receiver not yet registered, and refreshes the UI, which shows the idle state until
        // onServiceConnected refreshes it again.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if it is not running.
        if (serviceBound == false && serviceStartRequested == false) {
            serviceStartRequested = true;
            final Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71301.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71301.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71301.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71301.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        // Mirrors onStart: saves an expandable playlist unless the manager is already saving or
        // expanding, cancels the cache state task, unbinds and resets both bind flags so the next
        // onStart binds again, unregisters the receivers and hides the refresh spinner.
        super.onStop();

        if (playlistExpandable && !Audio71301_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        if (serviceBound == true) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these views ends the progress updater's chain and makes later updates look them
        // up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor,
                                        int titleColor) {
        // A swatch of -1 means none, and the controls keep their background. The title color goes
        // to applyToolbarColors, where -1 also means use the theme.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void expandPlaylist() {
        // Asks the manager to expand the playlist from the resource arrays. A playlist built by an
        // expander carrying the fixed id, the current modes and this class as owner is set as the
        // manager's current playlist before the EXPAND intent starts, and SAVE_AFTER_EXPANDING
        // makes the result be written to the JSON file too. The spinner shows until
        // PLAYLIST_EXPANDED or an ERROR arrives.
        final Intent intent = new Intent(
                "com.pridetia.quranaudiolengkap30juz.Audio71301.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio71301_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio71301/playlist_496147_504518_71301";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist newPlaylist = expander.build();
        Audio71301_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio71301_track_files);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio71301_track_titles);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio71301_track_descriptions);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio71301_track_types);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                "Audio71301_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    private void refreshAdapter() {
        // Shows the current playlist, creating the adapter on first use and swapping its playlist
        // afterwards, then restores the scroll position. With a service bound it also handles
        // pending auto-play under the same rules as onServiceConnected.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio71301);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            // Don't interrupt it if it's playing.
            if (autoPlayTrack >= 0) {
                // Playback starts only when the service is stopped, or paused on a different
                // playlist, so a paused track of this list is not restarted. Example: service
                // paused on this playlist, autoPlayTrack 4: nothing plays and autoPlayTrack
                // becomes -1.
                final boolean isSoloPlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSoloPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                final boolean isSoloPlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSoloPlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // Without any auto-play request the method ends here.
                return;
            }

            // Reached after either request, so the plain auto-play is consumed as well.
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPlayerPreferences() {
        // Named preference file holding the REPEAT_MODE and PLAYLIST_MODE entries.
        SharedPreferences prefs = getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity",
                Context.MODE_PRIVATE);
        return prefs;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved preference wins; the playlist, then the service, then OFF are consulted only
        // when no preferences object is available.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();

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

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null) {
            // A missing entry reads as OFF; a stored name must match a RepeatMode constant, or
            // valueOf throws.
            Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

            return mode;
        } else {
            return null;
        }
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null) {
            // A missing entry reads as SEQUENTIAL; a stored name must match a ShuffleMode
            // constant, or valueOf throws.
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
            return shuffleMode;
        } else {
            return null;
        }
    }

    /**
     * getPreferences(Context.MODE_PRIVATE) is this activity's private preference file, shared with saveListState.
     */
    private void restoreListScroll() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            // With no saved position the list scrolls to the top row.
            final int listIndex = prefs.getInt(sListIndex, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        // Saves the first fully visible row, plus the playback state name and current index when a
        // playlist exists. When no row is fully visible, the -1 result is stored as 0.
        if (layoutManager == null) {
            return;
        }

        int listIndex =
                layoutManager.findFirstCompletelyVisibleItemPosition();

        listIndex = (listIndex != -1) ? listIndex : 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt(sListIndex, listIndex);

                if (playlist != null) {
                    editor.putString(sPlayerStateKey, playlist.playbackState.name());
                    editor.putInt(sCurrentTrack, playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    private void savePlaylist() {
        final Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71301.PlaylistManager.action.SAVE", null,
                this, Audio71301_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                "Audio71301_playlist.json");
        // The playlist goes through the manager's current-playlist slot, the one expandPlaylist
        // seeds and PlaylistManagerReceiver reads; the SAVE intent itself only names the file.
        Audio71301_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void refreshPlaybackUi() {
        // Redraws all playback controls from the service. Without a service, or with the service
        // on another playlist, the seek bar is disabled and everything shows the idle state.
        // Otherwise the bar's range is the track duration, a position of -1 shows as 0:00, and
        // while playing the once-per-second updater is posted.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if (audioService == null || ! isPlaylistPlaying()) {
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

        if (audioService.hasTrack()) {
            final int maxProgress = audioService.getDuration();
            seekBar.setMax(maxProgress);

            // The service's text replaces the title only when none is known or it still shows
            // no_track, so an error message or a blanked title is kept.
            if (trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                String currentTitle = audioService.getNowPlayingText();
                setTrackTitle(currentTitle);
            }

            final int curProgress = audioService.getCurrentPosition();
            String curStr;

            if (curProgress != -1) {
                seekBar.setProgress(curProgress);

                curStr = TimeFormatter.format(curProgress);
            } else {
                seekBar.setProgress(0);

                curStr = "0:00";
            }

            setCurrentTimeText(curStr);

            int duration = audioService.getDuration();
            // A duration of -1 shows as 0:00.
            String totalStr = (duration != -1) ? TimeFormatter.format(duration) : "0:00";

            setTotalTimeText(totalStr);

            if (audioService.isPlaying()) {
                final long secondMs = 1000;
                seekBar.postDelayed(progressUpdater, secondMs);
            }
        } else {
            seekBar.setProgress(0);
        }

        // User drags seek the player only while the service holds this playlist, though the
        // elapsed time follows the thumb either way; programmatic progress changes are ignored.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlaylistPlaying()) {
                        audioService.seekTo(progress);
                    }

                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            public void onStartTrackingTouch(SeekBar sb) {
            }

            public void onStopTrackingTouch(SeekBar sb) {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void stopBlinking() {
        // Needs the time view to have been looked up; it is left visible after stopping.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 writing settings needs no runtime grant; from then on
        // Settings.System.canWrite decides.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? true : Settings.System.canWrite(this);
    }

    private boolean hasPhoneRadio() {
        // A missing TelephonyManager counts as having a radio; otherwise any phone type other than
        // PHONE_TYPE_NONE does.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        // Only the MEDIA_MOUNTED state counts; read-only media does not.
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    private void showRefreshAction() {
        // Expands the refresh item's action view when the menu exists; otherwise remembers the
        // request for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        // Collapses the refresh action and drops any deferred request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // On connect the service reference comes from the binder, the UI refreshes, and a paused
        // track of this list starts blinking. The playlists are then reconciled: a service with no
        // playlist, or an empty one, gets this one, while one that matches this playlist replaces
        // the local object. Pending auto-play runs last.
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            // Blink the time while paused
            if (audioService != null && isPlaylistPlaying() &&
                    (audioService.getState() ==
                            AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // Sharing the service's object makes index and state changes by the service
                    // appear in this list without copying.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit AutoPlayTrack index wins over the plain first-launch auto-play; both
                // are consumed here so refreshAdapter does not start playback a second time.
                // Don't interrupt it if it's playing.
                final boolean isSoloPlaylist = playlist.matches(audioService.getPlaylist());
                // Playback may start only when the service is stopped, or paused on a different
                // playlist; a track playing or paused on this list is left alone.
                final boolean mayAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !isSoloPlaylist);

                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn from the saved modes after the service's playlist may have
            // been adopted.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // This method is only called when the connection to the service is lost
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Keeps the cache service reference, then calls load with the audio_cache.dat name and
            // mergeAndDelete with this screen's Audio71301_cache.dat name.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.load("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio71301_cache.dat");
        }

        // This method is only called when the connection to the service is lost
        public void onServiceDisconnected(ComponentName className) {
            // Connection loss clears the bind flag and the cache session.
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    private boolean cacheServiceBound;
    /**
     * Running cache reconciliation, cancelled and dropped in onStop.
     */
    private CacheStateTask cacheStateTask;

    /**
     * Brings the cache state of the playlist's items in line with the stored files and the player,
     * and refreshes the list if anything changed.
     */
    final class CacheStateTask extends AsyncTask<Object, Object, Object> {
        /**
         * Must point at the activity before the task runs: doInBackground reads the activity's
         * fields on a worker thread, and onPostExecute redraws its list on the UI thread.
         */
        Audio71301 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] arg) {
            // Becomes true when any cache entry changes, so the rows are redrawn once at the end.
            boolean needUpdateAdapter = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Despite their names, isConnected holds whether caching is enabled and isWiFi
                // whether auto-download is enabled.
                final boolean isConnected = CacheSettings.isCacheEnabled();
                final boolean isWiFi = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    final boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another playlist, an empty item is compared instead,
                    // so no row counts as current.
                    AudioItem currentItem =
                            isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int itemCount = activity.playlist.size();

                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < itemCount && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        final String itemURI = item.uri;
                        final boolean isCurrentItem = item.isSameAs(currentItem);

                        if (activity.audioCacheService.contains(itemURI)) {
                            final CacheItem audioCacheItem = activity.audioCacheService.getItem(itemURI);

                            // An entry marked downloaded whose file is gone, or checked while
                            // caching is disabled, is unmarked. Example: fileName "a.mp3" with no
                            // file at getFilePath("a.mp3") clears the flag and asks for a redraw.
                            if (audioCacheItem.downloaded) {
                                final boolean fileExists =
                                        isConnected && (activity.audioCacheService != null) &&
                                                (audioCacheItem.fileName != null) &&
                                                (audioCacheItem.fileName.length() > 0) &&
                                                (new File(activity.audioCacheService.getFilePath(
                                                        audioCacheItem.fileName)).exists());

                                if (!fileExists) {
                                    activity.audioCacheService.setDownloaded(itemURI, false);

                                    needUpdateAdapter = true;
                                }
                            } else if (audioCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // An entry in the DOWNLOADED state without the flag is brought in
                                // line: the flag is set when its file exists, otherwise the state
                                // drops to NONE, and either way the rows redraw.
                                final boolean downloadedFile =
                                        isConnected && (activity.audioCacheService != null) &&
                                                (audioCacheItem.fileName != null) &&
                                                (audioCacheItem.fileName.length() > 0) &&
                                                (new File(activity.audioCacheService.getFilePath(
                                                        audioCacheItem.fileName)).exists());

                                if (downloadedFile) {
                                    activity.audioCacheService.setDownloaded(itemURI, true);
                                } else {
                                    activity.audioCacheService.setStatus(itemURI, CacheItem.CacheState.NONE);
                                }

                                needUpdateAdapter = true;
                            }

                            CacheItem.CacheState cacheState = audioCacheItem.state;

                            // With auto-download on, QUEUED entries that are downloadable and not
                            // live start downloading. Otherwise a PLAYING or STREAMING entry that
                            // is no longer the service's current item is set to STOPPED.
                            if (isWiFi && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadSimple(item.uri);
                                }
                            } else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                    (cacheState == CacheItem.CacheState.STREAMING)) &&
                                    (!isCurrentPlaylist || !isCurrentItem)) {
                                // If previously set playing but no longer, set to stopped
                                activity.audioCacheService.setStatus(itemURI, CacheItem.CacheState.STOPPED);

                                needUpdateAdapter = true;
                            }
                        }

                        // The service's current item takes its state from the player: STREAMING or
                        // PLAYING while it plays, PAUSED while paused; other player states leave
                        // the entry unchanged. This runs even for items without a cache entry.
                        if (isCurrentPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                boolean streaming = activity.audioService.isStreaming();

                                if (streaming) {
                                    activity.audioCacheService.setStatus(itemURI, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(itemURI, CacheItem.CacheState.PLAYING);
                                }

                                needUpdateAdapter = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(itemURI, CacheItem.CacheState.PAUSED);

                                needUpdateAdapter = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded-file checks run, and playing states
                    // are left as they are.
                    final int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        final String itemURI = item.uri;

                        if (activity.audioCacheService.contains(itemURI)) {
                            final CacheItem audioCacheItem = activity.audioCacheService.getItem(itemURI);

                            if (audioCacheItem.downloaded) {
                                final boolean fileExists =
                                        isConnected && (activity.audioCacheService != null) &&
                                                (audioCacheItem.fileName != null) &&
                                                (audioCacheItem.fileName.length() > 0) &&
                                                (new File(activity.audioCacheService.getFilePath(
                                                        audioCacheItem.fileName)).exists());

                                if (!fileExists) {
                                    activity.audioCacheService.setDownloaded(itemURI, false);

                                    needUpdateAdapter = true;
                                }
                            } else if (audioCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                final boolean downloadedFile =
                                        isConnected && (activity.audioCacheService != null) &&
                                                (audioCacheItem.fileName != null) &&
                                                (audioCacheItem.fileName.length() > 0) &&
                                                (new File(activity.audioCacheService.getFilePath(
                                                        audioCacheItem.fileName)).exists());

                                if (downloadedFile) {
                                    activity.audioCacheService.setDownloaded(itemURI, true);
                                } else {
                                    activity.audioCacheService.setStatus(itemURI, CacheItem.CacheState.NONE);
                                }

                                needUpdateAdapter = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(needUpdateAdapter);
        }

        @Override
        protected void onPostExecute(Object updateNeeded) {
            // The value is the Boolean returned by doInBackground.
            boolean needUpdateAdapter = ((Boolean) updateNeeded).booleanValue();

            // A cancelled task or a missing list skips the redraw.
            if (!isCancelled() && needUpdateAdapter && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }
}

/*
 * Shows one fixed playlist of audio tracks with play, pause, seek, previous, next, shuffle and
 * repeat controls, and drives playback by binding to AudioService and sending it intents whose
 * actions the service itself supplies. The playlist is either built inline from resource arrays
 * or, when Playlist.isExpandable says so, loaded, expanded and saved as Audio71225_playlist.json
 * by Audio71225_PlaylistManager, with the results coming back as local broadcasts to
 * PlaylistManagerReceiver. AudioServiceReceiver and progressUpdater keep the seek bar, times and
 * title in step with the service, but only while the service is playing this same playlist.
 * Shuffle and repeat modes live in shared preferences, and a per-track context menu offers info,
 * sharing, downloads and setting a track as ringtone, notification or alarm sound once the needed
 * permissions are granted.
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

public class Audio71225 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabledByDefault = true;
    /**
     * Shared by all instances; isParentReachable asks it whether a parent activity can be reached,
     * passing "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Resource id of the app name, or -1 until onCreate asks AppInfo for it; the share actions
     * fall back to this name when no track text is available.
     */
    int appNameId = -1;
    // background color of the music controls
    private int swatchColor;
    /**
     * Last text handed to setTrackTitle. It is saved as "StatusText" and restored in onCreate, and
     * updateControls and the Stopped handling compare it with the no_track string to decide
     * whether the title may be replaced or blanked.
     */
    private String statusText;
    /**
     * Holds 1, 2 or 3 (ringtone, notification, alarm) while a write-settings or storage permission
     * flow is in progress, so the flow can resume after the activity comes back from a dialog or
     * settings screen; -1 means nothing is pending. Each way the flow ends, by grant or by
     * refusal, puts it back to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index that goes with pendingRequestCode, -1 when nothing is pending;
     * onRequestPermissionsResult reads it because the permission result itself carries no track.
     */
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Obtained in onCreate, before onStart uses it to register the three receivers, so those
     * receivers only see broadcasts sent inside this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null only between onStart and onStop; the null checks there keep
     * a receiver from being registered twice or unregistered when it was not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the tracks must be expanded and stored by the playlist manager instead of being
     * built inline. Saved across recreation, it decides whether onStop saves the playlist and
     * whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set when the activity hands over a non-configuration instance for a recreation, and cleared
     * again in onPause.
     */
    private boolean retaining;
    // true if a track should be started automatically once a playlist is available
    private boolean autoPlayPending;

    /**
     * The refresh menu item, found only when needRefresh keeps it in the menu; null before the
     * menu exists or after the item was removed.
     */
    private MenuItem refreshItem;

    /**
     * True when showRefreshAction ran before the menu existed; onCreateOptionsMenu then expands
     * the refresh action as soon as it finds the item.
     */
    private boolean refreshPending;
    /**
     * Whether the refresh item stays in the options menu; it is set for expandable playlists and
     * kept across recreation.
     */
    private boolean needRefresh;

    /**
     * Vertical scroll offset of the track info dialog, read from its scroll view when state is
     * saved and applied again when the description is shown, so a rotation keeps the reader's
     * place.
     */
    int infoScrollY;

    /**
     * Texts shown in the track info dialog; onPrepareDialog hides each optional section whose
     * value is null or empty.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    // item whose info is being retrieved
    AudioItem pendingItem;
    /**
     * The metadata lookup currently running for the track info dialog, or null; it is cancelled
     * when the progress dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask currentTask;
    /**
     * Uri of the last live stream whose info lookup ended in a content-type or bad-HTML error.
     * onPrepareDialog skips a new lookup for that same uri and shows the dialog with empty
     * metadata; the value is saved as "LastBad7Html" across recreation.
     */
    volatile String lastHtml;
    /**
     * True while the track info dialog is meant to be open; set before showDialog(2), cleared by
     * its OK button or by cancelling, and saved so a recreated activity shows the dialog again
     * with the same content.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. It can be swapped for the service's instance when the two match
     * on connection, or for the manager's copy after a load or expansion, so code must not keep an
     * old reference to it across those events.
     */
    private Playlist playlist;
    private CacheSession infoTask;
    /**
     * Cancelled in onStop, which ends its loop early because the loop checks isCancelled before
     * each track.
     */
    private CacheSyncTask cacheTask;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One reused Toast, so quick mode changes replace the shown text instead of queueing several
     * messages.
     */
    private Toast toast = null;
    /**
     * ARGB colors that start as white with alpha 0xDF: defaultColor tints active controls and
     * iconColor the inactive shuffle and repeat states. Both are recomputed in applyToolbarColor.
     */
    private int defaultColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;
    /**
     * serviceStarting marks a bind request already made, so onStart does not bind again before the
     * connection callback arrives; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Feature switches that decide which context menu entries are added and which selected actions
     * are carried out.
     */
    private boolean enableRingtone = true;
    private boolean enableNotification = true;
    private boolean enableAlarm = true;
    private boolean enableShare = true;
    private boolean showShareAction = true;
    /**
     * Current phase of the blink; the blinker flips it on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity and used to post dialog work, so removeDialog and showDialog run
     * later through this handler's queue instead of directly inside a task callback or inside
     * onPrepareDialog.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Set by cacheConnection; while it is null, downloads and deletes fall back to intents started
     * on AudioCacheService.
     */
    private AudioCacheService cacheService;
    /**
     * Layout of the track info dialog, inflated when the dialog is created and filled in each time
     * it is prepared.
     */
    private View infoView;
    // index of a track to play once the service is connected, or -1
    private int autoPlayIndex = -1;
    // ServiceConnection to connect the AudioService and
    // retrieve its current state when we start the activity.
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder and the service is read through its serviceRef;
            // the checks below allow for that reference being null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Now that we've got the service, see if we can get current info
            // from it to update the UI.
            updateControls();
            // A paused service on this playlist makes the elapsed time blink, as it does when a
            // Paused state broadcast arrives.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Syncs the two playlists. When the service's non-empty playlist matches ours, the
            // activity adopts the service's instance so both share one current index and state;
            // when the service has none or an empty one it takes ours; a non-empty unrelated
            // playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();

                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.matches(svcPlaylist)) {
                        playlist = svcPlaylist;
                        // As in playTrack, the service's startIndex is reset to 0 and its auto
                        // start turned off.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(svcPlaylist);
                    }
                } else {
                    // the service has no playlist, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // The same autoplay request as in refreshList, honoured when a playlist is already
                // present at bind time, with the same check of the service state.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(svcPlaylist));
                // An explicit index from the "AutoPlayTrack" extra wins over the general request,
                // which plays track 0. Both flags are cleared after this single attempt even when
                // the service state forbids playing, so refreshList will not try again later.
                if (autoPlayIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Redraws both indicators from the modes now available through preferences, playlist
            // or service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag changes; audioService and serviceStarting keep their values.
            serviceBound = false;
        }
    };
    /**
     * When bound, the cache service first loads "audio_cache.dat" and then gets mergeAndDelete
     * with "Audio71225_cache.dat", in that order; from then on cacheService handles downloads,
     * deletes and progress directly instead of through intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.load("audio_cache.dat");
            cacheService.mergeAndDelete("Audio71225_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            infoTask = null;
        }
    };
    /**
     * Each tick flips the elapsed-time view between visible and invisible, so the time flashes
     * while playback is paused; startTitleBlink and onDestroy stop it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second for the position and reschedules itself on the seek bar only
     * while the service reports playing, so the loop ends by itself after a pause or stop. It also
     * returns at once after onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int currentPosition = audioService.getCurrentPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormatter.format(currentPosition));
            } else {
                // -1 means we haven't got current info from service yet
                seekBar.setProgress(currentPosition);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                int delay = 1000;
                seekBar.postDelayed(progressUpdater, delay);
            }
        }
    };

    /**
     * Builds "title (year, artist, album)" with empty parts left out, then the uri if it is
     * shareable. For example, title "A", artist "B", album "C" gives "A (B, C)". A track with no
     * title uses its uri, and the result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                text = item.title;
                // The first part inside the parentheses is the year. With title "A", year "1999"
                // and album "C" the text becomes "A (1999, C)"; with only an artist "B" it is "A
                // (B)".
                boolean hasName = (item.year != null && item.year.length() > 0);
                boolean hasArtist = (item.artist != null && item.artist.length() > 0);
                boolean hasAlbum = (item.album != null && item.album.length() > 0);

                if (hasName || hasArtist || hasAlbum) {
                    text += " (";
                    if (hasName) {
                        text += item.year;
                        if (hasArtist) {
                            text += ", " + item.artist;
                        }
                        if (hasAlbum) {
                            text += ", " + item.album;
                        }
                    } else {
                        if (hasArtist) {
                            text += item.artist;
                            if (hasAlbum) {
                                text += ", " + item.album;
                            }
                        } else {
                            if (hasAlbum) {
                                text += item.album;
                            }
                        }
                    }
                    text += ")";
                }
                // A remote track also gets its uri after a space, as in "A (B)" followed by a
                // space and the uri; a local track with a title does not show its uri.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                // Without a title the uri alone is described; with neither, the text inside
                // listening_to is empty.
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onActivityResult(final int requestCode,
                                 final int resultCode, final Intent data) {
        // Request code 50 is the system write-settings screen opened by ensureWriteSettings. If
        // permission was granted there, the recorded request moves on to the storage permission
        // step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // now resume pending request
                    ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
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
     * Second step of setting a track as a sound. The request is recorded first, since both the
     * rationale dialog and onRequestPermissionsResult finish it later from the fields. With
     * storage permission already granted the work is done at once; otherwise the system request
     * reuses the same request code, so onRequestPermissionsResult can tell ringtone, notification
     * and alarm apart.
     */
    private void ensureStoragePermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the user already declined once, a confirm dialog explains the need first; OK
            // asks again with the pending code, while Cancel, any other button or dismissing the
            // dialog drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain why the permission is needed before asking again
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio71225.this,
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
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        // Codes 1, 2 and 3 match the context menu group ids for ringtone, notification sound and
        // alarm sound; any other code does nothing, and the pending request is cleared in every
        // case.
        switch (requestCode) {
            case 1:
                setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load Audio71225_playlist.json, passing the maximum age
     * it accepts; callers pass 24 hours (24 × 60 × 60 × 1000 = 86,400,000 ms) or 0. The answer
     * reaches PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts
     * an expansion instead.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent(
                "com.pridetia.quranaudiolengkap30juz.Audio71225.PlaylistManager.action.LOAD",
                null,
                this,
                Audio71225_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                "Audio71225_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Dispatches the music control buttons; play, pause and stop need audioService and otherwise
     * do nothing.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                // The activity's playlist is handed to the service before the play intent, so
                // TRACK_INDEX, which is the playlist's current index or 0 without a playlist,
                // refers to that playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service.
                // Otherwise only the activity's playlist cursor moves and the list is redrawn, so
                // the highlighted track changes without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between two modes; any mode other than SEQUENTIAL counts as on
                // and switches back to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step saved
                // and announced in a toast.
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the track index and the group id the action, matching what
     * onCreateItemContextMenu adds; an item id of -1 goes to the superclass. Every handled group
     * returns true even when a check makes it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Setting a sound needs system write-settings permission first and storage permission
            // second; without the first, ensureWriteSettings opens the settings screen and
            // onActivityResult resumes with the storage step. Each route ends in setAudioAs.
            case 1: // ringtone
                if (enableRingtone) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, trackIndex);
                    } else {
                        ensureWriteSettings(1, trackIndex);
                    }
                }
                return true;
            case 2: // notification sound
                if (enableNotification) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, trackIndex);
                    } else {
                        ensureWriteSettings(2, trackIndex);
                    }
                }
                return true;
            case 3: // alarm sound
                if (enableAlarm) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, trackIndex);
                    } else {
                        ensureWriteSettings(3, trackIndex);
                    }
                }
                return true;
            case 4: // share with other app
                if (enableShare) {
                    // The share text comes from describeTrack, with the app name as fallback; a
                    // missing playlist or item shows a toast and nothing is sent.
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String text = describeTrack(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameId));
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                return true;
            case 6: // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Remembers the item and shows the progress dialog; onPrepareDialog for id
                        // 3 starts the actual lookup.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // Download, then play: a PLAY intent for AudioService carrying the track index,
            // playlist id, manager prefix, title and a PendingIntent that reloads the playlist
            // file is wrapped in its own PendingIntent and given to the cache service as the
            // autoplay intent. Live streams and items that cannot be downloaded are ignored
            // without a message.
            case 11: // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep each download's PendingIntent
                        // apart, since the system treats PendingIntents with equal intents and the
                        // same request code as one and would reuse it.
                        int downloadRequestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // intent that starts playback once the download is done
                        Intent audioServiceIntent = new Intent(
                                "com.pridetia.quranaudiolengkap30juz.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        audioServiceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX",
                                trackIndex);
                        audioServiceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            audioServiceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        audioServiceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio71225_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            audioServiceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio71225_PlaylistManager.createLoadIntent(this, "Audio71225_playlist.json");
                        audioServiceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent stackedAutoPlayIntent = PendingIntent.getService(this, downloadRequestCode,
                                audioServiceIntent, 0);

                        if (stackedAutoPlayIntent != null) {
                            // A bound cache service takes the request directly; otherwise the same
                            // request travels as a DOWNLOAD intent with AUTOPLAY true and the
                            // PendingIntent as an extra.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, stackedAutoPlayIntent);
                            } else {
                                Intent cacheServiceIntent = new Intent(
                                        "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
                                        audioItem.uri);
                                cacheServiceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                cacheServiceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", stackedAutoPlayIntent);
                                startService(cacheServiceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            // Plain download without playback, through the bound service or a DOWNLOAD intent with
            // AUTOPLAY false.
            case 12: // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadSimple(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            case 13: // cancel download
                // Cancelling needs the bound cache service; there is no intent route for it here.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            // Groups 14 and 15 both start the chosen track.
            case 14: // play
            case 15:
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16: // pause
                // Pause acts only when the service holds a playlist matching ours and the chosen
                // row is the current track, so the command cannot hit a different track; stop
                // below follows the same rule.
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 17: // stop
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 18: // reset
                // Reset rewinds: for the current track in the service it also seeks to 0, for any
                // other track only the stored progress is set to 0 through the cache service. The
                // list is redrawn only when one of these happened.
                if (audioService != null && playlist != null) {
                    boolean refreshNeeded = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        }
                        refreshNeeded = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        refreshNeeded = true;
                    }
                    if (refreshNeeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            case 19: // delete
                // Deleting goes through the bound cache service or a DELETE intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.delete(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Share is forced into the toolbar with its own icon, or removed when showShareAction is off.
     * The refresh item is kept only when needRefresh is set, and a refresh requested before the
     * menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * After the base class's delayed load, an ad is loaded into contentAdLayout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The running lookup is cancelled so its callback does not go on to show dialogs for a
     * finished activity, and the blinker stops touching the time view.
     */
    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    /**
     * handled starts true; the shuffle items and the repeat items without a playlist set it to
     * false, so those are also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            // Refresh saves the list position and asks the manager to rebuild the playlist from
            // resources.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                // Share text: while the service has a track, its now-playing text (unless it
                // equals no_track) plus the uri of a remote item; else the activity's current
                // track through describeTrack; else the app name.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentText = audioService.getNowPlayingText();
                    if (currentText != null && currentText.length() > 0 && !currentText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, currentText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = describeTrack(audioItem);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameId));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Without a playlist the repeat items change nothing.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll position is saved each time the activity leaves the foreground, so
     * restoreListPosition can bring the list back there.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retaining = false;
    }

    /**
     * An empty grantResults, which the system delivers when the request is interrupted, counts as
     * refused. The track comes from pendingTrackIndex, and the pending request is cleared whatever
     * the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: { // ringtone
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: { // notification sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: { // alarm sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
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
     * Marks a retained recreation; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binding and receiver registration happen here and are undone in onStop, so the activity
     * follows the service only while started. updateControls at the end can run before the
     * connection callback; onServiceConnected calls it again once the service is there.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            // bind to the audio service so we can query its state
            serviceStarting = true;
            // Bound with a START intent and BIND_AUTO_CREATE, which creates the service if it is
            // not running yet.
            Intent serviceIntent = new Intent(
                    "com.pridetia.quranaudiolengkap30juz.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receiver for audio service broadcasts
        if (audioReceiver == null) {
            // State, now-playing text, position, track and error broadcasts all go to
            // AudioServiceReceiver, which ignores them unless the service is on this playlist.
            IntentFilter audioFilter =
                    new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
        }

        // Register receiver for set ringtone service broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        // Register receiver for playlist manager broadcasts
        if (playlistReceiver == null) {
            // Loaded, not-loaded, saved, expanded and error results from the playlist manager.
            IntentFilter playlistFilter =
                    new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71225.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71225.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71225.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71225.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving one. Views are dropped so
     * the next updateControls looks them up again and progressUpdater stops at its seekBar check;
     * the refresh spinner is collapsed.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio71225_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancel AsyncTask
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the audio service
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // detach ourselves from audio service broadcasts
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // detach ourselves from set ringtone service broadcasts
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // detach ourselves from playlist manager broadcasts
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Id 3 is an indeterminate progress dialog for a running lookup; cancelling it stops the task
     * and removes the dialog, so the next showDialog(3) creates it anew and runs onPrepareDialog
     * again. Id 2 is the track info dialog, where both OK and cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Does anything only while a task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            case 2: {
                LayoutInflater vi = LayoutInflater.from(this);
                // The content is filled in onPrepareDialog, each time the dialog is shown.
                infoView = vi.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int item) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;

            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * For id 2, each optional section (artist, album, year, stream status, description) has a
     * heading, divider and text that are shown only when its value is non-empty. For id 3 the
     * lookup for pendingItem is started, and its result later replaces this progress dialog with
     * dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && infoView != null) {
                // content fields are set each time in case a different track was selected
                TextView title = (TextView) infoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty title falls back to the track_has_no_title string.
                    title.setText(infoTitle != null && infoTitle.length() > 0
                            ? infoTitle : getString(R.string.track_has_no_title));
                }

                View headingView = infoView.findViewById(R.id.artist_heading);
                View lineView = infoView.findViewById(R.id.artist_line);
                TextView content = (TextView) infoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (content != null) {
                        content.setText(infoArtist);
                        content.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (content != null)
                        content.setVisibility(View.GONE);
                }

                headingView = infoView.findViewById(R.id.album_heading);
                lineView = infoView.findViewById(R.id.album_line);
                content = (TextView) infoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (content != null) {
                        content.setText(infoAlbum);
                        content.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (content != null)
                        content.setVisibility(View.GONE);
                }

                headingView = infoView.findViewById(R.id.year_heading);
                lineView = infoView.findViewById(R.id.year_line);
                content = (TextView) infoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (content != null) {
                        content.setText(infoYear);
                        content.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (content != null)
                        content.setVisibility(View.GONE);
                }

                headingView = infoView.findViewById(R.id.shoutcast_heading);
                lineView = infoView.findViewById(R.id.shoutcast_line);
                content = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (content != null) {
                        content.setText(infoShoutcast);
                        content.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (content != null)
                        content.setVisibility(View.GONE);
                }

                headingView = infoView.findViewById(R.id.description_heading);
                lineView = infoView.findViewById(R.id.description_line);
                content = (TextView) infoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (content != null) {
                        content.setText(infoDescription);
                        content.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved offset is applied after the newly set
                            // description text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (content != null)
                        content.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                // Live streams: a uri that last failed with a content-type or bad-HTML error is
                // shown at once with empty metadata; any other uri starts a StreamInfoTask whose
                // metadata goes to showTrackInfo.
                if (audioItem.type.isLiveStream()) {
                    if (differsFromLastHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        StreamInfoTask.TrackListener streamListener = new StreamInfoTask.TrackListener() {
                            @Override
                            public void onMetadata(TrackMetadata metadata) {
                                showTrackInfo(audioItem, metadata);
                            }

                            // Only codes -3 and -1 keep the uri in lastHtml.
                            @Override
                            public void onError(String uri, int code) {
                                if (code == StreamInfoTask.ERROR_CONTENT_TYPE || code == StreamInfoTask.ERROR_BAD_HTML) {
                                    lastHtml = uri;
                                }
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        currentTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackMetadata.empty());
                    return;
                }
                pendingItem = audioItem;
                // For ordinary tracks the callback takes title, album, artist and year from the
                // tag data, falls back to the item's own title, clears the lookup state, swaps the
                // progress dialog for the info dialog and starts it scrolled to the top. A null
                // TrackInfo leaves album, artist and year null, which hides those sections.
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo) {
                        String title = trackInfo != null ? trackInfo.title : null;
                        String album = trackInfo != null ? trackInfo.album : null;
                        String artist = trackInfo != null ? trackInfo.artist : null;
                        String year = trackInfo != null ? trackInfo.year : null;
                        currentTask = null;
                        pendingItem = null;
                        removeDialog(3);
                        infoTitle = (title != null && title.length() > 0) ? title : audioItem.title;
                        infoAlbum = album;
                        infoArtist = artist;
                        infoYear = year;
                        infoShoutcast = "";
                        infoDescription = audioItem.description;
                        infoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                // Bundled asset tracks are read from the assets under the playlist folder, so
                // folder "audio" and uri "a.mp3" give "audio/a.mp3"; other tracks go to
                // FileMetadataTask with their uri.
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    currentTask = assetTask;
                    try {
                        String filename = audioItem.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        String assetFullPath = (folder != null && !"".equals(folder)) ?
                                folder + "/" + filename : filename;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFullPath)});
                        return;
                    } catch (IOException exc) {
                        // If the asset cannot be opened, the info dialog still appears with empty
                        // metadata, posted through the handler since this runs inside
                        // onPrepareDialog.
                        exc.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(audioItem, TrackMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                FileMetadataTask fileTask = new FileMetadataTask(listener);
                currentTask = fileTask;
                fileTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item there is nothing to look up: the progress dialog is removed and
            // a toast shown, again through the handler.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(Audio71225.this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the radio entry in the shuffle and repeat submenus that matches the current mode each
     * time the menu opens; repeat defaults to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu subMenu = mi.getSubMenu();
            if (subMenu != null) {
                MenuItem item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu subMenu = mi.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemID = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemID = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(itemID);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only for expandable playlists: an EXPANDED status from the manager triggers a new expansion,
     * a SAVED status a reload with a 24-hour age limit, and any other status nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio71225_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    /**
     * A lookup in progress is saved as its item so onCreate can treat the info dialog as being
     * restored; the dialog's scroll offset is read from the live view at this moment.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View view = infoView.findViewById(R.id.scrollview);
            if (view != null) {
                infoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * broadcastManager is set first because onStart registers receivers with it. Then the controls
     * are inflated and wired, saved state is restored, autoplay flags are set, and the playlist is
     * either built here or requested from the manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio71225_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            // onToolbarSwatchReady looks them up by R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();

            if (v == null) {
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
        ImageButton button = null;

        button = (ImageButton) findViewById(R.id.prev);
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
        if (button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameResId(this);
        }

        // True when the info dialog was open or a lookup was running; it makes the playlist load
        // below use a maximum age of 0 instead of 24 hours.
        boolean showingFromSavedState = false;
        if (savedInstanceState != null) {
            showingFromSavedState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingFromSavedState;
            lastHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingFromSavedState = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The "AutoPlayTrack" extra counts only on a fresh start, so a recreated activity does
            // not start the track again.
            autoPlayIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // don't start playing automatically when reopened from the notification
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // While the manager is not already loading, an expandable playlist is requested from it,
        // and a plain one is built from the resource arrays and shown right away. If it is
        // loading, the result arrives through PlaylistManagerReceiver; a fresh start only
        // recomputes the flags, and a running expansion shows the refresh spinner.
        if (!Audio71225_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio71225_track_types, R.array.Audio71225_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A fresh launch asks for at most 86,400,000 ms; a restored info dialog or pending
                // lookup asks for 0.
                long maxAgeMillisecs = (!showingTrackInfo && !showingFromSavedState) ? 24L * 60L * 60L * 1000L : 0L;
                loadPlaylist(maxAgeMillisecs);
            } else {
                // build the playlist directly from resources
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                // The same fixed id is used in expandPlaylist, so the inline and the expanded
                // playlist of this screen carry one id.
                pe.id = "Audio71225/playlist_496147_504518_71225";
                Playlist.PlaylistExpander withTracks = pe.fromResources(this, R.array.Audio71225_track_files,
                        R.array.Audio71225_track_titles, R.array.Audio71225_track_descriptions,
                        R.array.Audio71225_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes come from preferences, so the inline playlist starts with the user's last
                // shuffle and repeat choice.
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.ownerClassName = getClass().getName();
                playlist = withTracks.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio71225_track_types,
                        R.array.Audio71225_track_files);
            }

            if (Audio71225_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // Get orientation
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the color from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Fills the info fields from live stream metadata and shows dialog 2. The work is posted to
     * the handler so it can be called from a task callback; artist, album and year are emptied in
     * both branches.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata md) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // Metadata counts as present only when it is not the object
                    // TrackMetadata.empty() returns, a reference comparison. A non-empty stream
                    // title goes under the track title after a blank line: "Radio" and "Song" give
                    // "Radio", an empty line, then "Song".
                    if (md != null && md != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        infoTitle = (md.getStreamTitle().length() > 0) ?
                                item.title + newline + newline + md.getStreamTitle()
                                : item.title;
                        // Five lines: online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        infoShoutcast = getString(md.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newline +
                                getString(R.string.metadata_current_listeners, md.currentListeners, md.uniqueListeners) +
                                newline +
                                getString(R.string.metadata_peak_listeners, md.peakListeners) +
                                newline +
                                getString(R.string.metadata_max_listeners, md.maxListeners) +
                                newline +
                                getString(R.string.metadata_bitrate, md.bitrate);
                    } else {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    }
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    infoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE is tinted with defaultColor to look active; SEQUENTIAL and any other mode get the
     * shuffle drawable tinted with iconColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * change the shuffle mode in the activity's playlist and in the service's playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        // The local playlist shadows the field while first the activity's playlist and then the
        // service's is updated.
        Playlist playlist = this.playlist;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        playlist = (audioService != null) ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // The service's playlist is shuffled only when hasSameOrder reports a different order
            // from the activity's. When both fields hold the same instance, as after
            // onServiceConnected adopts the service's playlist, the shuffle above already
            // reordered it and a second shuffle is skipped.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                Playlist activityPlaylist = this.playlist;
                if (activityPlaylist == null || !playlist.hasSameOrder(activityPlaylist)) {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        // in case activity has to be restarted
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name under "PLAYLIST_MODE", which loadShufflePref turns back
                // with valueOf; commit writes synchronously.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; ONE_TRACK and ALL_TRACKS end tinted with
     * defaultColor as active, OFF and any other mode with iconColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told through its setter and the activity's playlist through its field; the
     * mode is then shown, stored under "REPEAT_MODE" and announced when msg is non-empty. Menu
     * selections pass null and get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {

        // update the service's repeat mode
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // update the activity's repeat mode
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; dismissing
     * by back or outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A null url yields false, so a live stream without a uri gets no lookup and is shown with
     * empty metadata.
     */
    private boolean differsFromLastHtml(String url) {
        return url != null && !url.equals(lastHtml);
    }

    /**
     * False without a bound cache service or with an empty name; otherwise checks the file at the
     * cache service's path on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Only reached when canWriteSettings is false, which happens only on Android 6.0 (API 23) or
     * newer, where writing system settings needs the user to allow it on a settings screen. The
     * request is recorded before the dialog; OK opens that screen for this package, anything else
     * drops the request.
     */
    private void ensureWriteSettings(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                        // the pending request is resumed in onActivityResult
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * -1 asks for the theme's primary color; when the theme has no toolbar_theme, defaultColor
     * keeps its previous value, initially 0xDFFFFFFF. iconColor becomes the theme's inactive
     * variant of defaultColor, or defaultColor itself without a theme. Playback buttons and texts
     * get defaultColor; shuffle and repeat start with iconColor until their update methods retint
     * an active mode.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            // derive the color from the toolbar theme, if there is one
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                defaultColor = color;
            }
        } else {
            defaultColor = color;
        }

        iconColor = defaultColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), defaultColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(defaultColor);
        }

        TextView position = (TextView) findViewById(R.id.time_current);
        if (position != null) {
            position.setTextColor(defaultColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView duration = (TextView) findViewById(R.id.time_total);
        if (duration != null) {
            duration.setTextColor(defaultColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and for ringtones a phone radio. Only then does SetRingtoneService get the item, the
     * playlist folder and the type; each failed check shows its own toast. On a device without
     * telephony a ringtone is refused while notification and alarm sounds still go through.
     */
    private void setAudioAs(final int i, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(i)) {
                    item = playlist.getItem(i);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and cached; while it cannot be found the text is dropped.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * The activity's playlist gets the new current index first, then is handed to the service with
     * a play intent for that index. titleView is cleared so updateControls replaces the title with
     * the service's now-playing text. With audioService null nothing is sent; when the service
     * object is known but no longer bound, the same intent is used to bind again.
     */
    private void playTrack(final int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(i) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", i);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names; this class passes only those
     * three, and anything else throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type) {
        int id = R.string.ringtone;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Also records the text in statusText, which is saved across recreation and compared against
     * no_track elsewhere.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    // Ask the playlist manager to expand the playlist from resources
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.pridetia.quranaudiolengkap30juz.Audio71225.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio71225_PlaylistManager.class);

        // A playlist carrying only id, source, modes and owner is placed in the manager before the
        // EXPAND intent, which passes the resource array ids for files, titles, descriptions and
        // types; SAVE_AFTER_EXPANDING makes the manager store the result in the json file. The
        // spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.id = "Audio71225/playlist_496147_504518_71225";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClassName = getClass().getName();

        Audio71225_PlaylistManager.setCurrentPlaylist(pe.build());

        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71225_track_files);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71225_track_titles);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71225_track_descriptions);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71225_track_types);

        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71225_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * load the current playlist into either a new or reused adapter,
     * then start a pending automatic playback if there is one.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as context, click listener and context
        // menu listener; later calls only give it the new playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter recyclerAdapter =
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio71225);

            this.recyclerView.setAdapter(recyclerAdapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        // Autoplay happens only when the service is stopped or paused on a different playlist; a
        // service paused on this same playlist is left to resume. An explicit index is tried once
        // and cleared, and autoPlayPending is cleared once decided. While playlist or service is
        // still missing, both flags survive for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * One named preferences file holds shuffle and repeat, while the list position uses the
     * activity's own preferences.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences(
                "com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);

        return prefs;
    }

    /**
     * loadRepeatPref falls back to OFF when nothing is stored, so the playlist and service values
     * are consulted only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatPref();
        if (mode == null) {
            mode = (playlist != null) ?
                    playlist.repeatMode : (audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShufflePref();
        if (mode == null) {
            mode = (playlist != null) ? playlist.shuffleMode : (audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode constant
     * name; setRepeatMode writes only such names.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListPosition, or to the top when none
     * was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible, as with an empty list)
     * stored as 0, together with the playlist's playback state and current track.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        int i = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (i == -1)
            i = 0;
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", i);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Gate for the UI updates driven by the service: the service must exist and its playlist must
     * match the activity's.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime grant for writing system settings, so the
     * answer is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * PHONE_TYPE_NONE marks a device without a telephony radio; a missing TelephonyManager is
     * treated as having one.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * determine if external storage is available
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * show the refresh action item, or remember to show it once the menu exists
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * hide the refresh action item
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared even without a menu item, so a later menu creation does not show the spinner.
        refreshPending = false;
    }

    /**
     * seekBar is looked up anew on each call, since onStop clears it. If the service is missing or
     * plays another playlist, everything goes to the idle state: seek disabled at 0, play shown,
     * both times 0:00, title no_track, blinking stopped.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));
            startTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();

            return;
        }

        seekBar.setEnabled(true);

        // get data from service and update the controls
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());

            // The service's now-playing text replaces the title only when no title view was found
            // yet, no text is set, or the title still says no_track; an error message or blank
            // title set by a broadcast is kept.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int currentPosition = audioService.getCurrentPosition();
            String formatted = "";
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                formatted = TimeFormatter.format(currentPosition);
            } else {
                // -1 means we haven't got current info from service yet
                seekBar.setProgress(0);
                formatted = "0:00";
            }
            setCurrentTimeText(formatted);

            // The duration reuses currentPosition; -1 shows 0:00.
            currentPosition = audioService.getDuration();
            formatted = "0:00";
            if (currentPosition != -1) {
                formatted = TimeFormatter.format(currentPosition);
            }

            setTotalTimeText(formatted);

            if (audioService.isPlaying()) {
                // Starts the one-second progress loop while playing.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // Only user drags matter; the service is asked to seek only while it plays this playlist,
        // but the time label follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public final void onProgressChanged(SeekBar seek, int progress, boolean byUser) {
                if (byUser && audioService != null) {
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * show either the play or the pause button after a state change
     *
     * @param isPlaying current playback state
     */
    private void updatePlayButtons(boolean isPlaying) {
        // Pause is shown only when playing and on this playlist, play in every other case, so
        // exactly one of the two is visible when both exist. Playing on another playlist still
        // shows play.
        boolean enabled = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enabled) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enabled) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Save the current Playlist object through the playlist manager service.
     */
    private void savePlaylist() {
        // The playlist itself travels through the manager's static setCurrentPlaylist, since the
        // intent only names the file.
        Intent intent = new Intent(
                "com.pridetia.quranaudiolengkap30juz.Audio71225.PlaylistManager.action.SAVE",
                null,
                this,
                Audio71225_PlaylistManager.class);

        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71225_playlist.json");
        Audio71225_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blinker and leaves the elapsed-time view visible; does nothing until
     * currentTimeView has been looked up.
     */
    private void startTitleBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A primaryColor of -1 leaves the music controls' background alone; otherwise it paints the
     * container found by R.id.music_controls, which keeps that id because onCreate inflated the
     * stub with View.NO_ID. titleColor then drives applyToolbarColor, where -1 again means the
     * theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleColor) {
        if (primaryColor != -1) {
            swatchColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColor(titleColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71225_activity_title);
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onItemClick(final int i) {
        if (i < 0) {
            return;
        }

        playTrack(i);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds items whose group id selects the action in onContextItemSelected and whose item id is
     * the track index. Invalid indexes get no entries; info appears only for an existing item, and
     * the ringtone entry only on devices with phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int trackIndex) {
        if (playlist == null ||
                !playlist.isValidIndex(trackIndex)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(trackIndex);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (enableRingtone && hasPhoneService()) {
            // no effect on devices without phone, so don't show
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (enableNotification) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (enableAlarm) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (enableShare) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handler for broadcasts from the playlist manager.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pridetia.quranaudiolengkap30juz.Audio71225.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service counts as on this playlist
                // when it has none or its playlist matches the old one.
                boolean playingThisPlaylist = false;
                if (audioService != null) {
                    playingThisPlaylist = audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist);
                }

                // The current modes are read first and put on the loaded copy, so the modes in the
                // file do not replace the user's current shuffle and repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistCopy = Audio71225_PlaylistManager.getCurrentPlaylist();
                if (playlistCopy != null) {
                    playlist = playlistCopy;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded copy, with modes applied, is written back to the file.
                    savePlaylist();

                    // audioService is non-null here, since playingThisPlaylist can only be true
                    // when it exists.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();
                    // Same pause blink as on service connection.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt from resources.
                expandPlaylist();
                return;

            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71225.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same as a load, except the copy is not saved again, since the expansion was
                // started with SAVE_AFTER_EXPANDING; the refresh spinner is hidden whether or not
                // a copy exists.
                boolean playingThisPlaylist = false;
                if (audioService != null) {
                    playingThisPlaylist = audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistCopy = Audio71225_PlaylistManager.getCurrentPlaylist();
                if (playlistCopy != null) {
                    playlist = playlistCopy;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
                return;
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71225.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;

            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71225.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws if the STATUS extra names no PlaylistStatus; only
                    // ERROR_EXPANDING hides the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // stop progress indicator
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // hand the loaded playlist to the service, keeping its current track
        private void applyLoadedPlaylist(Playlist playlistCopy) {
            // Both callers assign the copy to the playlist field before calling, so isEqualTo
            // compares the service's playlist with the copy itself. Nothing happens without a
            // service or a copy.
            if (audioService == null || playlistCopy == null) {
                return;
            }

            Playlist currentSvcPlaylist = audioService.getPlaylist();
            if (currentSvcPlaylist != null) {
                Playlist.prepare();
                // If the service's playlist does not match the copy, the service keeps its own and
                // the copy is not handed over. Otherwise the service's current track is located in
                // the copy: its own index when that still holds the playing item, else by item and
                // then by uri; a playing item found at index 7 of the copy makes 7 current there.
                if (!currentSvcPlaylist.isEqualTo(playlist)) {
                    if (!currentSvcPlaylist.matches(playlistCopy)) {
                        return;
                    }

                    int index = currentSvcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentSvcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlistCopy.indexOf(item);
                            if (index == -1) {
                                index = playlistCopy.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlistCopy.isValidIndex(index)) {
                        playlistCopy.setCurrentIndex(index);
                    }
                }

                // The copy takes over the service's playback state whenever the service had a
                // playlist.
                playlistCopy.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlistCopy);
            audioService.startIndex = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is ignored unless the service plays this playlist, so playback of
         * another playlist leaves these controls untouched.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant. Preparing shows pause and
                // the new title with the position at 0:00; Stopped resets the position, shows play
                // and blanks a real title; Playing refreshes all controls; Paused starts the time
                // blinking. The list is redrawn after each state.
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        startTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        startTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        startTitleBlink();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position broadcasts move the seek bar and label only while seekBar is set; a
                    // missing extra counts as 0.
                    int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a real text arriving while the service is stopped
                // and a real title is shown blanks the title instead. With the service stopped,
                // title "Track 1" and new text "Track 2", the title ends up empty.
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    status = "";
                }
                setTrackTitle(status);
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                // The error message takes the title's place; a null message is ignored.
                String status = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                if (status != null) {
                    setTrackTitle(status);
                }
            }
        }
    }

    /**
     * Background reconciliation of the cache service's records for each playlist track with the
     * files on disk and the service's playback; it returns whether anything changed, and
     * onPostExecute then redraws the list. The activity field must be set before execute, since it
     * is read without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio71225 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean dataChanged = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                // keepDownloads is true when caching is enabled, resumeQueued when auto-download
                // is enabled.
                boolean keepDownloads = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean usingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // Outside the service's playlist the tracks are compared against
                    // AudioItem.empty(), so no track is treated as current.
                    AudioItem originalItem = usingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String audioFile = item.uri;
                        boolean currentItem = item.isSameAs(originalItem);
                        if (activity.cacheService.contains(audioFile)) {
                            CacheItem cacheItem = activity.cacheService.getItem(audioFile);

                            // A record flagged downloaded whose file is gone, or with caching
                            // disabled, loses the flag. A record in state DOWNLOADED without the
                            // flag gets the flag when its file is kept, otherwise falls back to
                            // NONE.
                            if (cacheItem.downloaded) {
                                if (!(keepDownloads && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setDownloaded(audioFile, false);
                                    dataChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepDownloads && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(audioFile, true);
                                } else {
                                    activity.cacheService.setStatus(audioFile, CacheItem.CacheState.NONE);
                                }
                                dataChanged = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued records are downloaded again when auto-download is on; a
                            // PLAYING or STREAMING record for a track that is not the service's
                            // current one is set to STOPPED.
                            if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadSimple(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!usingCurrentPlaylist || !currentItem)) {
                                activity.cacheService.setStatus(audioFile, CacheItem.CacheState.STOPPED);
                                dataChanged = true;
                            }
                        }

                        // The service's current track gets STREAMING, PLAYING or PAUSED from the
                        // live service state; a stopped service leaves its record as it is.
                        if (usingCurrentPlaylist && currentItem) {
                            CacheItem.CacheState state;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.cacheService.setStatus(audioFile, state);
                            dataChanged = true;
                        }
                    }
                } else {
                    // no service: only reconcile downloaded files
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String audioFile = item.uri;
                        if (activity.cacheService.contains(audioFile)) {
                            CacheItem cacheItem = activity.cacheService.getItem(audioFile);

                            if (cacheItem.downloaded) {
                                if (keepDownloads && activity.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setDownloaded(audioFile, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepDownloads && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(audioFile, true);
                                } else {
                                    activity.cacheService.setStatus(audioFile, CacheItem.CacheState.NONE);
                                }
                            }
                            dataChanged = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return dataChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The redraw is skipped when the task was cancelled, nothing changed, or the list view
            // is gone.
            Boolean dataChanged = (Boolean) result;
            if (!isCancelled() &&
                    dataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}

/*
 * Plays one audio playlist on screen: the tracks sit in a RecyclerView, playback runs in
 * AudioService, and this activity drives the service with start intents while also binding to it
 * to read its state directly. onStart binds the service and registers local broadcast receivers,
 * and onStop saves an expandable playlist, unbinds and unregisters, so service state and
 * broadcasts reach the screen only between those two calls. The playlist is either built from
 * resource arrays in onCreate or produced by Audio71300_PlaylistManager, whose broadcasts make
 * PlaylistManagerReceiver swap in the new list and reattach it to the service. Shuffle and repeat
 * modes persist in shared preferences and are applied to both copies.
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

/**
 * Acts as the click listener for the control buttons, as the row click listener and as the builder
 * of each row's long-press menu; the adapter created in refreshList receives this activity for all
 * three roles.
 */
public class Audio71300 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * One checker instance is shared by every instance of this screen; isParentReachable asks it
     * with the material key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by the connection callback and cleared by onServiceDisconnected or by onStop after
     * unbinding; while it is true, playTrack refreshes the controls instead of binding again.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bind that was requested but has not connected yet, so onStart and playTrack do not
     * call bindService twice; onStop clears it together with serviceBound, which lets the next
     * onStart bind afresh.
     */
    private boolean serviceStarted = false;
    private AudioService audioService;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object; the cast assumes an
            // AudioService sits behind it, and the null checks that follow cover the reference
            // yielding nothing.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs first so the seek bar, time labels, title and buttons reflect the newly bound
            // service before the playlist reconciliation below changes anything.
            updateControls();
            // A service paused on this same playlist gets the blinking current-time label that
            // AudioServiceReceiver also starts on a Paused broadcast, so reopening the screen
            // during a pause looks the same as pausing on it.
            if (audioService != null && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist service_playlist = audioService.getPlaylist();
                // An empty service receives the local playlist without auto-start, so binding
                // alone never starts sound. If the service already holds a matching playlist, the
                // screen adopts the service's instance, so the current index and playback state
                // come from the service, and the adapter is pointed at that instance. A service
                // holding some other playlist is left untouched.
                if ((service_playlist == null) || (service_playlist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.matches(service_playlist)) {
                        playlist = service_playlist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter recyclerViewAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (recyclerViewAdapter != null) {
                            recyclerViewAdapter.setPlaylist(service_playlist);
                        }
                    }
                }
                // A track index from the launching intent takes priority over the generic
                // start-at-first-track request. Both flags are cleared once used so playback
                // starts at most once per launch. refreshList consumes the same flags under the
                // same guard, so whichever of the two runs first with a bound service and a
                // playlist decides whether playback starts.
                boolean canAutoPlay = (audioService.isStopped()) || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
            // Refreshed after binding because getShuffleMode and getRepeatMode fall back to the
            // service's values when no preferences are available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy sets it
            // to null, so a null check on that field alone does not tell whether the service is
            // connected.
            serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheSession pendingCacheService;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Each time the cache service connects, load runs for the shared file name and then
            // mergeAndDelete runs for this screen's own file name; cacheBound records the
            // connection for the rest of the activity.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.load("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio71300_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping pendingCacheService on disconnect means a later reconnection starts without
            // a leftover session.
            pendingCacheService = null;
        }
    };
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Polls the service once a second. Each run writes the current position to the seek bar and
     * label, then reposts itself only while the service reports playing, so the loop ends on its
     * own after a pause or stop; updateControls or a Playing broadcast restarts it. A position of
     * -1 shows 0:00.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getCurrentPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * True when the track list has to come from the playlist manager service rather than straight
     * from resource arrays; it decides whether onRestart reloads and onStop saves, and it survives
     * recreation through the saved state.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onCreate only for a fresh launch that was not opened from a notification; when it is
     * consumed it requests track 0.
     */
    private boolean autoPlayOnStart;
    private boolean retainingConfig;
    /**
     * Keeps the refresh item in the options menu; set whenever the playlist turns out to be
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a refresh animation requested while no menu item existed yet, so
     * onCreateOptionsMenu can start it once the item is created.
     */
    private boolean refreshAnimating;
    private MenuItem refreshMenuItem;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none; it takes
     * priority over autoPlayOnStart.
     */
    private int autoPlayTrack = -1;
    /**
     * True while the track info dialog is up; it is saved and restored so a recreated activity
     * knows the dialog is on screen.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the description area, carried across recreation and reapplied each time
     * the dialog is prepared.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. It is non-null from the menu choice until
     * showTrackInfo, a progress-dialog cancel or an asset open failure clears it, and it is saved
     * so a recreated screen can restart the fetch.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask infoTask;
    /**
     * A stream URI equal to this value skips the metadata fetch in onPrepareDialog and opens the
     * track info dialog without metadata; the value is restored from and written to the saved
     * state.
     */
    volatile String lastBadHtml;
    /**
     * Cancelled in onStop, which ends its item walk at the next cancellation check.
     */
    private CacheUpdateTask cacheTask;
    private int toolbarColor;
    /**
     * -1 until onCreate resolves the app name resource; the share fallback text uses it.
     */
    int appNameResId = -1;
    /**
     * Pending sound-setting request: the code is 1, 2 or 3 for ringtone, notification or alarm,
     * and the arg is the playlist position. Both are -1 when nothing is pending, and they are
     * reset on every cancel, denial or completion.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestArg = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private String statusText;
    private Toast toast = null;
    // Colours used for the player controls, replaced once the toolbar theme is known.
    private int lightColor = -536870913;
    private int darkColor = -536870913;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Created during construction, so it posts to the main thread's looper; showTrackInfo and
     * onPrepareDialog use it to run dialog changes after the current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the current-time label between visible and invisible, which gives the
     * paused-state blink; resetTimeBlink stops it and forces the label visible again.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeBlinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkState = !timeBlinkState;
            }
        }
    });
    private boolean timeBlinkState = false;
    private TextView totalTimeView;

    /**
     * Builds the share text for one track. With a title, the available artist, album and year go
     * in parentheses separated by commas: title T, artist A and year Y give T (A, Y), and album B
     * with year Y but no artist give T (B, Y). A remote item then gets its URI after a space.
     * Without a title the URI alone is used. The result always passes through the listening_to
     * format string.
     */
    private String describeTrack(AudioItem item) {
        String itemInfo;
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (!hasAlbum) {
                            if (hasYear) {
                                title = title + ", " + year;
                            }
                        } else {
                            title = title + ", " + album;
                            if (hasYear) {
                                title = title + ", " + year;
                            }
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            title = title + year;
                        }
                    } else {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    title = title + ")";
                }
                // Only items reporting isRemote get the URI appended here, whereas the no-title
                // branch below uses any non-empty URI.
                boolean hasUrl = item.isRemote();
                if (hasUrl) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                itemInfo = title;
            } else {
                itemInfo = "";
                String url = item.uri;
                boolean hasUrl = (url != null) && (url.length() > 0);
                if (hasUrl) {
                    itemInfo = item.uri;
                }
            }
        } else {
            itemInfo = "";
        }
        return getString(R.string.listening_to, itemInfo);
    }

    /**
     * Entry point for the ringtone, notification and alarm menu items once system settings may be
     * written. It records type and position as the pending request. With storage write access it
     * applies the sound at once; otherwise it requests the storage permission, using the type
     * itself as the request code so onRequestPermissionsResult can map 1, 2 and 3 back to a
     * RingtoneManager type.
     */
    private void setAsSound(final int type, final int position) {
        boolean hasWriteExternalStoragePermission;
        permissionRequestCode = type;
        permissionRequestArg = position;
        if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            hasWriteExternalStoragePermission = true;
        } else {
            hasWriteExternalStoragePermission = false;
        }
        if (!hasWriteExternalStoragePermission) {
            // When Android reports that no rationale is needed, the permission is requested
            // straight away; otherwise the explanation dialog comes first, and only its OK button
            // makes the request, while Cancel or dismissal clears the pending request.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            } else {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionRequestArg = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio71300.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionRequestArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestArg = -1;
                    }
                });
            }
        } else {
            // A type other than 1, 2 or 3 applies nothing but still clears the pending request
            // below.
            switch (type) {
                case 1:
                    setRingtoneOfType(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOfType(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOfType(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestArg = -1;
        }
    }

    /**
     * Asks the playlist manager to read the saved playlist file. The answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes
     * PlaylistManagerReceiver expand the playlist instead. Callers pass 86,400,000 ms, which is 24
     * hours, or 0 as the maximum age.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent msgIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71300.PlaylistManager.action.LOAD", null, this, Audio71300_PlaylistManager.class);
        msgIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71300_playlist.json");
        msgIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(msgIntent);
    }

    /**
     * Shows the track info dialog for an item once its metadata is known. The pending request is
     * cleared first, so a later progress-dialog cancel or saved state does not see a finished
     * fetch. The rest is posted to the handler; it fills the trackInfo fields before
     * showDialog(2), because onPrepareDialog builds the dialog from those fields.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    boolean hasMetadata;
                    // The empty metadata is recognised by reference, so only the shared instance
                    // from TrackMetadata.empty() counts as no metadata.
                    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                        hasMetadata = true;
                    } else {
                        hasMetadata = false;
                    }
                    String shoutcast;
                    if (hasMetadata) {
                        String nl = System.getProperty("line.separator");
                        // A stream title is placed after a blank line under the item title: item T
                        // with stream title S gives T, a line break, another line break, then S.
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += nl;
                        shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        shoutcast += nl;
                        shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        shoutcast += nl;
                        shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        shoutcast += nl;
                        shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked here, so onPrepareDialog hides those
                    // three sections for any dialog filled by this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shuffle on tints the current icon with the light colour; every other mode restores the plain
     * shuffle icon in the dark colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's copy, redraws the
     * indicator, persists the mode and optionally shows a toast. The service copy is reshuffled
     * only when hasSameOrder returns false against the local playlist, or when there is no local
     * playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist service_playlist;
        if (audioService != null) {
            service_playlist = audioService.getPlaylist();
        } else {
            service_playlist = null;
        }
        if (service_playlist != null) {
            service_playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sharesOrder;
                if (playlist != null) {
                    sharesOrder = service_playlist.hasSameOrder(playlist);
                } else {
                    sharesOrder = false;
                }
                if (!sharesOrder) {
                    service_playlist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Stored under PLAYLIST_MODE in the shared preferences file; commit writes synchronously,
        // so getShuffleMode reads the new value straight afterwards.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the dark colour. ALL_TRACKS shows the
     * same icon and ONE_TRACK shows the repeat-one icon, both in the light colour, so colour alone
     * separates off from repeat-all.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service first, then to the local playlist, then to the indicator and
     * the REPEAT_MODE preference; a null toast text shows nothing, as for the options-menu items.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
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
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing with
     * back or an outside touch reaches the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelCallback) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, callback).setNegativeButton(android.R.string.cancel, callback).setOnCancelListener(cancelCallback).create().show();
    }

    /**
     * When both buttons exist, exactly one of them is visible. Pause appears only when the service
     * plays and holds this playlist, so audio from another screen's playlist still shows play
     * here. Both buttons are looked up lazily and cached.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playing = (isPlaying) && (isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!playing) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (!playing) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Null gives false; any other string gives true unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * Records the pending request and explains why write-settings access is needed. OK opens the
     * system screen for this package with request code 50, and onActivityResult then retries
     * setAsSound with the stored values. Cancel or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        permissionRequestCode = type;
        permissionRequestArg = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionRequestArg = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    default:
                        permissionRequestCode = -1;
                        permissionRequestArg = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestArg = -1;
            }
        });
    }

    /**
     * Gives audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * statusText is stored even when the view cannot be found, because updateControls, the
     * receivers and the saved state all compare against it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Requests a fresh build of the track list. A playlist shell with id, source, modes and owner
     * class goes into the manager's shared slot before the EXPAND service starts, along with the
     * resource arrays describing the tracks and the file name for saving after expansion. The
     * refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent msgIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71300.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio71300_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio71300/playlist_496147_504518_71300";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio71300_PlaylistManager.setSharedPlaylist(builder.build());
        msgIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71300_track_files);
        msgIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71300_track_titles);
        msgIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71300_track_descriptions);
        msgIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71300_track_types);
        msgIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71300_playlist.json");
        msgIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msgIntent);
        showRefreshAnimation();
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use and swapping its
     * playlist afterwards, then restores the saved scroll position. Returns early before onCreate
     * has found the RecyclerView.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter recyclerViewAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio71300);
            recyclerView.setAdapter(recyclerViewAdapter);
        } else {
            PlaylistAdapter recyclerViewAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (recyclerViewAdapter != null) {
                recyclerViewAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named file, which any activity opening the same name
     * shares; scroll position and player state use getPreferences instead, which is private to
     * this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins and defaults to OFF when the key is absent; the playlist, the
     * service and finally OFF are consulted only when getSharedPreferences returns null.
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

    /**
     * Same precedence as getRepeatMode, with SEQUENTIAL as the default for a missing key.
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

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a constant name of
            // the enum.
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row; -1, returned when no row is completely visible, as with
     * an empty list, becomes 0. The playlist's playback state and current index are written in the
     * same commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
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
     * True only when both the service and the playlist exist and the service's playlist matches
     * this one; most control updates and every AudioServiceReceiver broadcast are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result;
        if ((audioService == null) || (playlist == null)) {
            result = false;
        } else {
            result = playlist.matches(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * Write-settings access needs a runtime check only from Android M on; earlier versions grant
     * it at install, so true is returned for them.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as available. Otherwise PHONE_TYPE_NONE means the device
     * has no voice radio, which hides the ringtone menu item and refuses ringtone requests.
     */
    private boolean isPhoneAvailable() {
        boolean result;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            result = true;
        } else {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * With the menu item present the action view is expanded at once; before onCreateOptionsMenu
     * has run, the request is kept in refreshAnimating and replayed there.
     */
    private void showRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Always clears the pending flag, so an animation requested before the menu existed is dropped
     * as well.
     */
    private void hideRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Brings every control in line with the service; the seek bar is looked up on each call
     * because onStop clears it. Without a service on this playlist everything resets to zero, the
     * title becomes no_track, blinking stops and the list redraws. Otherwise the bar range follows
     * the track duration, the title comes from the service only when none is set, and seekUpdater
     * is scheduled while playing.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || (!isPlayingThisPlaylist())) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Keeps a title set by a broadcast or error message rather than overwriting
                    // it, unless the view has not been found yet or the title is still no_track.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getCurrentPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek; the updater's setProgress calls arrive with fromUser
                // false. The label follows a drag even when the service plays another playlist,
                // but playback moves only for this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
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
        }
    }

    /**
     * The playlist travels to the manager through the static shared slot, which is set before the
     * SAVE intent starts; PLAYLIST_SAVED arrives when the save is done.
     */
    private void savePlaylist() {
        Intent msgIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71300.PlaylistManager.action.SAVE", null, this, Audio71300_PlaylistManager.class);
        msgIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71300_playlist.json");
        Audio71300_PlaylistManager.setSharedPlaylist(playlist);
        startService(msgIntent);
    }

    /**
     * Stops the blink and leaves the label visible, whatever state the last tick left it in.
     */
    private void resetTimeBlink() {
        if ((blinkHelper != null) && (currentTimeView != null)) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTime(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    private void setTotalTime(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    /**
     * One Toast is reused, so rapid shuffle or repeat toggles replace the text of the toast on
     * screen instead of queueing new ones.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Colours the player controls. -1 means no swatch colour was supplied, so the light colour
     * comes from the primary colour of the toolbar_theme attribute when the theme defines one. The
     * dark colour is an inactive shade of the light colour taken from that theme, or the light
     * colour itself without one. Shuffle and repeat start in the dark colour, and the indicator
     * methods later switch them by mode.
     */
    private void applyThemeColors(int toolbarSwatchColor) {
        if (toolbarSwatchColor == -1) {
            int swatchTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (swatchTheme != 0) {
                Context toolbarSwatch = ThemeUtils.getThemedContext(this, swatchTheme);
                lightColor = ThemeUtils.getPrimaryColor(toolbarSwatch);
            }
        } else {
            lightColor = toolbarSwatchColor;
        }
        darkColor = lightColor;
        int swatchTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (swatchTheme != 0) {
            Context toolbarSwatch = ThemeUtils.getThemedContext(this, swatchTheme);
            darkColor = ThemeUtils.getInactiveColor(toolbarSwatch, lightColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(lightColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(lightColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(lightColor);
        }
    }

    /**
     * The checks run in order: mounted external storage, a playlist, a valid position, not a live
     * stream, and a phone for ringtones; the first failure shows a long toast and stops. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the type, and it reports back by
     * broadcast.
     */
    private void setRingtoneOfType(int position, int type) {
        AudioItem item;
        if (!isExternalStorageMounted()) {
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            if (!playlist.isValidIndex(position)) {
                item = null;
            } else {
                item = playlist.getItem(position);
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (item.type.isLiveStream()) {
                String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            } else if ((!isPhoneAvailable()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent msgIntent = new Intent(this, SetRingtoneService.class);
                msgIntent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
                msgIntent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                msgIntent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", type);
                startService(msgIntent);
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the error toasts; any other value
     * throws IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(final int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Starts a given row. The local current index moves first, then the adapter must supply the
     * item; without the item or a service nothing is sent. The service gets this playlist without
     * auto-start and a play intent carrying the index. trackTitleView is dropped so the next title
     * update looks it up again. An unbound screen binds with the same intent and lets the
     * connection callback refresh the controls; a bound one refreshes them now.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        } else {
            item = null;
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent msgIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            msgIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", position);
            startService(msgIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                bindService(msgIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Return from the write-settings screen opened with code 50. If access is now granted and a
     * request is pending, setAsSound continues with it, possibly into the storage permission step;
     * otherwise the request is dropped. Other request codes go straight to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((permissionRequestCode != -1) && (permissionRequestArg != -1)) {
                        setAsSound(permissionRequestCode, permissionRequestArg);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionRequestArg = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the local playlist to the service and starts from the
     * playlist's current index, or 0 without a playlist. Previous and next go through the service
     * when it plays this playlist; otherwise they only move the local selection and redraw the
     * list, so the next play starts there. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent msgIntent;
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    msgIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    if (playlist != null) {
                        msgIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", playlist.getCurrentIndex());
                    } else {
                        msgIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", 0);
                    }
                    msgIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                    startService(msgIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    msgIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(msgIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    msgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(msgIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    msgIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(msgIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    msgIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(msgIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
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
     * Sets up the controls and the list, restores saved state, decides auto-play and then loads or
     * builds the playlist. The RecyclerView and layout manager must exist before refreshList runs,
     * and the saved flags are read before the playlist-manager branch relies on them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio71300_activity_title);
        // With setInflatedId(NO_ID) the inflated root keeps the id from its own layout; the stub
        // leaves the view tree on inflation, so a later lookup of R.id.music_controls finds the
        // root only if that layout gives it this id.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // Used without a null check here and later by playTrack and the receivers, so the layout
        // must contain this view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean savedShowingTrackInfo = false;
        boolean hasPendingTrackInfoDownload = false;
        // Restores the dialog, refresh and status fields written in onSaveInstanceState; the key
        // names must match the ones used there exactly.
        if (savedInstanceState != null) {
            int savedScrollY;
            savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                hasPendingTrackInfoDownload = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            savedScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            trackInfoScrollY = savedScrollY;
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startingIntent = getIntent();
        boolean fromNotification;
        if (startingIntent != null) {
            // The AutoPlayTrack extra is honoured only on a fresh launch, so rotating the screen
            // does not restart the track.
            autoPlayTrack = (savedInstanceState == null) ? startingIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = startingIntent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Example: a first launch from the launcher gives true and starts track 0 once the service
        // and playlist are ready; a launch with fromNotification set, or any recreation, gives
        // false.
        autoPlayOnStart = (savedInstanceState == null) && (!fromNotification);
        // With the manager idle, an expandable playlist is loaded from its saved file with a
        // 24-hour maximum age, or with 0 while a track-info dialog or fetch is being restored, and
        // a fixed playlist is built from the resource arrays and shown at once. With the manager
        // busy, its broadcast will deliver the playlist, so only the expandable flag is recomputed
        // on a fresh launch and the animation resumes during an expansion.
        if (!Audio71300_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio71300_track_types, R.array.Audio71300_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist((!savedShowingTrackInfo && !hasPendingTrackInfoDownload) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio71300/playlist_496147_504518_71300";
                Playlist.PlaylistExpander loaded = builder.fromResources(this, R.array.Audio71300_track_files, R.array.Audio71300_track_titles, R.array.Audio71300_track_descriptions, R.array.Audio71300_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio71300_track_types, R.array.Audio71300_track_files);
            }
            if (Audio71300_PlaylistManager.isExpanding(this)) {
                showRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // The rotation at creation time is kept in displayRotation.
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Provisional colours from the theme; onToolbarSwatchReady recolours the controls once a
        // swatch is known.
        applyThemeColors(-1);
    }

    /**
     * Long-press actions. The menu item id carries the row position and the group id carries the
     * action, as set up by onCreateItemContextMenu. NO_POSITION and unknown groups go to the
     * superclass, while every handled group returns true even when it did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem item;
        final int position = menuItem.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(menuItem);
        }
        final int id = menuItem.getGroupId();
        switch (id) {
            // Groups 1 to 3 set the row as ringtone, notification or alarm sound; without
            // write-settings access the request is parked and the system screen is opened first.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent msgIntent = null;
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            String listeningTo = describeTrack(item);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            msgIntent = new Intent(Intent.ACTION_SEND);
                            msgIntent.setType("text/plain");
                            msgIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (msgIntent != null) {
                        startActivity(msgIntent);
                    }
                }
                break;
            // Track info: the item is parked in pendingTrackItem and the progress dialog is shown;
            // onPrepareDialog for dialog 3 then starts the fetch that ends in showTrackInfo.
            case 6:
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null) {
                        pendingTrackItem = item;
                        showDialog(3);
                    }
                }
                break;
            // Download then play: a PLAY intent for the service carrying the position, playlist id
            // and manager prefix is wrapped in a PendingIntent, along with a pending load of the
            // saved playlist file, and handed to the cache service so playback can start once the
            // file is cached. Live streams and items that are not downloadable are skipped.
            case 11:
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream())) {
                        // Each PendingIntent gets its own request code from IdGenerator.next();
                        // PendingIntents whose intents differ only in extras are matched as the
                        // same one when their request codes are equal, so distinct codes keep an
                        // earlier download's play intent intact.
                        int randomRequestCode = IdGenerator.next();
                        PendingIntent autoPlayIntent = null;
                        Playlist p = playlist;
                        String trackTitle = item.title;
                        Intent service = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, this, AudioService.class);
                        service.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", position);
                        service.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            service.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", p.id);
                        }
                        service.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX", Audio71300_PlaylistManager.getPrefix());
                        if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                            service.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio71300_PlaylistManager.createLoadIntent(this, "Audio71300_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        service.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        autoPlayIntent = PendingIntent.getService(this, randomRequestCode, service, 0);
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        } else {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent carrying the same URI and autoplay intent starts it.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, autoPlayIntent);
                            } else {
                                Intent msgIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                msgIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", item.uri);
                                msgIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                msgIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(msgIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                    }
                }
                break;
            // Plain download without autoplay, subject to the same downloadable and not-live
            // checks.
            case 12:
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream())) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadSimple(item.uri);
                        } else {
                            Intent msgIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            msgIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", item.uri);
                            msgIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                            startService(msgIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service holds; a long-press on any other row does nothing.
            case 16:
                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(position);
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent msgIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(msgIntent);
                    }
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(position);
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent msgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(msgIntent);
                    }
                }
                break;
            // Restart from the beginning: for the playing track the service seeks to 0 and the
            // cached progress for its URI is zeroed; for any other row only the cached progress is
            // zeroed, which needs the cache service. The list redraws whenever something changed.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(position);
                    boolean uiDirty = false;
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        uiDirty = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                        uiDirty = true;
                    }
                    if (uiDirty) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19:
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(item.uri);
                        } else {
                            Intent msgIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            msgIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", item.uri);
                            startService(msgIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Creates the two managed dialogs. Dialog 2 inflates the track info layout and keeps it in
     * trackInfoView so onPrepareDialog and onSaveInstanceState can reach its views; OK and cancel
     * both clear showingTrackInfo so the dialog is not restored after recreation. Dialog 3 is an
     * indeterminate progress dialog whose cancel aborts the running fetch and clears its state.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is forced into the action bar with its icon, or removed entirely when
     * disabled. The refresh item exists only for expandable playlists, and an animation requested
     * earlier is replayed now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                showRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the content ad again into the same container when the superclass signals a delayed
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata fetch with interruption and drops the pending item, so no result
     * from it is delivered to a destroyed screen; audioService is cleared and the blink stopped
     * before the superclass runs.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        resetTimeBlink();
        super.onDestroy();
    }

    /**
     * Stop only prepares an intent that is started after the branches. The shuffle items do not
     * mark the event as handled, so the superclass also sees them. Repeat items work only with a
     * playlist. Refresh saves the scroll position before expanding so refreshList can restore it
     * afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent msgIntent = null;
        boolean resultSet = false;
        int itemId = item.getItemId();
        if (itemId == R.id.stop) {
            if (audioService != null) {
                msgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            }
            resultSet = true;
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                resultSet = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                resultSet = true;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                resultSet = true;
            }
        } else if (itemId == R.id.refresh) {
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            resultSet = true;
        } else if (itemId == R.id.goto_current_track) {
            resultSet = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (itemId == R.id.share) {
            String shareText = "";
            if ((audioService != null) && (audioService.hasTrack())) {
                String trackTitle = audioService.getNowPlayingText();
                if ((trackTitle != null) && (trackTitle.length() > 0)) {
                    boolean isNoTrack = trackTitle.equals(getString(R.string.no_track));
                    if (!isNoTrack) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if ((audioItem != null) && (audioItem.isRemote())) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audioItem.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                AudioItem audioItem = playlist.getCurrentItem();
                shareText = describeTrack(audioItem);
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            resultSet = true;
        }
        if (msgIntent != null) {
            startService(msgIntent);
        }
        return resultSet || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll position is saved on every pause so refreshList can restore it; retainingConfig
     * is reset here and set again only by onRetainCustomNonConfigurationInstance.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Fills the managed dialogs each time they are shown. For dialog 2, each of the artist, album,
     * year, shoutcast and description sections shows its heading, line and text only when its
     * field is non-empty and hides all three otherwise. For dialog 3, it starts the metadata fetch
     * that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleLabel = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleLabel != null) {
                    // A missing title shows track_has_no_title instead of an empty line.
                    boolean haveTitle = (trackInfoTitle != null) && (trackInfoTitle.length() > 0);
                    String titleText;
                    if (haveTitle) {
                        titleText = trackInfoTitle;
                    } else {
                        titleText = getString(R.string.track_has_no_title);
                    }
                    titleLabel.setText(titleText);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                boolean hasArtist = (trackInfoArtist != null) && (trackInfoArtist.length() > 0);
                if (hasArtist) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                boolean hasAlbum = (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0);
                if (hasAlbum) {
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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                boolean hasYear = (trackInfoYear != null) && (trackInfoYear.length() > 0);
                if (hasYear) {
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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                boolean hasShoutcast = (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0);
                if (hasShoutcast) {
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
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                boolean hasDescription = (trackInfoDescription != null) && (trackInfoDescription.length() > 0);
                if (hasDescription) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved scroll offset is applied after layout has sized
                            // the newly set description.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
        } else if (dialogId == 3) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams query stream metadata unless their URI equals lastBadHtml, in which
                // case the dialog opens right away with empty metadata.
                boolean isStream = item.type.isLiveStream();
                if (isStream) {
                    boolean isNewUrl = isNewHtml(item.uri);
                    if (isNewUrl) {
                        pendingTrackItem = item;
                        StreamInfoTask.TrackListener callback = new Audio71300MetadataListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoCallback callback = new Audio71300TrackInfoLoadedCallback(this, item);
                    // Assets are opened through the asset manager, with a non-empty playlist
                    // folder as prefix: folder F and uri x.mp3 open F/x.mp3. Other items are read
                    // from their URI by FileMetadataTask.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        infoTask = task;
                        try {
                            String fileName = item.uri;
                            if ((playlist != null) && (playlist.folder != null) && (!"".equals(playlist.folder))) {
                                fileName = playlist.folder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask task = new FileMetadataTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries matching the current modes each time the menu opens; any repeat
     * mode other than ALL_TRACKS or ONE_TRACK checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem itemToCheck;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemToCheck = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    itemToCheck = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem itemToCheck = repeatMenu.findItem(repeatItemId);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types passed by setAsSound, and permissionRequestArg
     * still holds the row position. Denial or an empty result applies nothing, and the pending
     * request is cleared in every case, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOfType(permissionRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOfType(permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOfType(permissionRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestArg = -1;
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed according to the
     * manager's last status: EXPANDED re-expands, SAVED reloads the file with a 24-hour maximum
     * age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio71300_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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

    /**
     * Flags that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves track-info and refresh state under the keys onCreate reads. The scroll offset is read
     * from the live dialog view only while the dialog is showing; otherwise no offset is written
     * and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Starts the service connection when neither bound nor pending, and registers the three local
     * receivers; the null checks keep a receiver from being registered twice, and onStop
     * unregisters and nulls them. updateControls runs last so the screen shows the current state
     * before any broadcast arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if ((!serviceBound) && (!serviceStarted)) {
            serviceStarted = true;
            Intent msgIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this, AudioService.class);
            msgIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            bindService(msgIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Playback broadcasts for state, now-playing text, position, track change and errors,
            // all handled by AudioServiceReceiver.
            IntentFilter audioServiceFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Playlist manager results for this screen's playlist, handled by
            // PlaylistManagerReceiver.
            IntentFilter playlistManagerFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71300.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71300.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71300.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71300.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, so no second
     * save starts while one is running. It then cancels the cache task, unbinds and clears both
     * connection flags so the next onStart binds again, and unregisters the receivers. The cached
     * seek bar and title view are dropped so later calls look them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if ((playlistExpandable) && (!Audio71300_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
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
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh action and clears any pending animation; onCreate resumes it while
        // the manager is still expanding, and expandPlaylist starts it for new work.
        hideRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the control bar background unchanged; the controls are then recoloured
     * from primaryDarkColor, which applyThemeColors treats as theme-derived when it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int primaryDarkColor) {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryDarkColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71300_activity_title);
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

    /**
     * Builds each row's long-press menu: group ids 6, 1, 2, 3 and 4 select the action and the item
     * id is the row position, and onContextItemSelected reads both back. An invalid position gets
     * no menu items, a missing item loses the track info entry, and the ringtone entry also needs
     * a phone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, final int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((ringtoneMenuEnabled) && (isPhoneAvailable())) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives playback broadcasts while the activity is started and drops every one when the
     * service is not on this playlist, so audio from another screen never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or is not a constant name of the
                // enum.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the service's title, the pause button and a zeroed position;
                    // Playing runs updateControls, which reschedules seekUpdater; Stopped zeroes
                    // the position and blanks the title unless it is no_track; Paused shows play
                    // and starts the blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        resetTimeBlink();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        resetTimeBlink();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                }
                // Rows are redrawn after every state change so their per-track state follows
                // playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra moves the bar to 0.
                    int seekPos = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. When the service is stopped and the title shows
                // something other than no_track, new text is blanked instead, which keeps a
                // stopped screen empty.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a broadcast without a message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Turns playlist manager results into screen state. Loaded and expanded playlists arrive
     * through the manager's shared slot and replace the local playlist, a file that could not be
     * loaded triggers an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.quranaudiolengkap30juz.Audio71300.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap, so it compares the service's playlist with the old
                // local one: true when the service has none or holds the screen's previous list.
                boolean needRestart = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Modes are read before the swap so the new playlist keeps the preference values
                // rather than whatever it was built with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio71300_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Reattaches the service: an equal service playlist only passes its playback
                    // state over; one that matches but differs also has its current track located
                    // in the new list; a non-matching one makes the block exit before setPlaylist,
                    // so another screen's playlist keeps playing.
                    attachServicePlaylist: {
                        if ((audioService == null) || (playlist == null)) {
                            break attachServicePlaylist;
                        }
                        Playlist servicePlaylist = audioService.getPlaylist();

                        if (servicePlaylist != null) {
                            Playlist.prepare();
                            if (!servicePlaylist.isEqualTo(playlist)) {
                                if (!servicePlaylist.matches(playlist)) {
                                    break attachServicePlaylist;
                                }

                                int index = servicePlaylist.getCurrentIndex();
                                AudioItem loopItem;

                                // Example: the service list gives index 3, but its current item is
                                // not the item at 3, or there is no index at all. The new list is
                                // searched for the current item and, failing that, for its URI.
                                // Found at 5 makes 5 the current index; not found gives -1, which
                                // isValidIndex rejects, so the index stays as it was.
                                if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                                    loopItem = audioService.getCurrentItem();
                                    if (loopItem != null) {
                                        index = playlist.indexOf(loopItem);
                                        if (index == -1) {
                                            index = playlist.indexOfUri(loopItem.uri);
                                        }
                                    } else {
                                        index = -1;
                                    }
                                }
                                if (playlist.isValidIndex(index)) {
                                    playlist.setCurrentIndex(index);
                                }
                            }
                            playlist.playbackState = audioService.getState();
                        }
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded list back through the manager; the expanded branch below
                    // has no such call, as every expansion here is requested with
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (needRestart) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    // A paused service on this playlist restarts the blink, matching what the
                    // connection callback does on bind.
                    if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71300.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reconciliation as for PLAYLIST_LOADED, without the save, the updateControls
                // call and the blink check.
                boolean needRestart = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio71300_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachServicePlaylist: {
                        if ((audioService == null) || (playlist == null)) {
                            break attachServicePlaylist;
                        }
                        Playlist servicePlaylist = audioService.getPlaylist();

                        if (servicePlaylist != null) {
                            Playlist.prepare();
                            if (!servicePlaylist.isEqualTo(playlist)) {
                                if (!servicePlaylist.matches(playlist)) {
                                    break attachServicePlaylist;
                                }

                                int index = servicePlaylist.getCurrentIndex();
                                AudioItem loopItem;

                                if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                                    loopItem = audioService.getCurrentItem();
                                    if (loopItem != null) {
                                        index = playlist.indexOf(loopItem);
                                        if (index == -1) {
                                            index = playlist.indexOfUri(loopItem.uri);
                                        }
                                    } else {
                                        index = -1;
                                    }
                                }
                                if (playlist.isValidIndex(index)) {
                                    playlist.setCurrentIndex(index);
                                }
                            }
                            playlist.playbackState = audioService.getState();
                        }
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (needRestart) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The animation stops after any expansion result, even when the shared slot held
                // no playlist.
                hideRefreshAnimation();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71300.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71300.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes the screen; valueOf throws if the status text is
                // not a PlaylistStatus name.
                String statusStr = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Background pass that reconciles cache entries with files and playback: it walks the
     * playlist, corrects downloaded flags and states, starts queued auto-downloads and mirrors the
     * current track's state from the service, returning whether anything changed so onPostExecute
     * redraws the list. The activity field must be set before execute, since every step reads
     * through it.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio71300 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching disabled, exists stays false for every entry, so every downloaded
                // entry is marked not downloaded and every DOWNLOADED state drops to NONE.
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service holds another playlist, AudioItem.empty() is compared
                    // instead of a real item, so no row is treated as current.
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;

                    if (samePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    int i = 0;
                    // isCancelled is checked before each item, so a cancel from onStop ends the
                    // walk between items.
                    while (i < count && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(i);
                        String url;
                        boolean currentTrack;

                        if (item != null) {
                            url = item.uri;
                            currentTrack = item.isSameAs(currentItem);
                        } else {
                            url = null;
                            currentTrack = false;
                        }
                        if (item != null) {
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A downloaded flag survives only when caching is on and the cache
                                // file exists. Example: a file deleted from storage leads to
                                // setDownloaded false and changed true.
                                if (cacheItem.downloaded) {
                                    boolean exists = false;
                                    if (keepCached) {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            File cacheFile = new File(path);
                                            exists = cacheFile.exists();
                                        }
                                    }
                                    if (!exists) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (keepCached) {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            File cacheFile = new File(path);
                                            exists = cacheFile.exists();
                                        }
                                    }
                                    if (exists) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                boolean queued = state == CacheItem.CacheState.QUEUED;
                                // Queued entries start downloading only when auto-download is on
                                // and the item is downloadable and not live; otherwise, PLAYING or
                                // STREAMING left on a row that is not the service's current track
                                // becomes STOPPED.
                                if (autoDownload && queued) {
                                    if (item.isDownloadable()) {
                                        boolean isStream = item.type.isLiveStream();
                                        if (!isStream) {
                                            activity.audioCacheService.downloadSimple(item.uri);
                                        }
                                    }
                                } else {
                                    boolean statusReset = state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING;
                                    if (statusReset && (!samePlaylist || !currentTrack)) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused, and untouched when it is
                            // stopped.
                            if (samePlaylist && currentTrack) {
                                CacheItem.CacheState status = null;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                if (status != null) {
                                    activity.audioCacheService.setStatus(url, status);
                                    changed = true;
                                }
                            }
                        }
                        i = i + 1;
                    }
                } else {
                    // Without a service only the file checks run; playback states are left as they
                    // are.
                    int count = activity.playlist.size();
                    int i = 0;
                    while (i < count && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(i);
                        String url;

                        if (item != null) {
                            url = item.uri;
                        } else {
                            url = null;
                        }
                        if (item != null) {
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean exists = false;
                                    if (keepCached) {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            File cacheFile = new File(path);
                                            exists = cacheFile.exists();
                                        }
                                    }
                                    if (!exists) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (keepCached) {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            File cacheFile = new File(path);
                                            exists = cacheFile.exists();
                                        }
                                    }
                                    if (exists) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                        i = i + 1;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns a boolean, boxed as Boolean, so the cast holds; the redraw is
            // skipped after a cancel or when nothing changed.
            Boolean changed = (Boolean) result;
            if ((!isCancelled()) && (changed) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}

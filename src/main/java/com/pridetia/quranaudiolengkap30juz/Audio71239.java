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

public class Audio71239 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabledByDefault = true;
    /**
     * One checker shared by every instance; isParentReachable asks it whether the parent screen
     * can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Ids for the legacy managed dialogs. DIALOG_PROGRESS is the spinner shown while metadata
     * loads, and onPrepareDialog starts the fetch when it appears. DIALOG_TRACK_INFO then shows
     * the result.
     */
    static private final int DIALOG_PROGRESS = 3;
    static private final int DIALOG_TRACK_INFO = 2;

    private int toolbarColor;
    /**
     * The last text passed to setTitleText, kept even when no title view exists. Several paths
     * compare it with the no_track string to decide whether to overwrite the title, and it is
     * saved across recreation.
     */
    private String statusText;

    /**
     * Stays -1 until onCreate resolves it through AppInfo. The share actions use it to name the
     * app when no track text is available.
     */
    int appNameRes = -1;

    /**
     * The activity's own playlist. onServiceConnected may replace it with the service's instance
     * when the two match, and the playlist manager broadcasts replace it with the loaded or
     * expanded list.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheSession;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A request code of 1, 2 or 3 (ringtone, notification or alarm) and the chosen row are kept
     * here across the permission dialogs and the system settings round trip. The value -1 means
     * nothing is pending, and every finishing path puts both fields back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private SeekBar seekBar;
    /**
     * Read again on each onStart from PodcastPreferences; STREAM is only the value before the
     * first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is created lazily and reused, so each new showToast message replaces the text
     * of the one already shown instead of stacking another toast.
     */
    private Toast toast = null;
    /**
     * Placeholder colours until applyTheme runs. primaryColor tints active controls and the times.
     * indicatorColor tints shuffle and repeat while they are off.
     */
    private int primaryColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * When false, onCreateOptionsMenu removes the refresh item. It is set for expandable playlists
     * and saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Records a request to show refresh progress made before the menu item existed, so
     * onCreateOptionsMenu can replay it once the item is created.
     */
    private boolean progressRunning;
    private MenuItem refreshMenuItem;
    /**
     * serviceBound becomes true in onServiceConnected. bindRequested stops a second bindService
     * call in the window between the request and the connection. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * Set while a configuration change retains state and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Gates for the context menu entries and the share action. All start true here, and the menu
     * builders and handlers check them again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionVisible = true;
    /**
     * True when the playlist comes from the playlist manager (load, then expand) rather than being
     * built directly in onCreate. This decides whether onStop saves it and whether onRestart
     * reloads it. Saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayOnStart is set only on a fresh launch that did not come from a notification. It is
     * consumed once by whichever of onServiceConnected or refreshList first has both a playlist
     * and the service.
     */
    private boolean autoPlayOnStart;
    /**
     * The visibility the blink runnable applies on its next tick; it flips after each tick.
     */
    private boolean titleBlinkVisible = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * Created with the activity on the main thread, so runnables posted from metadata callbacks on
     * other threads run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * A row index from the launching intent's AutoPlayTrack extra, read only on a fresh create; -1
     * means none. Like autoPlayOnStart, it is consumed once.
     */
    private int autoPlayTrack = -1;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * The uri of the last stream whose status page failed to parse. isNewHtml compares against it
     * so the same uri is not fetched again. It is volatile because callbacks from background tasks
     * lead to writes, and it is saved across recreation.
     */
    volatile String lastBadHtml;

    /**
     * State of the track-info dialog, saved and restored through the instance state so the dialog
     * text and scroll offset survive recreation. gettingTrackItem is the row whose metadata is
     * being fetched, and metadataTask is the running task that cancel paths stop.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem gettingTrackItem;
    TrackInfoTask metadataTask;
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * Connection for the playback service. On connect it decides which Playlist instance the
     * activity and service share, and it may start autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            // The binder holds only a reference that get() may return as null, so later steps
            // check audioService before use.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Draws the current service state at once instead of waiting for the next broadcast.
            updatePlaybackUi();

            // A service that is paused on this playlist makes the current time blink, which is the
            // same signal a Paused broadcast gives.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // manage the playlist

            if (playlist != null && audioService != null) {
                // If the service already holds a non-empty playlist that matches ours, the
                // activity adopts the service's instance, so both share one object with its
                // current index and state, and the adapter switches to it. A non-empty service
                // playlist that does not match is left alone. An empty or absent one is replaced
                // by ours.
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist != null && oldPlaylist.size() != 0) {
                    if (playlist.matches(oldPlaylist)) {
                        playlist = oldPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // recyclerView is set in onCreate, before onStart requests the bind, so it
                        // is present here.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // An explicit AutoPlayTrack index from the launching intent wins over the plain
                // start-of-list autoplay. Both flags are consumed here so that a later rebind does
                // not start playback a second time.
                // Autoplay only takes over an idle service, or a paused one that holds another
                // playlist. It never interrupts something already playing.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // Examples for canAutoPlay: a stopped service gives true; a service paused on
                // another playlist gives true; a service paused on this playlist gives false; a
                // playing service gives false, so neither flag starts anything then, and both are
                // still cleared.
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

            // The indicators follow the saved preferences, which outrank the modes carried by the
            // playlist or the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. On connect it loads the shared cache file and then folds
     * in the per-activity cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            // cacheBound tracks the connection. Disconnecting also drops cacheSession.
            cacheBound = true;

            audioCacheService.load("audio_cache.dat");

            // merge the activity's own cache into the shared one
            audioCacheService.mergeAndDelete("Audio71239_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Each tick flips the visibility of the current-time view, so the time blinks while playback
     * is paused. It does nothing until that view has been looked up, and stopTitleBlink leaves the
     * view visible.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Polls the service position and reschedules itself once a second, but only while the service
     * reports playing, so the chain ends by itself after a pause or stop. A position of -1 means
     * none is known, and the time then shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int currentPos = audioService.getCurrentPosition();
                if (currentPos != -1) {
                    seekBar.setProgress(currentPos);
                    String timeText = TimeFormatter.format(currentPos);
                    setCurrentTimeText(timeText);
                } else {
                    seekBar.setProgress(currentPos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text as "title (artist, album, year)" using only the non-empty parts. For
     * example, title "Surah", artist empty, album "Juz 1", year "2010" gives "Surah (Juz 1,
     * 2010)". A remote item then gets a space and its uri. With no title, the uri alone is used,
     * or nothing. The result always goes through the listening_to format string.
     */
    private String buildListeningText(AudioItem item) {
        String msg = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // present; a bare title stays as it is.
                if (haveArtist || haveAlbum || haveYear) {
                    String info = title + " (";
                    if (haveArtist) {
                        info += artist;
                        if (haveAlbum) {
                            info += ", " + album;
                        }
                        if (haveYear) {
                            info += ", " + year;
                        }
                    } else if (haveAlbum) {
                        info += album;
                        if (haveYear) {
                            info += ", " + year;
                        }
                    } else if (haveYear) {
                        info += year;
                    }
                    title = info + ")";
                }
                if (item.isRemote()) {
                    msg = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    msg = title;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    msg = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, msg);
    }

    /**
     * requestCode 1, 2 or 3 picks ringtone, notification or alarm. Without storage permission it
     * either shows a rationale dialog first or asks straight away, and onRequestPermissionsResult
     * later finishes the job using pendingTrackIndex. With permission already granted it acts at
     * once and clears the pending values.
     */
    private void requestStoragePermissionForSound(final int requestCode, final int index) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // showConfirmDialog wires the same listener to both buttons, so Cancel arrives
                // here as BUTTON_NEGATIVE and clears the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio71239.this,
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
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case 1:
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing the maximum age in
     * milliseconds: 86400000 is 24 hours, and onCreate passes 0 when track info was pending. The
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second one triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxPlaylistAge) {

        Intent msgIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71239.PlaylistManager.action.LOAD", null,
                this, Audio71239_PlaylistManager.class);
        msgIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                "Audio71239_playlist.json");
        msgIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        startService(msgIntent);
    }

    /**
     * False for null and for the uri that last failed to parse. While lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Needs the cache service to turn a cached file name into a full path. Without the service, or
     * with an empty name, the file counts as absent.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Null or empty messages are dropped without showing anything.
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

    /**
     * Called by MetadataListener when stream metadata arrives, possibly off the UI thread. It
     * clears the fetch state at once and posts the dialog work to uiHandler. The
     * TrackMetadata.empty() instance, compared by identity, stands for no metadata and gives a
     * title-only dialog.
     */
    void showTrackInfo(final AudioItem trackItem, final TrackMetadata metadata) {
        metadataTask = null;
        gettingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    String msg = "";
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = trackItem.title;
                        // The stream title, when present, goes below the item title after a blank
                        // line.
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle += separator + separator + metadata.getStreamTitle();
                        }
                        // A non-zero online field picks the online status text. The lines that
                        // follow add listener counts, peak, maximum and bitrate, one per line.
                        msg = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        msg += separator;
                        msg += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        msg += separator;
                        msg += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        msg += separator;
                        msg += getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        msg += separator;
                        msg += getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those rows;
                    // stream details go only into the status row.
                    trackInfoShoutcast = msg;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be the
     * same object. The service list is reshuffled only when its order differs from ours, so a
     * shared instance shuffled just above is not shuffled twice. The mode is saved as
     * PLAYLIST_MODE, and a toast is shown only for a non-empty message.
     */
    private void setShuffleMode(final Playlist.ShuffleMode newMode, final String message) {

        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist player = null;
        if (audioService != null) {
            player = audioService.getPlaylist();
        }
        if (player != null) {
            player.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // only reshuffle the service's list if it is not already in our order
                if (playlist == null || !player.hasSameOrder(playlist)) {
                    player.shuffle();
                }
            }
        }

        // Update UI

        updateShuffleIndicator(newMode);

        // commit writes synchronously, so the next getShuffleMode call, which reads preferences
        // first, already sees the new mode.
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only applies the primary tint; every other mode
     * resets the icon and tints it with the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode newMode) {
        final ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (newMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the service and the activity playlist, refreshes the indicator and stores the mode
     * as REPEAT_MODE. A null message, as the options menu passes, shows no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode newMode, final String message) {

        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        // Update UI

        updateRepeatIndicator(newMode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS use the primary tint,
     * and OFF uses the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode newMode) {
        final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (newMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:    // repeat single
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:    // repeat playlist
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The ok listener handles both buttons, so callers tell them apart by the which argument. Back
     * or a tap outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener ok, DialogInterface.OnCancelListener cancel) {

        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, ok)
        .setNegativeButton(android.R.string.cancel, ok)
        .setOnCancelListener(cancel)
        .create()
        .show();
    }

    /**
     * The pause button shows only when the service is playing this playlist. If the service is
     * playing another list, isPlaying is true but the play button stays visible here. Both buttons
     * are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingTitle = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingTitle) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingTitle) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up the seek bar again on every call, because onStop drops the cached view. With the
     * service on this playlist it syncs max, position, times and title, and keeps the progress
     * updater going while playing. Otherwise it resets the controls to an idle, no-track display.
     */
    private void updatePlaybackUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {

                    // There is an audio track loaded

                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no title view is cached, no status is set,
                    // or the no_track placeholder is showing. Otherwise existing text, such as an
                    // error message from a broadcast, stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    String timeText;
                    int currentPos = audioService.getCurrentPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        timeText = TimeFormatter.format(currentPos);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    int dur = audioService.getDuration();
                    // A duration of -1 means unknown, and the total time then shows 0:00.
                    timeText = "0:00";
                    if (dur != -1) {
                        timeText = TimeFormatter.format(dur);
                    }
                    setTotalTimeText(timeText);

                    if (audioService.isPlaying()) {
                        // keep the seekbar in step while audio is playing
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is set on every call. User drags seek the service only while it
                // plays this playlist, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {

                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            String timeText = TimeFormatter.format(progress);
                            setCurrentTimeText(timeText);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean isPlayingTitle = audioService.isPlaying();
                updatePlayPauseButtons(isPlayingTitle);

            } else {

                // The service is not playing our playlist

                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopTitleBlink();

                // Redraws the rows so none is still marked as playing; this needs recyclerView,
                // which onCreate sets.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The intent carries only the file name, so the playlist itself is placed in the manager's
     * static slot before the service is started; the order matters for the manager to find it.
     */
    private void savePlaylist() {
        Intent msgIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71239.PlaylistManager.action.SAVE", null,
                this, Audio71239_PlaylistManager.class);
        msgIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                "Audio71239_playlist.json");

        Audio71239_PlaylistManager.setLoadedPlaylist(playlist);
        startService(msgIntent);
    }

    /**
     * Besides stopping the timer, it forces the time view visible so a blink never leaves it
     * hidden.
     */
    private void stopTitleBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands a freshly loaded listing to the service. If the service's list differs from ours but
     * still matches the new one, the service's current track position is carried over, and its
     * playback state is always copied. If the service's list matches neither, the method returns
     * and the service keeps its list.
     */
    private void syncServicePlaylist(Playlist newListing) {
        if (audioService != null && newListing != null) {

            Playlist oldListing = audioService.getPlaylist();
            if (oldListing != null) {
                Playlist.prepare();
                if (!oldListing.isEqualTo(playlist)) {
                    if (!oldListing.matches(newListing)) {
                        return;
                    }

                    // keep the position of the track the service is on
                    int oldCurrentIndex = oldListing.getCurrentIndex();
                    // The old index is kept only if it still points at the item the service is
                    // playing. Otherwise the item is searched for in the new listing, first as an
                    // item and then by uri. For example, an old index of -1 with the current track
                    // found at row 7 gives 7. Not found at all gives -1, and setCurrentIndex is
                    // then skipped.
                    if (oldCurrentIndex == -1
                            || !AudioItem.areSame(oldListing.getItem(oldCurrentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            oldCurrentIndex = newListing.indexOf(currentItem);
                            if (oldCurrentIndex == -1) {
                                oldCurrentIndex = newListing.indexOfUri(currentItem.uri);
                            }
                        } else {
                            oldCurrentIndex = -1;
                        }
                    }
                    if (newListing.isValidIndex(oldCurrentIndex)) {
                        newListing.setCurrentIndex(oldCurrentIndex);
                    }
                }
                newListing.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newListing);
            audioService.startIndex = 0;
        }
    }

    /**
     * Background pass that reconciles cache records with the files on disk and with the playback
     * state, returning a Boolean that says whether any record changed. The activity field must be
     * set before execute. The loops stop early once the task is cancelled, which onStop does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio71239 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean updateList = false;

            Playlist thisPlaylist = activity.playlist;
            if (thisPlaylist != null && activity.audioCacheService != null) {

                // The settings are read once per run. With caching off, every record flagged as
                // downloaded is cleared below, because the file check then fails.
                boolean autoCacheEnabled = CacheSettings.isCacheEnabled();
                boolean selectiveCacheEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlayingListing = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // playing item, so isSameAs() is expected to fail for every row and no row is
                    // marked as current.
                    AudioItem playingItem = isPlayingListing ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean matching = item.isSameAs(playingItem);

                            // A record flagged downloaded whose file is gone, or whose caching is
                            // off, loses the flag. A record in DOWNLOADED state without the flag
                            // gains it if the file exists, otherwise it drops to NONE.
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(autoCacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        updateList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // check cache file existence
                                    if (autoCacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updateList = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued rows start downloading only when auto download is on and
                                // the item is downloadable and not a live stream. Rows still
                                // marked as playing or streaming that are not the service's
                                // current track are set to STOPPED.
                                if (selectiveCacheEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadSimple(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingListing || !matching)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updateList = true;
                                }
                            }

                            // The current row takes its state from the service: STREAMING or
                            // PLAYING while playing, and PAUSED while paused. Any other service
                            // state leaves the record untouched.
                            if (isPlayingListing && matching) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, state);
                                updateList = true;
                            }
                        }
                    }
                } else {
                    // With no playback service, only the disk reconciliation runs; no row gets a
                    // playback state.
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (autoCacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoCacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updateList = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return updateList;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task, or a run with no changes, does not redraw the list.
            Boolean updateList = (Boolean) result;
            if (!isCancelled() && updateList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A colour of -1 means derive the primary colour from the toolbar theme. If that theme does
     * not resolve, primaryColor keeps its previous value. The inactive indicator colour is derived
     * from primaryColor when the theme resolves, otherwise it equals primaryColor. onCreate calls
     * this with -1, and onToolbarSwatchReady calls it with the content colour.
     */
    private void applyTheme(int color) {

        if (color == -1) {    // no swatch color given, derive it from the toolbar theme
            int palette = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (palette != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, palette));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        indicatorColor = primaryColor;

        int palette = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (palette != 0) {
            indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, palette), primaryColor);
        }
        final ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(primaryColor);
        }
        final TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(primaryColor);
        }

        final ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(primaryColor);
        }
    }

    /**
     * Before API 23 (M) there is no runtime write-settings grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE. A device with no
     * TelephonyManager counts as having telephony.
     */
    private boolean hasPhoneCall() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and telephony for ringtones. Each failure shows its own toast. On success,
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setTrackAsSound(int index, int type) {

        if (isExternalStorageMounted()) {
            Playlist selection = playlist;
            if (selection != null) {
                AudioItem anItem = selection.isValidIndex(index) ? selection.getItem(index) : null;
                if (anItem != null) {
                    if (anItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneCall() && type == RingtoneManager.TYPE_RINGTONE) {
                            // devices without telephony can't use ringtones
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent msgIntent = new Intent(this, SetRingtoneService.class);
                        msgIntent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", anItem);
                        msgIntent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", selection.folder);
                        msgIntent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(msgIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registered in onStart for both SetRingtoneService actions; both are accepted and cause no
     * change on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    /**
     * Reacts to playback service broadcasts only while the service plays this playlist; anything
     * else is dropped first.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                // the service is not managing our playlist
                return;
            }

            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant, since
                // Enum.valueOf accepts nothing else.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {

                    // The buttons switch to the playing layout as soon as preparation starts, and
                    // the position resets to 0:00 before audio begins.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        // reset slider progress
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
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

                        // The title is blanked on stop unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    case Playing:
                        // A full refresh also restarts the once-a-second progress updater.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so the current-row marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                // The position broadcast is dropped when no seek bar is cached, such as after
                // onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String playingText = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                // Non-empty text is shown, except when the service is already stopped and the
                // title shows something other than the placeholder; then it is blanked. Empty or
                // missing text shows the no_track placeholder.
                if (playingText != null && playingText.length() != 0) {

                    // If the service has been stopped, clear the display

                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            playingText = "";
                        }
                    }
                } else {
                    playingText = getString(R.string.no_track);
                }
                setTitleText(playingText);
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                // Service errors appear in the title area, not as a toast; a missing message
                // changes nothing.
                String msg = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTitleText(msg);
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
     * Handles the playlist manager results. A load or an expansion replaces the activity playlist,
     * re-applies the saved modes, syncs the service and refreshes the list. A missing saved file
     * leads to an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.quranaudiolengkap30juz.Audio71239.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Measured before the playlist is replaced: true when the service has no playlist
                // or is on ours. It stays false when there is no service, which is why
                // audioService is present whenever the block below uses it.
                boolean wasPlaying = false;
                if (audioService != null) {
                    wasPlaying = audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist);
                }

                // The modes are read before the replacement and forced onto the loaded playlist,
                // so the user's saved choice overrides whatever the file stored.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio71239_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is written back through savePlaylist straight after it
                    // is applied.
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Only the load path refreshes the playback controls and restarts the paused
                    // blink; the expansion path below does not.
                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71239.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean wasPlaying = false;
                if (audioService != null) {
                    wasPlaying = audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio71239_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Whether or not a playlist arrived, the refresh progress started by
                // expandPlaylist ends here.
                hideRefreshAction();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71239.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71239.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has an effect, which is to stop the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
     * Creates the adapter on first use, otherwise swaps its playlist, then restores the saved
     * scroll position. The autoplay rule matches onServiceConnected: an explicit track wins, and
     * it plays only on a stopped service or one paused on another list. The flags are consumed
     * only when the service is present.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio71239));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {
                boolean playerMatches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playerMatches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else {
                if (!autoPlayOnStart) {
                    return;
                }
                boolean playerMatches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playerMatches)) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Always yields "audio_event", because "Audio" lowercased is "audio".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the refresh item does not exist yet, the request is stored in progressRunning and
     * onCreateOptionsMenu calls this again once the item is created.
     */
    private void showRefreshAction() {
        final MenuItem item = refreshMenuItem;
        if (item != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(item);
            progressRunning = false;
        } else {
            // show it once the menu item exists
            progressRunning = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a later menu creation does not expand the
     * action view again.
     */
    private void hideRefreshAction() {
        final MenuItem item = refreshMenuItem;
        if (item != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(item);
        }
        progressRunning = false;
    }

    /**
     * The file name is shared by every audio activity using this
     * preference name, so modes carry across them.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The default SEQUENTIAL means this returns null only if no preferences object exists. A
     * stored string must be an enum constant name for valueOf.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences settings = getPrefs();
        return settings != null ? Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Same as the shuffle lookup, with OFF as the default when REPEAT_MODE is absent.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences settings = getPrefs();
        return settings != null ? Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Saved preference first, then the activity playlist, then the service, then SEQUENTIAL. The
     * later steps matter only when preferences are unavailable.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode, ending at OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void restoreListPosition() {
        // getPreferences is private to this activity, unlike getPrefs, so the scroll index is not
        // shared; it defaults to the top row.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Stores the first fully visible row; -1 (no row fully visible) becomes 0. When there is a
     * playlist, its playback state name and current index are stored as well.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);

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
     * Puts an empty skeleton playlist, with the id, current modes and owner class, into the
     * manager's static slot. The intent carries the resource ids of the files, titles,
     * descriptions and types arrays, the file name, and a flag asking for a save after expanding.
     * The answer arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {

        Intent msgIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71239.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio71239_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = "Audio71239/playlist_496147_504518_71239";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The slot must be filled before startService so the manager sees this skeleton.
        Audio71239_PlaylistManager.setLoadedPlaylist(expander.build());

        msgIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71239_track_files);
        msgIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71239_track_titles);
        msgIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71239_track_descriptions);
        msgIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71239_track_types);
        msgIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71239_playlist.json");
        msgIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msgIntent);

        // Starts the refresh progress, which PLAYLIST_EXPANDED or ERROR_EXPANDING later hides.
        showRefreshAction();
    }

    /**
     * Marks the row current, then needs both an adapter item at that row and a service; otherwise
     * only the index changes. It hands our playlist to the service and sends its play action with
     * TRACK_INDEX. If not yet bound, the same intent is used to bind; otherwise the controls
     * refresh at once.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem anItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (anItem != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent msgIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            msgIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", trackIndex);
            startService(msgIntent);

            // look the title view up again on the next update
            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(msgIntent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * True only when a service, a playlist and a match between ours and the service's list are all
     * present.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Accepts only the alarm, notification and ringtone RingtoneManager types; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int nameResId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(nameResId);
    }

    /**
     * statusText is stored even when the view is missing, so the text is still saved and restored
     * with the instance state.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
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

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71239_activity_title);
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
     * The base activity reads its possible parent class names from this resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Loads the ad again into contentAdLayout once the delayed load is signalled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll. OK or cancel clears showingTrackInfo so the dialog
     * is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        switch (id) {

            case DIALOG_TRACK_INFO:

                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showingTrackInfo = false;
                                }
                            })
                    .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
                    .create();
                break;

            case DIALOG_PROGRESS:

                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling the spinner stops the fetch and removes the dialog, so the next
                // showDialog builds a fresh one and onPrepareDialog starts a new task. The inner
                // steps run only while a task is recorded.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);

                            metadataTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            default:
                break;
        }
        // Ids other than the two above go to the base class.
        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public void onClick(View v) {
        // Play hands our playlist to the service and starts at its current index, or at 0 with no
        // playlist. Pause and stop go to the service whatever list it plays. Previous and next go
        // to the service only when it plays our list; otherwise they just move the selection and
        // redraw.
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                // start or resume playing the current track

                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent msgIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    msgIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    msgIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                    startService(msgIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (viewId == R.id.pause) {
                // pause the track

                if (audioService != null) {
                    Intent msgIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(msgIntent);
                }

            } else if (viewId == R.id.stop) {
                // stop the track

                if (audioService != null) {
                    Intent msgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(msgIntent);
                }

            } else if (viewId == R.id.prev) {
                // Navigate to the previous track

                if (isPlayingCurrentPlaylist()) {
                    Intent msgIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(msgIntent);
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
            } else if (viewId == R.id.next) {
                // Navigate to the next track

                if (isPlayingCurrentPlaylist()) {
                    Intent msgIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(msgIntent);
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
            } else {

                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF to ONE_TRACK
                // to ALL_TRACKS and back to OFF, each with a toast.
                if (viewId == R.id.indicator_shuffle) {

                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                } else if (viewId == R.id.indicator_repeat) {

                    // cycle through the modes

                    switch (getRepeatMode()) {
                        case OFF:    // do repeat single
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:    // do repeat playlist
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:    // do not repeat
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {

        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id selects the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the row position, which onContextItemSelected reads back. The ringtone
     * entry appears only on devices with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem anItem = playlist.getItem(position);

            if (anItem != null) {
                menu.setHeaderTitle(anItem.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneCall()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Items whose id is -1 are not row entries and go straight to the base class.
        final int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        Intent msgIntent = null;
        boolean refresh = false;
        boolean logEvent = false;

        switch (menuItem.getGroupId()) {

            // Write-settings access comes first; with it, the flow moves to the storage
            // permission, and without it, the settings screen is offered and onActivityResult
            // resumes the flow.
            case 1:    // ringtone

                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSound(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            // Only records the row and shows the spinner; onPrepareDialog starts the actual
            // metadata fetch.
            case 6:    // track info

                if (playlist != null) {
                    AudioItem anItem = playlist.getItem(position);
                    if (anItem != null) {
                        gettingTrackItem = anItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;

            case 2:    // notification sound

                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSound(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:    // alarm sound

                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSound(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:    // share

                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem anItem = playlist.getItem(position);
                        if (anItem != null) {
                            String message = buildListeningText(anItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                            }
                            msgIntent = new Intent(Intent.ACTION_SEND);
                            msgIntent.setType("text/plain");
                            msgIntent.putExtra(Intent.EXTRA_TEXT, message);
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

            // Builds a PLAY intent for this row, carrying the playlist id, the manager action
            // prefix, the title and a pending load intent, wraps it in a PendingIntent, and asks
            // the cache to download the uri and fire it when done. Without a cache service
            // reference, the same request goes as a DOWNLOAD intent with AUTOPLAY set.
            case 11:
                // cache and play
            {
                if (playlist != null) {
                    AudioItem anItem = playlist.getItem(position);

                    if (anItem != null && anItem.isDownloadable() && !anItem.type.isLiveStream()) {

                        // Two distinct request codes are used because PendingIntents are matched
                        // without comparing extras. Each one takes its own IdGenerator.next()
                        // value so it does not replace an earlier one.
                        int downloadIntentRequestCode = IdGenerator.next();
                        Playlist listing = playlist;
                        String trackTitle = anItem.title;

                        Intent finalIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, this, AudioService.class);

                        finalIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", position);
                        finalIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

                        if (listing != null) {
                            finalIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", listing.id);
                        }
                        finalIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio71239_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            finalIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio71239_PlaylistManager.createLoadIntent(this, "Audio71239_playlist.json");
                        finalIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // started once the download is complete
                        PendingIntent pendingAction = PendingIntent.getService(this, downloadIntentRequestCode, finalIntent, 0);

                        if (pendingAction != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(anItem.uri, false, true, pendingAction);
                            } else {
                                msgIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                msgIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", anItem.uri);
                                msgIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                msgIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", pendingAction);
                                startService(msgIntent);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } break;

            // Queues a plain download with autoplay off, either directly through the cache service
            // or through a DOWNLOAD intent.
            case 12:
                // queue
            {
                if (playlist != null) {
                    AudioItem anItem = playlist.getItem(position);
                    if (anItem != null && anItem.isDownloadable() && !anItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadSimple(anItem.uri);
                        } else {
                            msgIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            msgIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", anItem.uri);
                            msgIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                            startService(msgIntent);
                        }
                    }
                }
            } break;

            case 13:
                // remove from queue
            {
                // Cancelling needs the cache service reference; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem anItem = playlist.getItem(position);
                    if (anItem != null) {
                        audioCacheService.cancelDownload(anItem.uri);
                    }
                }
            } break;

            case 14:
            case 15:
                // play
            {
                playTrack(position);
                logEvent = true;
            } break;

            case 16:
                // pause
            {
                // Pause and stop act only when the row is the current track of our playlist as
                // played by the service.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    msgIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(msgIntent);
                }
            } break;

            case 17:
                // stop
            {
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    msgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(msgIntent);
                }
            } break;

            case 18:
                // reset position
            {
                // The list is redrawn only when a reset was actually issued.
                if (audioService != null && playlist != null) {
                    // For the service's current track it rewinds playback and clears the saved
                    // progress. For any other row only the saved progress is cleared, which needs
                    // the cache service.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        // Resetting the current track also rewinds it to 0 before its saved
                        // position is reset.
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } break;

            case 19:
                // delete the cached file
            {
                if (playlist != null) {
                    AudioItem anItem = playlist.getItem(position);
                    if (anItem != null) {
                        // Deletes through the cache service when it is held, otherwise through a
                        // DELETE intent to it.
                        if (audioCacheService != null) {
                            audioCacheService.delete(anItem.uri);
                        } else {
                            msgIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            msgIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", anItem.uri);
                            startService(msgIntent);
                        }
                    }
                }
            } break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        if (logEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }

        // Every group handled above reports the item as consumed, even when its checks let nothing
        // happen.
        return true;
    }

    /**
     * Records the request, then offers the system write-settings screen for this package under
     * request code 50. onActivityResult continues with the pending values; declining or cancelling
     * clears them.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Share becomes an always-visible action or is removed. The refresh item is kept and cached
     * only when refreshNeeded, and a progress request made earlier is replayed now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Shuffle choices and unavailable repeat choices leave handled false, so the base class also
     * sees the item after the mode is applied.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share:
            {
                // describe the playing track, else the playlist's current track, else the app
                String nameText = "";
                // Text comes from the service's now-playing title plus the uri of a remote item,
                // else from the playlist's current row, else from the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nameText = getString(R.string.listening_to, title);
                    }
                    AudioItem anItem = audioService.getCurrentItem();
                    if (anItem != null && anItem.isRemote()) {
                        if (nameText.length() > 0) {
                            nameText += " ";
                        }
                        nameText += anItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nameText = buildListeningText(playlist.getCurrentItem());
                }
                if (nameText.length() == 0) {
                    nameText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }

                Intent msgIntent = new Intent(Intent.ACTION_SEND);
                msgIntent.setType("text/plain");
                msgIntent.putExtra(Intent.EXTRA_TEXT, nameText);
                startActivity(msgIntent);
            }
            break;

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            } break;

            case R.id.refresh:
                // The scroll position is saved first so refreshList restores it once the expanded
                // playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
            } break;

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
            } break;

            case R.id.repeat_mode_off:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
            } break;

            case R.id.repeat_mode_single:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
            } break;

            case R.id.repeat_mode_all:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
            } break;

            case R.id.stop:
            {
                if (audioService != null) {
                    Intent msgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(msgIntent);
                }
            } break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int resId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subitem = submenu.findItem(resId);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int resId;
                switch (getRepeatMode()) {
                    case ONE_TRACK:    // repeat single
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:    // repeat playlist
                        resId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subitem = submenu.findItem(resId);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestStoragePermissionForSound. A grant sets the pending row as the
     * matching sound. An empty result (cancelled request) or a denial does nothing. The pending
     * values are cleared in every case, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty
        int index;
        int ringtoneType;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    index = pendingTrackIndex;
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setTrackAsSound(index, ringtoneType);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    index = pendingTrackIndex;
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setTrackAsSound(index, ringtoneType);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    index = pendingTrackIndex;
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setTrackAsSound(index, ringtoneType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            // Code 50 is the return from the write-settings screen. If writing is now allowed and
            // both pending values are set, the flow continues to the storage permission; otherwise
            // the request is dropped.
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStoragePermissionForSound(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only expandable playlists are refreshed here. An EXPANDED status triggers a new expansion. A
     * SAVED status reloads the file with a 24-hour (86400000 ms) maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdHelper.reset();

            PlaylistStatus status = Audio71239_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Inflates the controls, wires the buttons and the list, restores saved state, reads the
     * autoplay extras, then either asks the manager for a playlist or builds it directly. Finally
     * it applies a theme derived from the toolbar.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio71239_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID); // keep the stub's id

            View something = stub.inflate();
            if (something == null) {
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

        ImageButton button;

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
        if (button != null) {
            button.setOnClickListener(this);
        }

        // recyclerView must exist in the layout; later methods use it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // changes in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameResId(this);
        }

        // trackInfoPending is true when the info dialog was showing or a metadata fetch was
        // running at save time. In that case the load below passes a maximum age of 0.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                trackInfoPending = true;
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
                setTitleText(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent msgIntent = getIntent();
        if (msgIntent != null) {
            // Read only on a fresh create, so recreation after rotation does not start the track
            // again.
            autoPlayTrack = savedInstanceState == null ? msgIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = msgIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // While the manager is already loading or expanding, no new request is sent; the result
        // arrives by broadcast. On a fresh create the expandable flag is recomputed, and an
        // expansion in progress shows the refresh progress.
        if (!Audio71239_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio71239_track_types, R.array.Audio71239_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {

                // A non-expandable playlist is built right here from the four resource arrays and
                // shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.id = "Audio71239/playlist_496147_504518_71239";
                expander = expander.fromResources(this, R.array.Audio71239_track_files, R.array.Audio71239_track_titles,
                        R.array.Audio71239_track_descriptions, R.array.Audio71239_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio71239_track_types, R.array.Audio71239_track_files);
            }
            if (Audio71239_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // make volume stream control match

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // initialize ads

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // The -1 derives colours from the toolbar theme; onToolbarSwatchReady may apply a content
        // colour later.
        applyTheme(-1);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause so restoreListPosition can bring the list
        // back to it.
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Cancels any metadata fetch and drops the service reference. Unbinding and unregistering were
     * already done in onStop.
     */
    @Override
    public void onDestroy() {

        // cancel threads in this activity

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        gettingTrackItem = null;
        stopTitleBlink();
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog only while it is showing; otherwise no offset
     * is written and onCreate falls back to 0. Keys match the reads in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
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
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * For track info, each row (artist, album, year, stream status, description) shows its
     * heading, line and text only when the value is non-empty, and an empty title shows a
     * placeholder. For the spinner, the metadata task matching the item's type starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                String infoString;
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    infoString = trackInfoTitle;
                    if (infoString == null || infoString.length() == 0) {
                        infoString = getString(R.string.track_has_no_title);
                    }
                    textView.setText(infoString);
                }
                View labelView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                labelView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                labelView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                labelView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved offset is applied after the description has been
                            // laid out in the scroll view.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            final AudioItem anItem = gettingTrackItem;
            if (anItem != null) {
                // A live stream is fetched unless its uri last failed to parse; in that case the
                // info dialog opens at once with no stream data.
                if (anItem.type.isLiveStream()) {
                    if (isNewHtml(anItem.uri)) {
                        gettingTrackItem = anItem;
                        StreamInfoTask.TrackListener listener = new MetadataListener(anItem);
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{anItem.uri});
                    } else {
                        showTrackInfo(anItem, TrackMetadata.empty());
                    }
                } else {
                    gettingTrackItem = anItem;
                    TrackInfoCallback listener = new LocalMetadataListener(anItem);
                    // An asset path gets the playlist folder as prefix, so folder "audio" and uri
                    // "a.mp3" open "audio/a.mp3". If opening fails, the fetch state is cleared and
                    // a toast names the track.
                    if (anItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        metadataTask = assetTask;
                        try {
                            String path = anItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            gettingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showToast(getString(R.string.error_getting_file_metadata, anItem.title));
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(listener);
                        metadataTask = fileTask;
                        fileTask.execute(new String[]{anItem.uri});
                    }
                }
            } else {
                // Without a recorded item, the spinner stays up and only a toast is shown.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showToast("Unable to get track Title");
                        }
                    });
                }
            }
        }
    }

    /**
     * Receives StreamInfoTask results; each screen change is posted to uiHandler.
     */
    private class MetadataListener implements StreamInfoTask.TrackListener {
        AudioItem item;

        MetadataListener(final AudioItem anItem) {
            item = anItem;
        }

        @Override
        public void onMetadata(final TrackMetadata metadata) {
            showTrackInfo(item, metadata);
        }

        /**
         * A page that is not a status line (ERROR_BAD_HTML, ERROR_CONTENT_TYPE) is a parse error;
         * any other code means the page could not be fetched.
         */
        @Override
        public void onError(String uri, int code) {
            // ERROR_BAD_HTML and ERROR_CONTENT_TYPE go to the parse path, which shows no toast.
            // Every other code goes to the fetch-failure path, which toasts the uri.
            if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_CONTENT_TYPE) {
                onHtmlParseError(uri);
            } else {
                onTrackInfoError(uri);
            }
        }

        private void onTrackInfoError(final String uri) {
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        metadataTask = null;
                        gettingTrackItem = null;
                        removeDialog(DIALOG_PROGRESS);
                        showToast(getString(R.string.error_getting_stream_info, uri));
                    }
                });
            }
        }

        /**
         * Records the uri, passed in as html, in lastBadHtml. The next request for the same stream
         * then skips the fetch and shows the item without stream data.
         */
        private void onHtmlParseError(final String html) {
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // remember the page so it is not fetched again
                        lastBadHtml = html;
                        metadataTask = null;
                        gettingTrackItem = null;
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
        }
    }

    /**
     * Receives results from the asset and file metadata tasks, builds the dialog text, and posts
     * the dialog to the UI thread.
     */
    private class LocalMetadataListener implements TrackInfoCallback {
        AudioItem item;

        LocalMetadataListener(final AudioItem anItem) {
            item = anItem;
        }

        /** A null metadata means the file could not be read; item.uri names it. */
        @Override
        public void onTrackInfo(final TrackInfo metadata) {
            final String fileName = item.uri;
            if (metadata == null) {
                onTrackInfoError(fileName);
                return;
            }
            metadataTask = null;
            gettingTrackItem = null;

            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_PROGRESS);

                        if (item != null) {
                            String info = "";
                            String separator = System.getProperty("line.separator");

                            // The info joins title, artist, album and year on separate lines,
                            // skipping empty ones. For example, title "T", artist "A" and year "Y"
                            // gives "T", "A", "Y" on three lines. With no title, the file uri is
                            // used instead. The dialog title is then the item title, a blank line,
                            // and this info.
                            String title = metadata != null ? metadata.title : null;
                            if (title == null || title.length() == 0) {
                                info = fileName;
                            } else {
                                info = title;
                                String artist = metadata.artist;
                                String album = metadata.album;
                                String year = metadata.year;
                                if (artist != null && artist.length() > 0) {
                                    info += separator + artist;
                                }
                                if (album != null && album.length() > 0) {
                                    info += separator + album;
                                }
                                if (year != null && year.length() > 0) {
                                    info += separator + year;
                                }
                            }

                            trackInfoTitle = item.title;
                            if (info != null && info.length() > 0) {
                                trackInfoTitle += separator + separator + info;
                            }
                        } else {
                            trackInfoTitle = "";
                        }
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = "";
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;

                        showDialog(DIALOG_TRACK_INFO);
                    }
                });
            }
        }

        /**
         * The fetch state is cleared at once; removing the spinner and the toast are posted to the
         * UI thread.
         */
        private void onTrackInfoError(final String fileName) {
            metadataTask = null;
            gettingTrackItem = null;
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_PROGRESS);
                        showToast(getString(R.string.error_getting_file_metadata, fileName));
                    }
                });
            }
        }
    }

    /**
     * A colour of -1 leaves the controls bar background as it is. The content colour is passed to
     * applyTheme, where -1 again means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int contentColor) {

        if (color != -1) {
            toolbarColor = color;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(contentColor);
    }

    /**
     * Binds with the START action unless a bind is already pending or done. Each receiver is
     * registered once on the LocalBroadcastManager, so only broadcasts from this process arrive.
     * The controls are drawn now; before the connection completes this shows the idle state.
     */
    @Override
    public void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent msgIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this, AudioService.class);
            msgIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            bindService(msgIntent, serviceConnection, BIND_AUTO_CREATE);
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
            IntentFilter filterSR = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            filterSR.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            filterSR.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filterSR);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71239.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71239.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71239.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71239.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding.
        if (playlistExpandable && !Audio71239_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling lets CacheSyncTask stop its loops early and skip the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service. If it's still running, it remains "started"

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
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

        // the views are looked up again on the next start

        titleView = null;
        seekBar = null;

        // Any running refresh progress is collapsed, and progressRunning is cleared along with it.
        hideRefreshAction();
    }
}

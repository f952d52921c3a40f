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
 * Acts as the click listener for the transport and mode buttons wired in onCreate and, because
 * setupAdapter passes this three times, as PlaylistAdapter's context, item-click listener and
 * context-menu builder. Most state lives in fields that survive onStop/onStart; the playback
 * binding, the receivers and the cached seekBar and trackTitleView are released in onStop and
 * restored on the next start.
 */
public class Audio71214 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * One checker shared by every instance; isParentReachable asks it about the "material" key.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    /**
     * Keys in the preference file returned by getPrefs; each stores an enum constant's name(),
     * which readRepeatModePref and readShuffleModePref turn back into the enum with valueOf.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";

    /**
     * Bundle keys written together in onSaveInstanceState and read back in onCreate; renaming one
     * on only one side silently drops that value after a rotation or process restore.
     */
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    private static boolean sEnabled = true;

    /**
     * Background colour of the music_controls panel, taken from the toolbar swatch in
     * onToolbarSwatchReady; it stays at the int default of 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;

    /**
     * Last text handed to setTrackTitle, recorded even when the title view is missing.
     * updateTrackDisplay overwrites the title only when this is null or equals no_track, and the
     * Stopped broadcast blanks it unless it already equals no_track.
     */
    private String statusText;

    /**
     * Resource id of the app name, resolved once in onCreate while it is still -1; both share
     * paths pass it to AppInfo.getAppName for the fallback text when no track text is available.
     */
    int appInfoId = -1;

    /**
     * Set in playbackConnection.onServiceConnected and cleared only in onDestroy, so after
     * onServiceDisconnected or onStop it can still refer to the last instance; playbackBound tells
     * whether the binding is live. Callers either test it for null or sit behind isCurrentPlaying
     * or sameTracks, which are only true when it is non-null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cache service taken from cacheConnection, with its bound flag. The download, delete and
     * download-then-play menu actions call it directly when present and otherwise send
     * startService intents; cancel (group 13) needs it, and restart (group 18) without it only
     * seeks the current track.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheSession cacheSession;
    private CacheSyncTask cacheSyncTask;

    /**
     * Root of the inflated track-info layout, created in onCreateDialog for id 2; onPrepareDialog
     * fills its sections and onSaveInstanceState reads its scroll view's offset.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the track-info scroll view, reset to 0 for each fresh result and restored
     * after recreation so the reopened dialog lands where it was.
     */
    int trackInfoScrollY;
    /**
     * Text sections of the track-info dialog, written by showTrackInfo and saved across
     * recreation; a null or empty section is hidden by onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched: set from the context menu, cleared by
     * onTrackInfoReady, by the progress dialog's cancel or by a failed asset open. It is saved in
     * the bundle, and onCreate treats its presence as an interrupted request.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata task, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose status page failed with bad HTML or a wrong content type;
     * written by the StreamInfoTask error listener and read by isNewHtml. volatile makes each
     * write visible to later reads on any thread.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track list comes from the playlist manager rather than straight from resources;
     * decided in onCreate, saved in the bundle, and consulted by onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate on a fresh launch without fromNotification; the first of setupAdapter or
     * onServiceConnected that sees both a playlist and the service consumes it.
     */
    private boolean playFirstTrack;
    /**
     * Sound request code (1 ringtone, 2 notification, 3 alarm) and row waiting on a permission, -1
     * meaning none. They must outlive the permission dialog and the write-settings screen; the
     * completion and refusal paths reset both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * Set when the framework asks for a retained non-configuration instance and cleared in
     * onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-spinner request made before the options menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu item is kept; it is set only when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be visible; the dialog's OK and cancel handlers
     * clear it, and onPrepareDialog fills nothing while it is false.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. After onServiceConnected adopts the service's matching list, or
     * playTrack hands this one over, it can be the same object the service plays from, so changes
     * to its index or order also reach playback.
     */
    private Playlist currentPlaylist;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Views cached after lookup; the setters re-find a view with findViewById while its field is
     * null, and onStop nulls seekBar and trackTitleView so they are looked up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One toast reused by showToast, so a new message replaces the text of the visible toast
     * instead of queueing another.
     */
    private Toast toast = null;

    /**
     * Tint for enabled controls, and tint for the shuffle and repeat indicators when off; both
     * start at the same fixed value and are replaced in applyThemeColor.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * playbackBound mirrors a live connection; bindingRequested keeps onStart from issuing a
     * second bindService while one is pending. onStop resets both after unbinding.
     */
    private boolean playbackBound = false;
    private boolean bindingRequested = false;
    /**
     * Switches for the context-menu entries and the share action; all start true and are consulted
     * by onCreateItemContextMenu, onContextItemSelected and onCreateOptionsMenu.
     */
    private boolean showRingtone = true;
    private boolean showNotificationSound = true;
    private boolean showAlarmSound = true;
    private boolean showShare = true;
    private boolean showShareAction = true;

    /**
     * Phase of the paused-time blink, flipped on each timer tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted work runs on the thread that built it; finished
     * track-info results are posted through it before they touch dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack launch extra, -1 for none; it is read only when there is
     * no saved state, so a rotation does not restart playback.
     */
    private int autoPlayTrack = -1;

    /**
     * Playback binding. On connect it reconciles which playlist the service and the screen use,
     * then performs any pending autoplay and repaints the mode indicators.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The steps below re-check audioService before use, so a binder whose serviceRef
            // yields nothing leaves only playbackBound set.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            playbackBound = true;

            // Runs before the playlist reconciliation below, so it paints against whatever
            // currentPlaylist holds at connect time; later broadcasts and onStart repaint again.
            updateTrackDisplay();

            if (audioService != null) {
                // The receiver only starts blinking on a Paused broadcast, so a service that was
                // already paused on this playlist when the screen connected would otherwise show a
                // steady time.
                if (isCurrentPlaying()) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            // Three cases: the service holds the same tracks, so its playlist object, with its
            // position and order, replaces ours in the screen and the adapter; it holds a
            // different non-empty list, which is left alone unless the autoplay below replaces it;
            // or it holds none or an empty one, and ours is handed over. Example: another screen
            // is playing a different list, nothing is swapped and the buttons show play because
            // isCurrentPlaying is false.
            if ((currentPlaylist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    boolean sameTracks = currentPlaylist.matches(servicePlaylist);
                    if (sameTracks) {
                        currentPlaylist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // A launch-supplied track index takes precedence over playing the first track.
                // Both flags are cleared so autoplay happens once per launch. As in setupAdapter,
                // playback starts only when the service is stopped, or paused on another playlist.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !currentPlaylist.matches(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    playFirstTrack = false;
                }
            }
            // Indicators are repainted after binding because the mode getters can fall back to the
            // service when no preference value is available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag drops; audioService keeps pointing at the old instance, and onStop
        // will no longer try to unbind.
        public final void onServiceDisconnected(ComponentName arg0) {
            playbackBound = false;
        }

    };

    /**
     * Cache binding. The connect handler loads audio_cache.dat and then calls mergeAndDelete for
     * Audio71214_cache.dat, in that order; disconnecting clears the bound flag and the cache
     * session.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.load("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio71214_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheSession = null;
        }

    };

    // Makes the current time blink while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        // The first tick hides the label because blinkVisible starts false, the next shows it
        // again, so every two ticks make one blink; while the label is unknown a tick does
        // nothing.
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }

    });

    /**
     * Builds "title (artist, album, year)" from the non-empty parts, with commas only between
     * parts present: title T with album B and no artist or year gives "T (B)", and a title alone
     * gives "T". A remote item gets a space and its uri appended. Without a title the uri alone is
     * used, and a null item leaves the text empty. The result is always wrapped in the
     * listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                message = title;
                if (hasArtist || hasAlbum || hasYear) {
                    message += " (";
                    if (hasArtist) {
                        message += artist;
                        if (hasAlbum) {
                            message += ", " + album;
                            if (hasYear) {
                                message += ", " + year;
                            }
                        } else if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasAlbum) {
                        message += album;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                }
                if (item.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.uri;
                }
            } else {
                String uriString = item.uri;
                if ((uriString != null) && (uriString.length() > 0)) {
                    message = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * Entry point for setting a sound from a row. The request and row are stored first because the
     * runtime permission answer arrives later in onRequestPermissionsResult carrying only the
     * request code. Request codes 1, 2 and 3 map to sound types 1, 2 and 4, so the alarm request
     * (code 3) becomes type 4, the value getSoundTypeName expects.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            boolean showPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            // When the system says a rationale is due, the confirm dialog explains the need first;
            // only OK goes on to the real request, using the stored code.
            if (showPermissionRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio71214.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            // Cancel and any other button abandon the request, clearing both
                            // pending values.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                // Without a rationale the request goes straight out; the pending values stay set
                // for onRequestPermissionsResult to use.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Already granted: act at once on the position just stored.
            switch (requestCode) {
                case 1:
                    setSoundForItem(pendingPosition, 1);
                    break;
                case 2:
                    setSoundForItem(pendingPosition, 2);
                    break;
                case 3:
                    setSoundForItem(pendingPosition, 4);
                    break;
            }
            // Cleared after acting so a later return from the write-settings screen does not
            // repeat the request.
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks Audio71214_PlaylistManager to LOAD the saved playlist json, passing how old the saved
     * copy may be in milliseconds. The answer comes back as a local broadcast: PLAYLIST_LOADED
     * installs the list, PLAYLIST_NOT_LOADED falls back to expandPlaylist. One day is 24 * 60 * 60
     * * 1000 = 86,400,000 ms.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71214.PlaylistManager.action.LOAD", null, this, Audio71214_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71214_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the trackInfo fields that onPrepareDialog shows in dialog 2. A null result or the
     * exact TrackMetadata.empty() instance (compared with ==, not equals) yields only the item's
     * title and description. Otherwise a non-empty stream title is added under the item title
     * after a blank line, so "T" with stream title "S" gives T, two line separators, then S; the
     * status, listeners, peak, max listeners and bitrate lines go into trackInfoShoutcast in that
     * order. Artist, album and year are always empty here.
     */
    private void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        if ((metadata == null) || (metadata == TrackMetadata.empty())) {
            trackInfoTitle = item.title;
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
        } else {
            String cr = System.getProperty("line.separator");
            trackInfoTitle = "";
            if (metadata.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title + cr + cr + metadata.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
            trackInfoShoutcast = "";

            // online is an int flag: any non-zero value reads as online.
            String status = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

            String listeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);

            String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);

            String listenerPeak = getString(R.string.metadata_peak_listeners, metadata.peakListeners);

            String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
            trackInfoShoutcast = status;
            trackInfoShoutcast += cr + listeners;
            trackInfoShoutcast += cr + listenerPeak;
            trackInfoShoutcast += cr + maxListeners;
            trackInfoShoutcast += cr + bitrate;
        }
    }

    /**
     * Completion path for a metadata fetch. Task fields are cleared at once; the dialog work is
     * posted through handler, so progress dialog 3 is removed and track-info dialog 2 shown from
     * the handler's thread. The scroll offset resets to 0 so a new result opens at the top.
     */
    void onTrackInfoReady(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                             public final void run() {
                                 removeDialog(3);
                                 showTrackInfo(item, metadata);
                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;
                                 showDialog(2);
                                 isNewHtml(item.uri);
                             }
                         }
            );
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it activeColor; SEQUENTIAL and any other mode
     * restore the shuffle icon tinted inactiveColor. A layout without the indicator is skipped.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the screen's playlist and the service's, repaints the indicator,
     * stores the mode name and shows the message if one is given. Menu calls pass null and change
     * silently; the indicator button passes a toast text.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist currentSongs = null;
        if (audioService != null) {
            currentSongs = audioService.getPlaylist();
        }
        if (currentSongs != null) {
            currentSongs.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needShuffle = true;
                if (currentPlaylist != null) {
                    // Skipping the shuffle when the service list already has the screen list's
                    // order keeps both lists in the same order; shuffling it again would separate
                    // them.
                    needShuffle = !currentSongs.hasSameOrder(currentPlaylist);
                }
                if (needShuffle) {
                    currentSongs.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_KEY, mode.name());
                // commit writes synchronously, and the next getShuffleMode call reads this
                // preference before anything else.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon and
     * differ only in tint, active for ALL_TRACKS and inactive for OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(primaryColor);
                    repeatIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, repeat is pushed to the service through its own setter as well as stored on
     * the playlist, so the service gets the mode even when it holds a different playlist object.
     * The mode is saved with commit and the optional message shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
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
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Builds an OK/Cancel dialog. The one click listener serves both buttons and tells them apart
     * by its which argument (BUTTON_POSITIVE or BUTTON_NEGATIVE); the cancel listener covers back
     * or outside taps, where no button is pressed.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause appears only when the caller says playing
     * and the service holds this screen's playlist, so a service playing another list leaves play
     * showing here. Views are looked up lazily and skipped if the layout lacks them.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing && isCurrentPlaying()) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; null gives false. Only the most
     * recent failing uri is remembered, so after two different streams fail the first is fetched
     * again.
     */
    private boolean isNewHtml(String html) {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * Write-settings is not granted through a runtime dialog, so after the confirm dialog the
     * system's manage-write-settings screen is opened for this package with request code 50.
     * onActivityResult resumes the stored request and row when the user returns; cancel or back
     * clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                }
            }

        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    // Keeps the service's playlist in step with a newly loaded one, carrying over the current track.
    private void syncServicePlaylist(Playlist playlist) {
        // Callers have already assigned the new list to currentPlaylist, so isEqualTo compares the
        // service's list with the new one. A service list that differs from it and does not hold
        // the same tracks makes the method return without handing anything over.
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(currentPlaylist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    // Finds where the playing item sits in the new list: the service's index is
                    // kept if that slot still holds the service's current item, otherwise the new
                    // list is searched by item and then by uri. Example: the service plays a track
                    // whose index 4 no longer matches, and the new list has that uri at 2, so
                    // index becomes 2. With no current item the index is -1, and it is applied
                    // only if isValidIndex accepts it.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            index = playlist.indexOf(playingItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before it replaces the service's
                // list.
                playlist.playbackState = audioService.getState();
            }
            // Also reached when the service holds no list, in which case the new one is simply
            // handed over.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null or empty messages; the toast is created once with empty text and then only has
     * its text replaced.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Sets the control tints: -1 means derive activeColor from the toolbar theme's primary colour,
     * any other value is used as is. inactiveColor starts equal to activeColor and is replaced by
     * a colour derived from it when a toolbar theme exists. Play, pause, prev, next and the three
     * text labels get activeColor; the shuffle and repeat indicators get inactiveColor until their
     * update methods re-tint them by mode.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
            }
        } else {
            activeColor = themeColor;
        }
        inactiveColor = activeColor;
        int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr), activeColor);
        }
        ImageView tinted = (ImageView) findViewById(R.id.play);
        if (tinted != null) {
            tinted.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        tinted = (ImageView) findViewById(R.id.pause);
        if (tinted != null) {
            tinted.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView textTinted = (TextView) findViewById(R.id.track_title);
        if (textTinted != null) {
            textTinted.setTextColor(activeColor);
        }
        textTinted = (TextView) findViewById(R.id.time_current);
        if (textTinted != null) {
            textTinted.setTextColor(activeColor);
        }
        tinted = (ImageView) findViewById(R.id.prev);
        if (tinted != null) {
            tinted.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        tinted = (ImageView) findViewById(R.id.next);
        if (tinted != null) {
            tinted.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        tinted = (ImageView) findViewById(R.id.indicator_shuffle);
        if (tinted != null) {
            tinted.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        tinted = (ImageView) findViewById(R.id.indicator_repeat);
        if (tinted != null) {
            tinted.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        textTinted = (TextView) findViewById(R.id.time_total);
        if (textTinted != null) {
            textTinted.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row with an item. Live
     * streams are refused with a message naming the sound type; otherwise the work goes to
     * SetRingtoneService.
     */
    private void setSoundForItem(int position, int type) {
        if (isStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(position)) {
                    item = currentPlaylist.getItem(position);
                }
                if (item != null) {
                    boolean isLiveStream = item.type.isLiveStream();
                    if (isLiveStream) {
                        String typeName = getSoundTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == 1)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the type travel as extras;
                        // SetRingtoneService reports back through the RINGTONE_SET or ERROR local
                        // broadcasts that SetRingtoneReceiver is registered for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes the total-time label, re-finding the view while its field is null; setCurrentTime
     * below does the same for the elapsed time.
     */
    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Plays a row: moves the playlist's current index, hands the whole playlist to the service and
     * starts it with the row as TRACK_INDEX. Without a connected service nothing is sent.
     */
    private void playTrack(int position) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }
        // The item is read through the adapter, so a position the adapter cannot resolve sends
        // nothing to the service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                // The play action goes through startService, which keeps the service running as a
                // started service independent of this screen's binding.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropping the cached title view makes updateTrackDisplay treat the title as unset
                // and overwrite it with the service's now-playing text for the new track.
                trackTitleView = null;
                // When not bound, the same play intent is used to bind; updateTrackDisplay then
                // runs from onServiceConnected instead of here.
                if (!playbackBound) {
                    bindingRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateTrackDisplay();
                }
            }
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71214_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Maps sound types to display names: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value throws IllegalArgumentException; the callers here pass only those three, after
     * request code 3 has been mapped to type 4.
     */
    private String getSoundTypeName(int type) {
        int nameId;
        switch (type) {
            case 1:
                nameId = R.string.ringtone;
                break;
            case 2:
                nameId = R.string.notification_sound;
                break;
            case 4:
                nameId = (R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * statusText is updated even when the view is missing, so later comparisons against no_track
     * see the latest intended title.
     */
    private void setTrackTitle(String track) {
        statusText = track;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(track);
        }
    }

    /**
     * Starts a fresh build of the playlist from resources in Audio71214_PlaylistManager. An empty
     * playlist carrying the id, the current modes and the owner class is put into the manager's
     * static slot first, then the EXPAND intent names the files, titles, descriptions and types
     * arrays and asks for a save afterwards. PLAYLIST_EXPANDED, or an ERROR with status
     * ERROR_EXPANDING, stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71214.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio71214_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio71214/playlist_496147_504518_71214";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist playlist = expander.build();
        Audio71214_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71214_track_files);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71214_track_titles);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71214_track_descriptions);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71214_track_types);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71214_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshIndicator();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in currentPlaylist, then restores the
     * saved scroll position. With both a playlist and the service present it carries out one
     * pending autoplay, the launch index first and otherwise track 0 on a fresh launch. Without
     * the service the flags stay set, and onServiceConnected runs the same check later.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        PlaylistAdapter adapter = null;
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio71214);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        restoreScrollPosition();
        if ((currentPlaylist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = currentPlaylist.matches(servicePlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstTrack) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = currentPlaylist.matches(servicePlaylist);
                // Example: the service is paused on this same list, so samePlaylist is true and
                // nothing starts; the flag is still cleared below so no later call starts it.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)
                ) {
                    playTrack(0);
                }
            } else {
                // No autoplay pending: return before the flag reset, which has nothing to clear.
                return;
            }
            playFirstTrack = false;
        }
    }

    /**
     * Named preference file for the shuffle and repeat modes, separate from the activity-private
     * getPreferences file that holds the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins: readRepeatModePref returns OFF when nothing was saved, so the
     * playlist and service fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readRepeatModePref();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode; an unset preference reads as SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readShuffleModePref();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name, for
     * example after a constant is renamed.
     */
    private Playlist.RepeatMode readRepeatModePref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode readShuffleModePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the index saved under listIndex by saveScrollPosition, or 0 when none was saved.
     * It runs every time setupAdapter runs, so a playlist reload returns to the saved row.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int savedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row; NO_POSITION, as when no row fits entirely on screen,
     * becomes 0. The playlist's playback state name and current index are stored alongside. Runs
     * in onPause and before a manual refresh.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePos == RecyclerView.NO_POSITION) {
                firstVisiblePos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePos);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Tells whether the service holds a playlist matching this screen's, not whether audio is
     * playing: a paused or stopped service on the same list still gives true.
     */
    private boolean isCurrentPlaying() {
        if (audioService != null) {
            if (currentPlaylist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (currentPlaylist.matches(servicePlaylist)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The per-app write-settings grant exists only from API 23 (M); earlier versions are treated
     * as always allowed.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Reports a phone radio unless the telephony manager says PHONE_TYPE_NONE; a missing manager
     * counts as having one, so only an explicit none hides the ringtone entry and refuses
     * ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((telMgr == null) || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * True only for the MEDIA_MOUNTED state; a read-only mount (MEDIA_MOUNTED_READ_ONLY) counts as
     * unavailable.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view as a spinner; if the menu item does not exist yet, the
     * request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and always clears the pending flag, so a menu built
     * afterwards does not start it.
     */
    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Repaints the player panel. With no service, or one holding another playlist, everything
     * resets: seek bar disabled at 0, both times 0:00, title no_track, blinking stopped, rows
     * redrawn. Otherwise it reads duration and position, fills the title only when none is
     * showing, starts seekBarUpdater while playing and installs the seek listener.
     */
    private void updateTrackDisplay() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || !isCurrentPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Keeps a title the broadcasts already set, such as a stream's changing text,
                    // and fills one in only when the title view is unknown, the text is null or it
                    // still equals no_track.
                    if ((trackTitleView == null) ||
                            (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))
                    ) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    // -1 from the service means no position yet and shows as 0:00; duration
                    // follows the same rule below.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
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
                    if (audioService.isPlaying()) {
                        // Each call starts a one-second update chain that keeps reposting itself
                        // while the service plays.
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act; progress set by code arrives with fromUser false.
                        // The time label follows the thumb whenever a service reference exists,
                        // but seekTo is sent only while the service still holds this playlist.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist reaches the manager through its static setter rather than the intent, so
     * setCurrentPlaylist has to precede startService; the SAVE intent carries only the file name.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71214.PlaylistManager.action.SAVE", null, this, Audio71214_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71214_playlist.json");
        Audio71214_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Background pass that reconciles each cache entry of the current playlist with the files on
     * disk and with live playback, and reports whether anything changed. Its audio field is read
     * without a null check, so it has to be set before execute. Only entries the cache service
     * already contains get the file and state checks.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio71214 audio;

        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            Playlist playlist = audio.currentPlaylist;
            if ((playlist != null) && (audio.audioCacheService != null)) {
                AudioCacheService service = audio.audioCacheService;
                // streamingLimit holds isCacheEnabled; while it is false no file is accepted, so
                // every entry marked downloaded is reset. updatesAllowed gates the automatic
                // download of queued entries.
                boolean streamingLimit = CacheSettings.isCacheEnabled();
                boolean updatesAllowed = CacheSettings.isAutoDownloadEnabled();
                if (audio.audioService != null) {
                    boolean isCurrentPlaylist = audio.currentPlaylist.matches(audio.audioService.getPlaylist());
                    final AudioItem currentItem;
                    if (isCurrentPlaylist) {
                        currentItem = audio.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = audio.currentPlaylist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = audio.currentPlaylist.getItem(i);
                        if (item != null) {
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            String fromUri = item.uri;
                            if (service.contains(fromUri)) {
                                CacheItem cacheItem = service.getItem(fromUri);
                                // Marked downloaded, but its file is missing or could not be
                                // checked: the flag is cleared so the row no longer claims a local
                                // copy.
                                if (cacheItem.downloaded) {
                                    File itemFile = null;
                                    if ((streamingLimit) &&
                                            (service != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0)) {
                                        String filepath = service.getFilePath(cacheItem.fileName);
                                        File file = new File(filepath);
                                        if (file.exists()) {
                                            itemFile = file;
                                        }
                                    }
                                    if (itemFile == null) {
                                        service.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = false;
                                    if ((streamingLimit) &&
                                            (service != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0)) {
                                        String filepath = service.getFilePath(cacheItem.fileName);
                                        File file = new File(filepath);
                                        if (file.exists()) {
                                            downloaded = true;
                                        }
                                    }
                                    if (downloaded) {
                                        service.setDownloaded(fromUri, true);
                                    } else {
                                        service.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState newState;
                                CacheItem.CacheState state = cacheItem.state;
                                // Without auto-download, or for any state but QUEUED, a PLAYING or
                                // STREAMING entry that is not the service's current item becomes
                                // STOPPED; example: row 3 was STREAMING and the service has moved
                                // to row 5, so row 3 is set to STOPPED. A QUEUED entry with
                                // auto-download on starts downloadSimple unless it is not
                                // downloadable or is a live stream.
                                if (!updatesAllowed || (state != CacheItem.CacheState.QUEUED)) {
                                    if (((state == CacheItem.CacheState.PLAYING) ||
                                            (state == CacheItem.CacheState.STREAMING)) &&
                                            (!isCurrentPlaylist || !isCurrentItem)) {
                                        newState = CacheItem.CacheState.STOPPED;
                                    } else {
                                        newState = null;
                                    }
                                } else if (!item.isDownloadable() ||
                                        item.type.isLiveStream()) {
                                    newState = null;
                                } else {
                                    service.downloadSimple(item.uri);
                                    newState = null;
                                }
                                if (newState != null) {
                                    service.setStatus(fromUri, newState);
                                    changed = true;
                                }
                            }
                            // The service's current item then gets its live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused, nothing when stopped.
                            // This runs even for items the cache does not contain.
                            if (isCurrentPlaylist &&
                                    isCurrentItem) {
                                boolean isPlaying = audio.audioService.isPlaying();
                                if (isPlaying) {
                                    boolean isStreaming = audio.audioService.isStreaming();
                                    if (isStreaming) {
                                        service.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        service.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else {
                                    boolean isPaused = audio.audioService.isPaused();
                                    if (isPaused) {
                                        service.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run; no playback states are
                    // changed.
                    int count = audio.currentPlaylist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = audio.currentPlaylist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (service.contains(fromUri)) {
                                CacheItem cacheItem = service.getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    boolean downloaded = false;
                                    if ((streamingLimit) &&
                                            (service != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0)) {
                                        String filepath = service.getFilePath(cacheItem.fileName);
                                        File file = new File(filepath);
                                        if (file.exists()) {
                                            downloaded = true;
                                        }
                                    }
                                    if (!downloaded) {
                                        service.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean downloaded = false;
                                        if ((streamingLimit) &&
                                                (service != null) &&
                                                (cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0)) {
                                            String filepath = service.getFilePath(cacheItem.fileName);
                                            File file = new File(filepath);
                                            if (file.exists()) {
                                                downloaded = true;
                                            }
                                        }
                                        if (downloaded) {
                                            service.setDownloaded(fromUri, true);
                                        } else {
                                            service.setStatus(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (audio.currentPlaylist != null) {
                AudioCacheService service = audio.audioCacheService;
            }
            // The flag lets onPostExecute skip the list refresh when nothing changed.
            return new Boolean(changed);
        }

        /**
         * Redraws all rows once, on the UI thread, and skips even that when the task was
         * cancelled, as onStop does.
         */
        protected final void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed) {
                    if (audio.recyclerView != null) {
                        RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        protected final void onCancelled() {

        }
    }

    /**
     * Follow-up to updateTrackDisplay: every second it copies the service position into the seek
     * bar and time label and reposts itself only while the service is playing, so the chain ends
     * on its own at a pause or stop.
     */
    private Runnable seekBarUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        // -1 goes to setProgress unchanged; ProgressBar clamps progress to its
                        // range, so the bar shows 0.
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
            }
        }

    };

    /**
     * Stops the timer and forces the label visible, since a stop between ticks could leave it
     * hidden. Does nothing while currentTimeView has not yet been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Applies AudioService broadcasts for state, position, now-playing text and errors to the
     * panel; TRACK_CHANGED is received but changes nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaying = isCurrentPlaying();
            // Every action is ignored while the service holds a different playlist, so another
            // screen's playback never changes this panel.
            if (!isPlaying) {
                return;
            }
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name: NullPointerException for
                // null, IllegalArgumentException otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked on stop unless it already equals no_track; the
                        // now-playing handler below keeps it blank for texts arriving afterwards.
                        if ((statusText != null)
                                && !statusText.equals(getString(R.string.no_track))
                                ) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing already shows the pause button and resets time and progress for
                    // the incoming track.
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateTrackDisplay();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused starts the time-label blink; the other states stop it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }
                // All rows are rebound after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only once the seek bar has been looked up; the extra
                // defaults to 0.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track. Non-empty text arriving while the service
                // is stopped becomes "" unless the title already equals no_track, matching the
                // Stopped handler. Example: after a stop the title is "", a late text "X" arrives
                // and is turned back into "".
                if (nowPlayingText != null) {
                    if (nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                                    statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)) {
                ;
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public final void onReceive(Context context, Intent intent) {

        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action)) {
                ;
            }
        }

    }

    /**
     * Installs playlists the manager delivers, triggers a rebuild when no saved copy exists, and
     * stops the refresh spinner when an expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.quranaudiolengkap30juz.Audio71214.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sameTracks is computed before currentPlaylist is replaced, so it compares the
                // service's list with the old screen list: true when the service has none or holds
                // the old tracks. It can only be true when audioService is non-null, which the
                // later setPlaylist call relies on.
                boolean sameTracks = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || servicePlaylist.matches(currentPlaylist)) {
                        sameTracks = true;
                    }
                }
                // The stored modes override whatever the loaded file carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio71214_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The just-loaded list is written back to the file right away.
                    savePlaylistToFile();
                    // Repeats the handover to the service when the service had no list or held the
                    // old tracks.
                    if (sameTracks) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                    updateTrackDisplay();
                    if (audioService != null) {
                        if (isCurrentPlaying()) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: rebuild from resources, which ends in
                // PLAYLIST_EXPANDED or an ERROR broadcast.
                expandPlaylist();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71214.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install steps as PLAYLIST_LOADED without the save, which the EXPAND intent
                // already requested, and without the display refresh; the spinner stops even when
                // the manager returned no playlist.
                boolean sameTracks = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || servicePlaylist.matches(currentPlaylist)) {
                        sameTracks = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio71214_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (sameTracks) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshIndicator();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71214.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71214.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on, by stopping the spinner; valueOf throws on a
                // status name PlaylistStatus does not define.
                String statusString = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status;
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                    }
                }
            }
        }

    }


    /**
     * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored; any other row plays
     * through playTrack.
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
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return themeHelper.isReachable(this, "material");
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    /**
     * A swatch of -1 means none, leaving the panel background as it was; the text colour always
     * goes to applyThemeColor, where -1 triggers the toolbar-theme lookup.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if ((swatchColor != -1)) {
            toolbarColor = swatchColor;
            LinearLayout panel = (LinearLayout) findViewById(R.id.music_controls);
            if (panel != null) {
                panel.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }


    /**
     * Each entry uses the row position as its item id and an action code as its group id (6 info,
     * 1 ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected reads back. The
     * info entry appears only when the row has an item, and the ringtone entry only on a device
     * with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null) {
            if (currentPlaylist.isValidIndex(position)) {
                AudioItem item = currentPlaylist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    int infoItemId = 6;
                    menu.add(infoItemId, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (showRingtone) {
                    boolean hasCellular = hasTelephony();
                    if (hasCellular) {
                        int ringtoneItemId = 1;
                        menu.add(ringtoneItemId, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (showNotificationSound) {
                    int notificationItemId = 2;
                    menu.add(notificationItemId, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmSound) {
                    int alarmItemId = 3;
                    menu.add(alarmItemId, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (showShare) {
                    int shareItemId = 4;
                    menu.add(shareItemId, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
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
     * Builds the screen: inflates the controls, wires listeners and the list, restores saved
     * state, decides autoplay, and either asks the manager for the playlist or builds a fixed one
     * from resources. Binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio71214_activity_title);

        // The controls come from a ViewStub; with the inflated id set to NO_ID the inflated root
        // keeps the id from its own layout.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Control buttons route to onClick; each is optional and skipped if the layout lacks it.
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

        // The list view is required: unlike the controls it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appInfoId == -1) {
            appInfoId = AppInfo.getAppNameResId(this);
        }

        boolean showingErrorDialog = false;

        // Restores the track-info and menu state saved in onSaveInstanceState; a saved pending
        // item marks an interrupted track-info request.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingTrackInfoItem != null) {
                showingErrorDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        boolean activityRestored = false;
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // AutoPlayTrack is honoured only on a fresh start, and a launch carrying
            // fromNotification=true does not set playFirstTrack.
            autoPlayTrack = (savedInstanceState == null) ? launchIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            activityRestored = launchIntent.getBooleanExtra("fromNotification", false);
        }
        if ((savedInstanceState == null) && !activityRestored) {
            playFirstTrack = true;
        }
        // When the manager is already loading, no second load starts; its broadcast will deliver
        // the playlist, and only the spinner is restored. playlistExpandable is recomputed in that
        // case only on a fresh start, since otherwise the bundle supplied it.
        boolean loadingPlaylist = Audio71214_PlaylistManager.isLoading(this);
        if (!loadingPlaylist) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio71214_track_types, R.array.Audio71214_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A restored track-info dialog, shown or pending, asks for max age 0; other starts
                // accept a saved copy up to one day old.
                long maxAge = (showingTrackInfo || showingErrorDialog) ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            } else {
                // A fixed playlist is built synchronously from the four string arrays with the
                // stored modes and shown at once; autoplay waits for the service if it is not yet
                // bound.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio71214/playlist_496147_504518_71214";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio71214_track_files, R.array.Audio71214_track_titles, R.array.Audio71214_track_descriptions, R.array.Audio71214_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                currentPlaylist = loaded.build();
                setupAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio71214_track_types, R.array.Audio71214_track_files);
            }
            boolean expanding = Audio71214_PlaylistManager.isExpanding(this);
            if (expanding) {
                startRefreshIndicator();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // getRotation gives one of the Surface.ROTATION_* constants.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColor to derive colours from the toolbar theme; onToolbarSwatchReady
        // may re-tint later with the swatch text colour.
        applyThemeColor(-1);
    }


    /**
     * Inflates the options menu, forces share into the action bar with its icon or removes it, and
     * keeps or removes the refresh item according to needRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem shareItem;
        if (showShareAction) {
            shareItem = menu.findItem(R.id.share);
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

        // refreshMenuItem is kept only for an expandable playlist; a spinner requested earlier
        // starts now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * Checks the submenu entry matching the stored modes each time the menu opens; any shuffle
     * mode other than SEQUENTIAL checks "on", and an unlisted repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem modeItem = null;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        modeItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
                        break;
                    default:
                        modeItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
                        break;
                }
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                MenuItem modeItem = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        modeItem = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        modeItem = repeatMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        modeItem = repeatMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        modeItem = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Handles the options menu; entries left unhandled, including the shuffle entries on purpose,
     * also go to the parent implementation.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved first because the expanded list is installed
                // through setupAdapter, which restores it.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Shuffle entries report unhandled, so the parent's onOptionsItemSelected also
                // receives them.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat entries act only with a playlist; without one they fall through to the
                // parent.
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text, skipped when empty or equal
                // to no_track, plus the uri of a remote item; without a service track it describes
                // the screen's selected item. Example: text "T" and remote uri "u" give
                // listening_to(T) followed by " u". If everything is empty the app name is used.
                String nowPlaying = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0)
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null) {
                        if (nowPlayingItem.isRemote()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += nowPlayingItem.uri;
                        }
                    }
                } else {
                    if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1)) {
                        AudioItem selectedItem = currentPlaylist.getCurrentItem();
                        nowPlaying += getNowPlayingText(selectedItem);
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            default:
                handled = false;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


    /**
     * Dispatches taps on play, pause, stop, prev, next and the two mode indicators by view id; a
     * null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Play hands the screen's list to the service and starts at the playlist's current
                // index, or 0 without a playlist.
                int position = (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0;
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", position);
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                startService(intent);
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
            // With the service on this list, prev and next go to the service; otherwise they only
            // move the screen's selection and redraw rows, without starting audio.
            if (isCurrentPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (currentPlaylist != null) {
                    currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                default:
                    break;
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles; any mode other than SEQUENTIAL switches to SEQUENTIAL.
            Playlist.ShuffleMode mode = getShuffleMode();
            switch (mode) {
                case SEQUENTIAL:
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    break;
                case SHUFFLE:
                default:
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
    }


    /**
     * Managed dialogs: the framework calls this once per id and onPrepareDialog before each show.
     * Id 2 is the track-info view, id 3 an indeterminate progress dialog whose cancel also cancels
     * the running task.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog trackInfoDialog = new ProgressDialog(this);
                trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);
                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling acts only while a task exists, so a cancel after completion
                        // does nothing.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }

                });
                dialog = trackInfoDialog;
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
        }
        return dialog;
    }


    /**
     * Fills dialog 2 from the trackInfo fields, or, for dialog 3, starts the metadata fetch for
     * pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case 2:
                // Nothing is filled unless showingTrackInfo is set and the view exists.
                if (!showingTrackInfo) break;
                if (trackInfoView == null) break;
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows track_has_no_title.
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, status block, description) shows its heading,
                // divider and text only when its text is non-empty, and otherwise hides all three.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting the scroll lets it run after the new description text has
                            // been laid out.
                            scrollView.post(new Runnable() {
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
                break;
            case 3:
                // Starts the fetch: live streams use StreamInfoTask, assets AssetMetadataTask on
                // an opened file descriptor, anything else FileMetadataTask on the uri. With no
                // pending item, as after a cancel, the dialog is just removed.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String htmlString = item.uri;
                        boolean newHtml = isNewHtml(htmlString);
                        // A stream whose status page was no status line or not text before skips
                        // the network fetch and shows the basic info straight away.
                        if (newHtml) {
                            pendingTrackInfoItem = item;
                            StreamInfoTask.TrackListener receiver = new StreamInfoTask.TrackListener() {
                                public final void onMetadata(TrackMetadata metadata) {
                                    onTrackInfoReady(item, metadata);
                                }

                                // TrackMetadata.empty() follows through onMetadata.
                                public final void onError(String uri, int code) {
                                    // Only bad-HTML and wrong-content-type errors mark the uri;
                                    // after any other error code the uri is fetched again next
                                    // time.
                                    if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_CONTENT_TYPE) {
                                        lastBadHtml = uri;
                                    }
                                }

                            };
                            StreamInfoTask task = new StreamInfoTask(receiver);
                            trackInfoTask = task;
                            task.execute(new String[]{htmlString});
                        } else {
                            onTrackInfoReady(item, TrackMetadata.empty());
                        }
                        break;
                    }
                    pendingTrackInfoItem = item;
                    TrackInfoCallback receiver = new Audio71214TrackInfoLoadedCallback(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(receiver);
                        trackInfoTask = task;
                        try {
                            String assetPath = item.uri;
                            String folder = (currentPlaylist != null) ? currentPlaylist.folder : null;
                            // A non-empty playlist folder prefixes the asset path: folder "audio"
                            // and uri "a.mp3" give "audio/a.mp3".
                            if ((folder != null) && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public final void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, TrackMetadata.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask task = new FileMetadataTask(receiver);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }

    }


    /**
     * Binds to the playback service, registers the three local receivers and repaints the panel.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor already binding; the START action intent also carries
        // player type 0.
        if (!playbackBound) {
            if (!bindingRequested) {
                bindingRequested = true;
                Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Each receiver is registered once; onStop unregisters and nulls it, so the next onStart
        // registers a new one.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71214.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71214.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71214.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71214.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Repaints with whatever service reference is present; when binding is still pending, the
        // connect callback repaints again.
        updateTrackDisplay();
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * The scroll offset is read from the live view only while the dialog is showing; the other
     * fields are saved as they stand.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
                }
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }


    /**
     * For an expandable playlist, the manager's stored status decides the refresh: EXPANDED
     * triggers a new expansion, SAVED a load accepting a copy up to one day old, and any other
     * status leaves the list as is. AdHelper.reset runs first in that case.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio71214_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }


    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * The scroll position is saved each time the screen leaves the foreground; setupAdapter
     * restores it when a playlist is next installed.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }


    /**
     * Same code-to-type mapping as setSoundWithPermission, so code 3 becomes type 4. A denied or
     * empty result does nothing; the pending request and row are cleared in every case, including
     * codes passed to the parent.
     */
    @Override
    public void onRequestPermissionsResult(int permissionRequestCode, String permissions[], int[] grantResults) {
        switch(permissionRequestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundForItem(pendingPosition, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundForItem(pendingPosition, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundForItem(pendingPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(permissionRequestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }


    /**
     * Saves the expandable list, cancels the cache task, unbinds, unregisters the receivers, drops
     * cached views and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The list is saved on the way out unless the manager is already saving.
        if (playlistExpandable && !Audio71214_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (playbackBound) {
            unbindService(playbackConnection);
            playbackBound = false;
            bindingRequested = false;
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
        // seekBar and trackTitleView are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshIndicator();
    }


    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Cancels any running metadata task, drops the pending item and the service reference, and
     * leaves the time label visible; the playback binding itself is released in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        stopBlinking();
        super.onDestroy();
    }


    /**
     * Runs the context-menu action for a row; every recognised group reports handled, and anything
     * else goes to the parent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        // The item id carries the row position and the group id the action, as set up in
        // onCreateItemContextMenu.
        int position = item.getItemId();
        if (position != -1) {
            int itemId = item.getGroupId();
            switch (itemId) {
                case 1:
                    // Sound actions check write-settings first; without it the settings screen is
                    // requested and the flow resumes in onActivityResult. Example: alarm on row 7
                    // without the permission gives requestWriteSettingsPermission(3, 7), then on
                    // return setSoundWithPermission(3, 7), then setSoundForItem(7, 4).
                    if (showRingtone) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (showNotificationSound) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (showAlarmSound) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    handled = true;
                    break;
                case 4:
                    if (showShare) {
                        Intent intent = null;
                        if (currentPlaylist != null) {
                            AudioItem selectedItem = currentPlaylist.getItem(position);
                            if (selectedItem != null) {
                                String nowPlaying = getNowPlayingText(selectedItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
                    handled = true;
                    break;
                // Info stores the item and shows progress dialog 3, whose onPrepareDialog starts
                // the fetch.
                case 6:
                    if (currentPlaylist != null) {
                        AudioItem item2 = currentPlaylist.getItem(position);
                        if (item2 != null) {
                            pendingTrackInfoItem = item2;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                // Download then play: builds a PLAY intent for AudioService with the row, playlist
                // id, manager prefix and title, plus a PendingIntent that reloads the playlist
                // file, and wraps it in a PendingIntent the cache service is given for after the
                // download. Distinct IdGenerator request codes keep each PendingIntent separate
                // instead of matching an earlier one.
                case 11:
                    if (currentPlaylist != null) {
                        AudioItem item2 = currentPlaylist.getItem(position);
                        if (item2 != null) {
                            if (item2.isDownloadable()) {
                                if (!item2.type.isLiveStream()) {
                                    int id = IdGenerator.next();
                                    Playlist playlist = currentPlaylist;
                                    String title = item2.title;
                                    Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, this, AudioService.class);
                                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", position);
                                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                                    if (playlist != null) {
                                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", playlist.id);
                                    }
                                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX", Audio71214_PlaylistManager.getActionPrefix());
                                    if ((title != null) && !title.isEmpty()) {
                                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
                                    }
                                    Intent playlistLoadIntent = Audio71214_PlaylistManager.createLoadIntent(this, "Audio71214_playlist.json");
                                    int pendingId = IdGenerator.next();
                                    PendingIntent pendingIntent = PendingIntent.getService(this, pendingId, playlistLoadIntent, 0);
                                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
                                    PendingIntent url = PendingIntent.getService(this, id, intent, 0);
                                    if (url != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.download(item2.uri, false, true, url);
                                        } else {
                                            Intent serviceIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", item2.uri);
                                            serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                            serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", url);
                                            startService(serviceIntent);
                                        }
                                        getEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                // Download without autoplay: a direct call when the cache service is connected,
                // otherwise a DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if (currentPlaylist != null) {
                        AudioItem item2 = currentPlaylist.getItem(position);
                        if (item2 != null) {
                            if (item2.isDownloadable()) {
                                if (!item2.type.isLiveStream()) {
                                    Intent intent = null;
                                    if (audioCacheService == null) {
                                        intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", item2.uri);
                                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                                    } else {
                                        audioCacheService.downloadSimple(item2.uri);
                                    }
                                    if (intent != null) {
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling a download needs the connected cache service; without it nothing
                // happens.
                case 13:
                    if (currentPlaylist != null) {
                        if (audioCacheService != null) {
                            AudioItem item2 = currentPlaylist.getItem(position);
                            if (item2 != null) {
                                audioCacheService.cancelDownload(item2.uri);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                // Pause acts only when the service holds this playlist and the row is its current
                // track; stop below uses the same check.
                case 16: {
                    if ((audioService != null) && (currentPlaylist != null)
                            && currentPlaylist.matches(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                }
                case 17: {
                    if ((audioService != null) && (currentPlaylist != null)
                            && currentPlaylist.matches(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                }
                // Restart from the beginning: for the service's current track it seeks to 0 and
                // resets the stored progress; for another row only the stored progress is reset,
                // which needs the cache service. Rows are redrawn when either happened.
                case 18: {
                    if ((audioService != null) && (currentPlaylist != null)) {
                        boolean loaded = false;
                        if (currentPlaylist.matches(audioService.getPlaylist())
                                && currentPlaylist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(currentPlaylist.getUri(position), 0);
                            }
                            loaded = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(currentPlaylist.getUri(position), 0);
                            loaded = true;
                        }
                        if (loaded) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Deletes the cached copy, directly or through a DELETE intent when the cache
                // service is not connected.
                case 19:
                    if (currentPlaylist != null) {
                        Intent intent = null;
                        AudioItem item2 = currentPlaylist.getItem(position);
                        if (item2 != null) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", item2.uri);
                            } else {
                                audioCacheService.delete(item2.uri);
                            }
                            if (intent != null) {
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
            }
        }
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }


    /**
     * Return from the write-settings screen (code 50): if the permission is now granted and a
     * request is pending, it resumes through setSoundWithPermission, which then checks the storage
     * permission; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) &&
                            (pendingPosition != -1)) {
                        setSoundWithPermission(pendingRequestCode, pendingPosition);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Loads the ad again into the same content layout when the parent signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


}

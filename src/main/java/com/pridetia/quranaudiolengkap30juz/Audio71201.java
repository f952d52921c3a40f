/*
 * Drives an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView with
 * a play, pause and seek control bar, and controls a bound AudioService through start-service
 * intents. Playlists come either straight from resource arrays or from Audio71201_PlaylistManager,
 * which loads, expands and saves them in the background and answers with local broadcasts;
 * PlaylistManagerReceiver then installs the result as mPlaylist and hands it to the service.
 * AudioServiceReceiver copies the service's state, position and now-playing text into the
 * controls, but only while the service's playlist matches this one. Saved shuffle and repeat
 * preferences take precedence over the playlist's and the service's own modes. A per-track context
 * menu offers track info, sharing, a two-stage permission flow for setting ringtones, and cache
 * actions.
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

import com.pridetia.quranaudiolengkap30juz.AudioService.PlaybackState;
import com.pridetia.quranaudiolengkap30juz.Playlist.PlaylistSource;
import com.pridetia.quranaudiolengkap30juz.Playlist.RepeatMode;
import com.pridetia.quranaudiolengkap30juz.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio71201 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  private static boolean sFirstLaunch = true;
  /**
   * Shared by every instance of this screen; isParentReachable asks it, with the "material" key,
   * whether the parent screen can be reached.
   */
  private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

  /**
   * Ids for the managed-dialog API. onContextItemSelected shows the progress dialog,
   * onPrepareDialog starts the metadata fetch for it, and showTrackInfo removes it and shows the
   * info dialog instead.
   */
  private static final int 
    DIALOG_TRACK_INFO_PROGRESS = 3,
    DIALOG_TRACK_INFO = 2;

  /**
   * Request code for the system write-settings screen, matched in onActivityResult to resume a
   * pending ringtone request. It must stay apart from the runtime-permission request codes, which
   * reuse the internal ringtone types 1, 2 and 3.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /** Maximum age of a saved playlist before it is expanded again: one day. */
  private static final long PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;

  /**
   * Context menu group ids. onCreateItemContextMenu stores the track index in each item's id and
   * the action in its group, and onContextItemSelected switches on the group.
   */
  private static final int CONTEXT_MENU_GROUPID_RINGTONE = 1;
  private static final int CONTEXT_MENU_GROUPID_NOTIFICATION = 2;
  private static final int CONTEXT_MENU_GROUPID_ALARM = 3;
  private static final int CONTEXT_MENU_GROUPID_SHARE = 4;
  private static final int CONTEXT_MENU_GROUPID_TRACK_INFO = 6;

  /**
   * Cache action groups handled in onContextItemSelected: download with autoplay, plain download,
   * discard, play from cache or stream, and pause, stop, restart or delete.
   */
  private static final int CONTEXT_MENU_GROUPID_CACHE_DOWNLOAD_AUTOPLAY = 11;
  private static final int CONTEXT_MENU_GROUPID_CACHE_DOWNLOAD = 12;
  private static final int CONTEXT_MENU_GROUPID_CACHE_DISCARD = 13;
  private static final int CONTEXT_MENU_GROUPID_PLAY_CACHED = 14;
  private static final int CONTEXT_MENU_GROUPID_PLAY_STREAM = 15;
  private static final int CONTEXT_MENU_GROUPID_CACHE_PAUSE = 16;
  private static final int CONTEXT_MENU_GROUPID_CACHE_STOP = 17;
  private static final int CONTEXT_MENU_GROUPID_CACHE_RESTART = 18;
  private static final int CONTEXT_MENU_GROUPID_CACHE_DELETE = 19;

  /**
   * Toolbar background colour received in onToolbarSwatchReady and also painted behind the music
   * controls.
   */
  private int mToolbarColor;
  /**
   * Last text given to setTrackTitle, kept even while the title view is null and saved across
   * recreation. Several paths compare it with the no_track string to decide whether a title may be
   * replaced or cleared.
   */
  private String mStatusText;
  private AudioService mAudioService;
  private AudioServiceReceiver mAudioReceiver;
  private boolean mCacheBound;
  /**
   * Bound cache service, or null before binding; most cache actions fall back to sending an intent
   * to AudioCacheService when it is null.
   */
  private AudioCacheService mCacheService;
  private SetRingtoneReceiver mRingtoneReceiver;
  private PlaylistManagerReceiver mPlaylistReceiver;
  private LocalBroadcastManager mBroadcastManager;
  /**
   * Cancelled and dropped in onStop so a running cache reconcile pass stops with the activity's
   * visible life.
   */
  private CacheSyncTask mCacheSyncTask;
  /**
   * Content view of the track info dialog, inflated in onCreateDialog and filled in
   * onPrepareDialog; its scroll view supplies trackInfoScrollY when state is saved.
   */
  private View trackInfoView;
  /**
   * Texts shown in the track info dialog and its scroll offset. They are written by
   * applyTrackInfo, saved and restored across recreation, and an empty value hides that section of
   * the dialog.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched. It is set before the progress dialog is shown, cleared by
   * showTrackInfo or a cancel, and saved so a recreated activity knows a fetch was under way.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * The running metadata task, kept so cancelling the progress dialog or destroying the activity
   * can cancel it.
   */
  TrackInfoTask infoTask;
  /**
   * Holds the URI of the last live stream whose metadata request failed with bad HTML or a wrong
   * content type; hasChangedHtml compares against it so that stream is not fetched again.
   */
  volatile String lastMetadataHtml;  // volatile: used in different threads
  /**
   * True when the resource arrays describe a playlist that the playlist manager must expand; it
   * gates saving in onStop and reloading in onRestart, and is saved across recreation.
   */
  private boolean mPlaylistExpandable;
  /**
   * One-shot request to start track 0 once both the playlist and the service are ready; set only
   * on a fresh launch that did not come from the notification.
   */
  private boolean mAutoPlayPending;
  /**
   * Set by onRetainCustomNonConfigurationInstance and reset in onPause.
   */
  private boolean configChanging;
  protected RecyclerView mRecyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh action item; null until the options menu is created, or when the menu drops the
   * refresh action, which is why the refresh animation can be deferred.
   */
  private MenuItem mRefreshMenuItem;
  /**
   * Whether the refresh animation should start once mRefreshMenuItem exists; saved so a recreated
   * activity starts it again.
   */
  private boolean mRefreshAnimating;
  /**
   * Whether the options menu keeps the refresh action; true for expandable playlists.
   */
  private boolean mNeedRefreshAction;
  /**
   * True while the track info dialog is open; saved so the dialog content survives recreation, and
   * it makes onCreate load the playlist with a zero max age.
   */
  boolean showingTrackInfo;
  /**
   * Playlist shown in the list. It may be replaced by the service's own instance on connect, or by
   * the manager's playlist on load or expand, so do not hold it in a local across those events.
   */
  private Playlist mPlaylist;
  private CacheSession.Listener mCacheStateHolder;
  /**
   * Views cached on first lookup with findViewById; onStop clears the seek bar and title so they
   * are looked up again on the next start.
   */
  private SeekBar mSeekBar;
  private TextView mCurrentTimeView;
  private TextView mTotalTimeView;
  private TextView mTrackTitleView;
  private ImageButton mPlayButton;
  private ImageButton mPauseButton;
  /**
   * -1 until onCreate resolves the app name resource, which fallback share texts use.
   */
  int appTitleRes = -1;
  /**
   * Ringtone request kept across the permission dialogs: the internal type (1 ringtone, 2
   * notification, 3 alarm) and the track index. -1 in both means nothing is pending.
   */
  private int pendingRingtoneType = -1;
  private int pendingTrackIndex = -1;
  /**
   * Read from PodcastPreferences at each onStart.
   */
  private PlayerType mPlayerType = PlayerType.STREAM;
  /**
   * One Toast reused by showToast, so a new message replaces the shown one instead of queueing
   * behind it.
   */
  private Toast toast = null;
  /**
   * Control bar foreground colours, overwritten by applyToolbarColors: primary for buttons and
   * text, secondary for the inactive state of the mode indicators.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * True between onServiceConnected and onStop or a disconnect.
   */
  private boolean mServiceBound = false;
  /**
   * Set when bindService is called and cleared in onStop, so onStart and playTrack do not bind
   * twice while a connection is still pending.
   */
  private boolean mServiceBindRequested = false;
  /**
   * Switches for the per-track context menu entries and their handlers; the ringtone entry also
   * needs phone service.
   */
  private boolean mRingtoneMenuEnabled = true;
  private boolean mNotificationMenuEnabled = true;
  private boolean mAlarmMenuEnabled = true;
  private boolean mShareMenuEnabled = true;
  /**
   * Keeps the share action in the options menu; when false onCreateOptionsMenu removes it.
   */
  private boolean mShareActionEnabled = true;
  /**
   * Visibility the blink timer applies to the current-time view on its next tick.
   */
  private boolean mBlinkVisible = false;
  /**
   * Created with the activity on the main thread, so runnables posted to it may touch views and
   * dialogs.
   */
  private final Handler mainHandler = new Handler();
  /**
   * Display rotation recorded at creation.
   */
  private int mLastRotation = -1;
  /** Track index to start playing after binding to service is completed */
  private int mAutoPlayTrack = -1;

  /** The connection to the audio service will let us know what's playing */
  private ServiceConnection mAudioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // Takes the service instance from the binder's serviceRef so later calls such as getState
      // and seekTo go to it directly instead of through intents.
      mAudioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      mServiceBound = true;
      // Update the UI if necessary
      refreshPlayerControls();

      // A paused track of this playlist makes the current time blink, just as the Paused state
      // broadcast does.
      if (mAudioService != null && 
          isCurrentPlaylistPlaying() && 
          mAudioService.getState() == PlaybackState.Paused) {
        startBlinking();
      }

      // Reconciles playlists: a non-empty service playlist that matches this one is adopted, so
      // the list shows the service's current track and state; a missing or empty one is replaced
      // by this screen's; a different non-empty one is left as it is.
      if (mPlaylist != null && mAudioService != null) {
        Playlist playlist = mAudioService.getPlaylist();
        if (playlist != null && playlist.size() != 0) {
          if (mPlaylist.matches(playlist)) {
            mPlaylist = playlist;
            // Resets the service's startIndex to 0 and turns autoStart off, as the other
            // hand-overs in this class do before any play intent.
            mAudioService.startIndex = 0;
            mAudioService.setAutoStart(false);

            // The adapter must show the adopted instance, or its rows would not reflect the
            // service's current track.
            PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(playlist);
            }
          }
        }
        else {
          mAudioService.setPlaylist(mPlaylist);
          mAudioService.startIndex = 0;
          mAudioService.setAutoStart(false);
        }

        // An explicit track from the launching intent takes precedence over plain autoplay, which
        // starts track 0. Both are one-shot and cleared here. refreshPlaylistAdapter consumes the
        // same fields when the playlist arrives after the connection. As there, autoplay starts
        // only when the service is stopped, or paused on another playlist.
        boolean canAutoPlay = mAudioService.isStopped() ||
            (mAudioService.isPaused() && !mPlaylist.matches(mAudioService.getPlaylist()));
        if (mAutoPlayTrack >= 0) {
          if (canAutoPlay) {
            playTrack(mAutoPlayTrack);
          }
          mAutoPlayTrack = -1;
          mAutoPlayPending = false;
        }
        else if (mAutoPlayPending) {
          if (canAutoPlay) {
            playTrack(0);
          }
          mAutoPlayPending = false;
        }
      }

      // Indicators are drawn after the service is known, because getShuffleMode and getRepeatMode
      // can fall back to the service's modes.
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the bound flag drops here; mAudioService keeps its reference until onDestroy clears
      // it.
      mServiceBound = false;
    }
  };

  private ServiceConnection mCacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The cache service instance comes from the binder the same way as the audio service.
      mCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      mCacheBound = true;

      // Loads the shared cache index file first, then calls mergeAndDelete with this screen's own
      // cache file name; the order is kept as the load comes before the merge.
      mCacheService.load("audio_cache.dat");
      mCacheService.mergeAndDelete("Audio71201_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // mCacheService is not cleared here, only the bound flag and the state holder.
      mCacheBound = false;
      mCacheStateHolder = null;
    }
  };

  /**
   * Each tick flips the current-time view between visible and invisible; stopBlinking stops the
   * timer and forces the view visible.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (mCurrentTimeView != null) {
        mCurrentTimeView.setVisibility(mBlinkVisible ? View.VISIBLE : View.INVISIBLE);
        mBlinkVisible = !mBlinkVisible;
      }
    }
  });

  /**
   * Polls the service once a second and reposts itself only while it is playing, so the loop ends
   * when playback stops; refreshPlayerControls posts it again when a track plays.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (mAudioService != null) {
        if (mSeekBar != null) {
          int progress = mAudioService.getCurrentPosition();
          // A position of -1 means the service has none: the bar gets -1 as is and the label shows
          // 0:00.
          if (progress != -1) {
            mSeekBar.setProgress(progress);
            setCurrentTimeText(TimeFormatter.format(progress));
          }
          else {
            mSeekBar.setProgress(progress);
            setCurrentTimeText("0:00");
          }

          if (mAudioService.isPlaying()) {
            mSeekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds the share text for one track: the title, then whichever of artist, album and year
   * exist, comma-separated in brackets, plus the URI for remote items. For title "T", artist "A"
   * and album "B" it yields "T (A, B)". A title-less item uses its URI, and the result always goes
   * through the listening_to format string.
   */
  private String buildNowPlayingText(AudioItem audioItem) {
    String shareTrackName = "";

    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        boolean hasArtist = audioItem.artist != null && 
            audioItem.artist.length() > 0;
        boolean hasAlbum = audioItem.album != null && 
            audioItem.album.length() > 0;
        boolean hasYear = audioItem.year != null && 
            audioItem.year.length() > 0;

        if (hasArtist || hasAlbum || hasYear) {
          title += " (";

          if (hasArtist) {
            title += audioItem.artist;
            if (hasAlbum) {
              title += ", " + audioItem.album;
            }
            if (hasYear) {
              title += ", " + audioItem.year;
            }
          }
          else if (hasAlbum) {
            title += audioItem.album;
            if (hasYear) {
              title += ", " + audioItem.year;
            }
          }
          else if (hasYear) {
            title += audioItem.year;
          }
          title += ")";
        }

        // Append the track URL if it can be shared
        if (audioItem.isRemote()) {
          // The title is non-empty at this point, so the spaced form is used: "T (A, B) " followed
          // by the URI.
          shareTrackName = (title.length() > 0 ? title + " " : title) + audioItem.uri;
        }
        else {
          shareTrackName = title;
        }
      }
      else if (audioItem.uri != null && audioItem.uri.length() > 0) {
        shareTrackName = audioItem.uri;
      }
    }

    return getString(R.string.listening_to, shareTrackName);
  }

  /**
   * Second stage of setting a sound, reached once write-settings access is granted: it makes sure
   * the storage write permission is held. The type and track are recorded first because the
   * request may finish later in onRequestPermissionsResult, which reads pendingTrackIndex. The
   * internal types 1, 2 and 3 double as permission request codes.
   */
  private void requestRingtonePermission(int ringtoneType, int trackIndex) {
    pendingRingtoneType = ringtoneType;
    pendingTrackIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(this,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE) 
            != PackageManager.PERMISSION_GRANTED) {
      // After an earlier denial a confirm dialog explains the request: OK asks again using
      // pendingRingtoneType as the request code, while Cancel or back clears the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);

        final DialogInterface.OnClickListener buttonListener = 
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Audio71201.this, 
                      new String[] {
                          android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                          pendingRingtoneType);
                  break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  pendingRingtoneType = -1;
                  pendingTrackIndex = -1;
                  break;
                }
              }
            };

        final DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
              }
            };        

        showConfirmDialog(message, buttonListener, cancelListener);        
        return;
      }

      // The request code is the internal ringtone type, so onRequestPermissionsResult can tell
      // which sound to set.
      ActivityCompat.requestPermissions(this, 
          new String[] { 
              android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
           },
           ringtoneType);

      // The permission callback sets the ringtone and clears the pending data
      return;
    }

    // Permission already held: the internal type is mapped to its RingtoneManager constant and the
    // sound set now. Any other value sets nothing and only clears the pending state.
    switch (ringtoneType) {
    case 1:
      setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
      break;

    case 2:
      setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;

    case 3:
      setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
      break;      
    }

    // Operation done, clear the pended data
    pendingRingtoneType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis on as
   * the max-age extra. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter
   * starting a fresh expand.
   */
  private void startPlaylistLoad(long maxAgeMillis) {
    Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71201.PlaylistManager.action.LOAD", null,
        this, Audio71201_PlaylistManager.class);
    intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
        "Audio71201_playlist.json");
    intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Fills the track info fields that onPrepareDialog shows. With stream metadata the title gains
   * the stream title two line breaks below it, and the stats text lists status, current and unique
   * listeners, peak, maximum and bitrate on separate lines. Artist, album and year are always
   * cleared, so those dialog sections stay hidden.
   */
  private void applyTrackInfo(AudioItem audioItem, TrackMetadata result) {
    String lineSeparator;
    // Identity test against TrackMetadata.empty(), which every non-stream path and the known-bad
    // stream path pass in to mean no metadata.
    if (result != null && result != TrackMetadata.empty()) {
      lineSeparator = System.getProperty("line.separator");
      trackInfoTitle = result.getStreamTitle().length() > 0
          ? audioItem.title + lineSeparator + lineSeparator + result.getStreamTitle()
          : audioItem.title;
      trackInfoShoutcast = getString(result.online != 0 
          ? R.string.metadata_status_online : R.string.metadata_status_offline)
          + lineSeparator
          + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
          + lineSeparator
          + getString(R.string.metadata_peak_listeners, result.peakListeners)
          + lineSeparator
          + getString(R.string.metadata_max_listeners, result.maxListeners)
          + lineSeparator
          + getString(R.string.metadata_bitrate, result.bitrate);
    }
    else {
      trackInfoTitle = audioItem.title;
      trackInfoShoutcast = "";
    }

    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = audioItem.description;
  }

  /**
   * Completion point of every info fetch. The task and pending item are dropped at once so a later
   * save does not restore a finished fetch; the dialog work is posted to mainHandler so it runs on
   * the main thread.
   */
  private void showTrackInfo(final AudioItem audioItem, final TrackMetadata result) {
    infoTask = null;
    pendingTrackInfoItem = null;

    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          // removeDialog discards the managed progress dialog, so the next request builds a new
          // one through onCreateDialog.
          removeDialog(DIALOG_TRACK_INFO_PROGRESS);
          applyTrackInfo(audioItem, result);

          // A fresh result opens at the top; the saved offset only matters after recreation.
          trackInfoScrollY = 0;
          showingTrackInfo = true;

          showDialog(DIALOG_TRACK_INFO);

          hasChangedHtml(audioItem.uri);
        }
      });
    }
  }

  /**
   * SHUFFLE tints the shuffle button in the primary colour and SEQUENTIAL draws the plain icon in
   * the secondary colour; any other mode draws the plain icon in the secondary colour and returns
   * early.
   */
  private void updateShuffleIndicator(ShuffleMode shuffleMode) {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      int color;
      switch (shuffleMode) {
      case SEQUENTIAL:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = secondaryColor;
        break;
      case SHUFFLE:
        color = primaryColor;
        break;
      default:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies a shuffle mode to the screen's playlist and to the service's, reshuffling each for
   * SHUFFLE, stores it as PLAYLIST_MODE, which getShuffleMode later prefers over both playlists,
   * and shows an optional toast.
   */
  private void applyShuffleMode(ShuffleMode mode, String toastMessage) {
    if (mPlaylist != null) {
      mPlaylist.shuffleMode = mode;
      if (mode == ShuffleMode.SHUFFLE) {
        mPlaylist.shuffle();
      }
    }

    Playlist servicePlaylist = mAudioService != null ? mAudioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      // When isEqualTo reports the service playlist equal to mPlaylist it was just shuffled above
      // and is skipped; with no mPlaylist the service playlist is always shuffled.
      if (mode == ShuffleMode.SHUFFLE && (mPlaylist != null ? !servicePlaylist.isEqualTo(mPlaylist) : true)) {
        servicePlaylist.shuffle();
      }
    }

    updateShuffleIndicator(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes the preference before returning.
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * OFF shows the plain repeat icon in the secondary colour, ONE_TRACK the repeat-one icon and
   * ALL_TRACKS the plain icon, both in the primary colour. The colorPrimary filter set for
   * ALL_TRACKS is replaced by the filter applied after the switch.
   */
  private void updateRepeatIndicator(RepeatMode repeatMode) {
    ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      int color;
      switch (repeatMode) {
      case OFF:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = secondaryColor;
        break;
      case ONE_TRACK:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = primaryColor;
        break;
      case ALL_TRACKS:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        color = primaryColor;
        break;
      default:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Unlike shuffle, the service receives the repeat mode through setRepeatMode rather than through
   * its playlist. The mode is stored as REPEAT_MODE, which getRepeatMode reads first.
   */
  private void applyRepeatMode(RepeatMode mode, String toastMessage) {
    if (mAudioService != null) {
      mAudioService.setRepeatMode(mode);
    }

    if (mPlaylist != null) {
      mPlaylist.repeatMode = mode;
    }

    updateRepeatIndicator(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Both buttons share one listener that switches on the button id; back or an outside touch goes
   * to the cancel listener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
      DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Shows exactly one of play and pause. Pause appears only when playing is true and the service
   * holds this screen's playlist, so playback from another screen leaves play visible.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showPause = playing && isCurrentPlaylistPlaying();

    if (mPlayButton == null) {
      mPlayButton = (ImageButton) findViewById(R.id.play);
    }
    if (mPlayButton != null) {
      mPlayButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
    }
    if (mPauseButton == null) {
      mPauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (mPauseButton != null) {
      mPauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * True when the cache service is bound and the file named by a cache entry exists at its cache
   * path; a null or empty name counts as missing.
   */
  private boolean isCachedFileAvailable(String fileName) {
    return mCacheService != null && fileName != null && fileName.length() > 0
        && new File(mCacheService.getFilePath(fileName)).exists();
  }

  /**
   * True when the URI is not the stream remembered as failing, so its metadata may be fetched.
   * After a bad-HTML error on a URI, asking again for that URI returns false and the dialog opens
   * without stream metadata.
   */
  private boolean hasChangedHtml(String metadataUrl) {
    return metadataUrl != null && !metadataUrl.equals(lastMetadataHtml);
  }

  /**
   * First stage of setting a sound when Settings.System.canWrite is false: it records the pending
   * request and offers to open the system write-settings screen. The answer arrives in
   * onActivityResult with REQUEST_WRITE_SETTINGS, which moves on to requestRingtonePermission.
   */
  private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
    pendingRingtoneType = ringtoneType;
    pendingTrackIndex = trackIndex;

    String message = getString(R.string.write_settings_permission_request);

    final DialogInterface.OnClickListener buttonListener = 
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              // The package: URI opens the settings page for this app's own package.
              intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
              startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
              break;

            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRingtoneType = -1;
              pendingTrackIndex = -1;
              break;
            }
          }
        };

    final DialogInterface.OnCancelListener cancelListener =
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
          }
        };        

    showConfirmDialog(message, buttonListener, cancelListener);    
  }

  /**
   * Hands a newly loaded playlist to the audio service, keeping the track that is
   * currently playing selected in it.
   */
  private void transferPlaylistToService(Playlist playlist) {
    // Without a service or a new playlist nothing is handed over. When the service holds no
    // playlist the new one is given unchanged.
    if (mAudioService != null && playlist != null) {
      Playlist oldPlaylist = mAudioService.getPlaylist();

      if (oldPlaylist != null) {
        Playlist.prepare();
        // The current track is carried over only when the service holds some other playlist. If
        // that playlist does not match the new one, the service keeps it and nothing is
        // transferred.
        if (!oldPlaylist.isEqualTo(mPlaylist)) {
          if (!oldPlaylist.matches(playlist)) {
            return;
          }

          int currentTrackNum = oldPlaylist.getCurrentIndex();
          // The old current index is kept only if its item is the one the service is playing;
          // otherwise the playing item is looked up in the new playlist by item, then by URI. If
          // the playing item sits at index 5 of the new list while old index 3 holds something
          // else, index 5 is selected.
          if (currentTrackNum == -1 || 
              !AudioItem.areSame(oldPlaylist.getItem(currentTrackNum), mAudioService.getCurrentItem())) {
            AudioItem currentItem = mAudioService.getCurrentItem();
            if (currentItem != null) {
              currentTrackNum = playlist.indexOf(currentItem);
              if (currentTrackNum == -1) {
                currentTrackNum = playlist.indexOfUri(currentItem.uri);
              }
            }
            else {
              currentTrackNum = -1;
            }
          }

          // An index of -1 or beyond the new list leaves the new playlist's own selection.
          if (playlist.isValidIndex(currentTrackNum)) {
            playlist.setCurrentIndex(currentTrackNum);
          }
        }

        // The new playlist takes the service's playback state, which saveListState later stores.
        playlist.playbackState = mAudioService.getState();
      }

      mAudioService.setPlaylist(playlist);
      mAudioService.startIndex = 0;
    }
  }

  /**
   * Empty or null messages are ignored.
   */
  protected void showToast(String message) {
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
   * -1 means no colour was supplied: the primary colour then comes from the toolbar theme, and
   * stays unchanged if that theme attribute is missing. The secondary colour is the theme's
   * inactive variant of the primary, or the primary itself without a theme. Play, pause, previous,
   * next and the title and time texts get the primary colour; the two mode indicators get the
   * secondary.
   */
  private void applyToolbarColors(int foregroundColor) {
    if (foregroundColor == -1) {
      int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
        foregroundColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
        primaryColor = foregroundColor;
      }
    }
    else {
      primaryColor = foregroundColor;
    }

    // Handle secondary color 
    secondaryColor = primaryColor;
    int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0) {
      secondaryColor = ThemeUtils.getInactiveColor(
          ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
    }

    //
    // Update toolbar button/text foreground colors
    //    

    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }

    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
  }

  /**
   * Final stage of setting a sound; permissions are assumed granted. It checks, in order, mounted
   * external storage, a playlist, a valid index, not a live stream, and phone service for the
   * ringtone type; each failure shows a long toast and returns. Otherwise SetRingtoneService gets
   * the item, the playlist folder and the RingtoneManager type.
   */
  private void setAsRingtone(int trackIndex, int ringtoneType) {    
    if (isExternalStorageMounted()) {
      if (mPlaylist != null) {
        AudioItem ringtoneItem = mPlaylist.isValidIndex(trackIndex) ?
            mPlaylist.getItem(trackIndex) :
            null;
        if (ringtoneItem != null) {
          if (ringtoneItem.type.isLiveStream()) {
            Toast.makeText(this, 
                getString(R.string.unable_to_set_live_stream, 
                    getRingtoneTypeName(ringtoneType)), 
                Toast.LENGTH_LONG).show();
            return;
          }

          // Devices without telephony can still set notification and alarm sounds; only the
          // ringtone is refused.
          if (!hasPhoneService() && 
              ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, 
                R.string.unable_to_set_ringtone_on_wifi, 
                Toast.LENGTH_LONG).show();
            return;
          }            

          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
          intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
          intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);          

          startService(intent);
          return;
        }

        Toast.makeText(this, 
            R.string.error_could_not_get_selected_item, 
            Toast.LENGTH_LONG).show();
        return;
      }

      Toast.makeText(this, 
          R.string.error_no_playlist, 
          Toast.LENGTH_LONG).show();          
      return;
    }

    // External Storage not mounted....
    Toast.makeText(this, 
        getString(R.string.unable_to_set_no_external_storage, 
            getRingtoneTypeName(ringtoneType)), 
        Toast.LENGTH_LONG).show();
  }

  private void setTotalTimeText(String text) {
    if (mTotalTimeView == null) {
      mTotalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (mTotalTimeView != null) {
      mTotalTimeView.setText(text);
    }
  }

  /**
   * Selects trackNum, hands the playlist to the service and sends a play intent carrying the
   * index. If the service is not bound yet it is bound with that same intent, and the controls
   * refresh later in onServiceConnected.
   */
  private void playTrack(int trackNum) {
    if (mPlaylist != null) {
      mPlaylist.setCurrentIndex(trackNum);
    }
    PlaylistAdapter adapter =
            (PlaylistAdapter) mRecyclerView.getAdapter();
    // The item comes from the adapter only to prove the index exists; without it, or without the
    // service, nothing is sent.
    AudioItem audioItem = adapter != null 
        ? (AudioItem) adapter.getItem(trackNum) 
            : null;

    if (audioItem != null && mAudioService != null) {
      mAudioService.setPlaylist(mPlaylist);
      mAudioService.startIndex = 0;
      mAudioService.setAutoStart(false);

      Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
      intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", trackNum);
      startService(intent);

      // Clearing the cached title view makes refreshPlayerControls treat the title as unset and
      // show the service's now-playing text.
      mTrackTitleView = null;

      if (!mServiceBound) {
        mServiceBindRequested = true;
        bindService(intent, mAudioConnection, Context.BIND_AUTO_CREATE);
        return;
      }

      refreshPlayerControls();
    }
  }

  private void setCurrentTimeText(String text) {
    if (mCurrentTimeView == null) {
      mCurrentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (mCurrentTimeView != null) {
      mCurrentTimeView.setText(text);
    }
  }

  private static String getEventAction() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Name of a RingtoneManager type for toasts. Any other value throws IllegalArgumentException, so
   * callers must pass the converted constant: internal code 3 is not TYPE_ALARM.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int stringRes;

    switch (ringtoneType) {
    case RingtoneManager.TYPE_RINGTONE:
      stringRes = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      stringRes = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM:
      stringRes = R.string.alarm_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }   

    return getString(stringRes);
  }    

  /**
   * The text is kept in mStatusText even when the view cannot be found.
   */
  private void setTrackTitle(String title) {
    mStatusText = title;

    if (mTrackTitleView == null) {
      mTrackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (mTrackTitleView != null) {
      mTrackTitleView.setText(title);
    }
  }

  /**
   * Starts a full expand of the playlist from the track resource arrays. A playlist built with
   * only this screen's id, modes and owner class is registered as the manager's current playlist
   * before the service starts. The manager is told to save after expanding, and PLAYLIST_EXPANDED
   * stops the refresh animation started here.
   */
  private void startPlaylistExpand() {
    Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71201.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio71201_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Audio71201/playlist_496147_504518_71201";

    expander.source = PlaylistSource.AUTOMATIC;        
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();

    Audio71201_PlaylistManager.setCurrentPlaylist(expander.build());        

    intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio71201_track_files);
    intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio71201_track_titles);
    intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio71201_track_descriptions);
    intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio71201_track_types);

    intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
        "Audio71201_playlist.json");

    intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);      
    startRefreshAnimation();
  }  

  /**
   * Shows mPlaylist in the list, creating the adapter on first use and swapping its playlist
   * afterwards, restores the saved scroll position, then runs any pending autoplay.
   */
  private void refreshPlaylistAdapter() {
    if (mRecyclerView == null) {
      return;
    }

    if (mRecyclerView.getAdapter() == null) {      
      mRecyclerView.setAdapter(new PlaylistAdapter(this,
          this, this, mPlaylist,
          R.layout.audio_list_row_audio71201));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(mPlaylist);
      }
    }

    // Restore scroll
    restoreListScroll();

    // As in the connection callback, autoplay here starts only when the service is stopped, or
    // paused on another playlist. A track of this playlist that is playing or paused is not
    // restarted.
    if (mPlaylist != null && mAudioService != null) {
      if (mAutoPlayTrack >= 0) {
        boolean currentlyPlayingAudio = mPlaylist.matches(mAudioService.getPlaylist());

        if (mAudioService.isStopped() ||
            (mAudioService.isPaused() && !currentlyPlayingAudio)) {
          playTrack(mAutoPlayTrack);
        }

        // The explicit track is consumed whether or not it could start, and mAutoPlayPending is
        // cleared with it below.
        mAutoPlayTrack = -1;
      }
      else {
        // With nothing pending it returns before clearing anything.
        if (!mAutoPlayPending) {
          return;
        }

        boolean currentlyPlayingAudio = mPlaylist.matches(mAudioService.getPlaylist());

        if (mAudioService.isStopped() ||
            (mAudioService.isPaused() && !currentlyPlayingAudio)) {
          playTrack(0);
        }
      }

      mAutoPlayPending = false;
    }
  }

  /**
   * Fixed-name preference file holding REPEAT_MODE and PLAYLIST_MODE; unlike getPreferences, which
   * holds the list position, its name is not tied to this activity class.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Saved preference first, then the playlist's mode, then the service's, then OFF.
   * getSavedRepeatMode returns OFF when nothing is stored, so the later fallbacks apply only if
   * getPrefs returns null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    RepeatMode mode = getSavedRepeatMode();
    if (mode == null) {
      mode = mPlaylist != null 
        ? mPlaylist.repeatMode 
        : (mAudioService != null ? mAudioService.getRepeatMode() : RepeatMode.OFF);
    }
    return mode;
  }

  /**
   * Same order as getRepeatMode, ending in SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    ShuffleMode mode = getSavedShuffleMode();
    if (mode == null) {
      mode = mPlaylist != null
        ? mPlaylist.shuffleMode 
        : (mAudioService != null ? mAudioService.getShuffleMode() : ShuffleMode.SEQUENTIAL);
    }
    return mode;
  }

  /**
   * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name; the
   * same holds for the shuffle mode below.
   */
  private Playlist.RepeatMode getSavedRepeatMode() {
    SharedPreferences prefs = getPrefs();
    RepeatMode repeatMode = null;
    if (prefs != null) {
      repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", 
              RepeatMode.OFF.name()));      
    }

    return repeatMode;
  }

  private Playlist.ShuffleMode getSavedShuffleMode() {
    SharedPreferences prefs = getPrefs();
    ShuffleMode shuffleMode = null;
    if (prefs != null) {
      shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
              ShuffleMode.SEQUENTIAL.name()));      
    }
    return shuffleMode;
  }

  /** Restore the list index. */
  private void restoreListScroll() {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      // Reads the index saveListState wrote, or 0 when none was saved.
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /** Save the list position and the playlist state. */
  private void saveListState() {
    if (layoutManager != null) {
      // The first fully visible row is stored; NO_POSITION, for an empty list or no row fully
      // shown, is stored as 0.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putInt("listIndex", listIndex);

            if (mPlaylist != null) {
              // Playback state and current index are written next to the list position.
              editor.putString("playerState", mPlaylist.playbackState.name());
              editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
            }

            editor.commit();
        }
      }
    }
  }

  /**
   * True when the service holds a playlist matching this screen's, whether it is playing, paused
   * or stopped; many UI updates and broadcasts are gated on it.
   */
  boolean isCurrentPlaylistPlaying() {
    return mAudioService != null && mPlaylist != null &&
        mPlaylist.matches(mAudioService.getPlaylist());
  }

  /**
   * Settings.System.canWrite exists only from API 23, hence the version check.
   */
  private boolean canWriteSettings() {
    boolean granted;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      granted = Settings.System.canWrite(this);
    }
    else {
      // Permission auto-granted within app
      granted = true;
    }

    return granted;
  }

  /**
   * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports none.
   */
  boolean hasPhoneService() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return telephonyManager == null || 
        (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());    
  }

  /**
   * Expands the refresh item's action view as the busy indicator. mRefreshAnimating ends up true
   * only when the item does not exist yet, so onCreateOptionsMenu can call back here.
   */
  private void startRefreshAnimation() {
    boolean pending;
    if (mRefreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(mRefreshMenuItem);
      pending = false;
    }
    else {
      // No menu item yet; start the animation once onCreateOptionsMenu() runs
      pending = true;
    }
    mRefreshAnimating = pending;
  }

  private void stopRefreshAnimation() {
    if (mRefreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(mRefreshMenuItem);
    }

    mRefreshAnimating = false;
  }

  /**
   * Redraws the control bar from the service. With this screen's playlist in the service the seek
   * bar is enabled, sized to the track duration, set to the position and, while playing, polled by
   * progressUpdater, and user drags seek the service. Otherwise the bar is disabled and zeroed,
   * the title becomes no_track, blinking stops and the list is redrawn.
   */
  private void refreshPlayerControls() {
    // Looked up on every call because onStop clears mSeekBar.
    mSeekBar = (SeekBar) findViewById(R.id.seekbar);

    if (mSeekBar != null) {
      if (mAudioService != null && isCurrentPlaylistPlaying()) {
        mSeekBar.setEnabled(true);

        if (mAudioService.hasTrack()) {
          mSeekBar.setMax(mAudioService.getDuration());
          // The now-playing text replaces the title only when none has been shown, so a newer text
          // from a broadcast is not overwritten.
          if (mTrackTitleView == null || mStatusText == null || 
              mStatusText.equals(getString(R.string.no_track))) {
            setTrackTitle(mAudioService.getNowPlayingText());
          }

          int progress = mAudioService.getCurrentPosition();
          String currentTime;
          if (progress != -1) {
            mSeekBar.setProgress(progress);
            currentTime = TimeFormatter.format(progress);
          }
          else {
            mSeekBar.setProgress(0);
            currentTime = "0:00";
          }
          setCurrentTimeText(currentTime);

          int totalDuration = mAudioService.getDuration();
          // A duration of -1 shows 0:00 in the total label.
          setTotalTimeText(totalDuration != -1
              ? TimeFormatter.format(totalDuration) 
              : "0:00");

          if (mAudioService.isPlaying()) {
            mSeekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else {
          mSeekBar.setProgress(0);
        }   

        // A listener is installed on each refresh. Only user-driven changes seek, and only while
        // the service holds this screen's playlist, though the time label follows the thumb either
        // way.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
                if (fromUser && mAudioService != null) {
                  if (isCurrentPlaylistPlaying()) {
                    mAudioService.seekTo(progress);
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

        updatePlayPauseButtons(mAudioService.isPlaying());
        return;
      }

      mSeekBar.setEnabled(false);
      mSeekBar.setProgress(0);

      updatePlayPauseButtons(false);            
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));

      stopBlinking();

      RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Publishes mPlaylist as the manager's current playlist, then asks the manager to write it to
   * the JSON file; completion arrives as PLAYLIST_SAVED.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71201.PlaylistManager.action.SAVE", null, 
        this, Audio71201_PlaylistManager.class);
    intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", 
        "Audio71201_playlist.json");

    Audio71201_PlaylistManager.setCurrentPlaylist(mPlaylist);
    startService(intent);        
  }

  /**
   * Draws both indicators from the effective modes, saved preferences first.
   */
  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Only when the time view is known; it is then forced visible so stopping mid-blink never leaves
   * it hidden.
   */
  private void stopBlinking() {
    if (blinker != null && mCurrentTimeView != null) {
      blinker.stop();
      mCurrentTimeView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public final void onItemClick(int trackNum) {
    // Negative indices are ignored.
    if (trackNum < 0) {
      return;
    }

    playTrack(trackNum);
    getEventAction();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {        
    // Without a valid index the menu gets no items. Each item's id is the track index and its
    // group the action, which onContextItemSelected decodes.
    if (mPlaylist != null && mPlaylist.isValidIndex(trackIndex)) {
      AudioItem audioItem = mPlaylist.getItem(trackIndex);

      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(CONTEXT_MENU_GROUPID_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry is offered only on devices with phone service.
      if (mRingtoneMenuEnabled && hasPhoneService()) {
        menu.add(CONTEXT_MENU_GROUPID_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
      }

      if (mNotificationMenuEnabled) {
        menu.add(CONTEXT_MENU_GROUPID_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
      }

      if (mAlarmMenuEnabled) {
        menu.add(CONTEXT_MENU_GROUPID_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (mShareMenuEnabled) {
        menu.add(CONTEXT_MENU_GROUPID_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
      }
    }    
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio71201_activity_title);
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

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return navigationHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Return from the write-settings screen: if access is now granted the pending request moves on
    // to the storage-permission stage, otherwise it is dropped.
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        // Continue the pending ringtone request now that the setting is enabled
        if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
          requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
        }
      }
      else {
        // Operation not granted, clear the pended data
        pendingRingtoneType = -1;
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
  public void onClick(View view) {
    if (view == null) {
      return;
    }

    int id = view.getId();
    // Play hands the playlist to the service and sends a play intent for the playlist's current
    // index, or 0 without a playlist, with player type 0.
    if (id == R.id.play) {
      if (mAudioService != null) {
        mAudioService.setPlaylist(mPlaylist);
        mAudioService.startIndex = 0;
        Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX",
            mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventAction();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause) {
      if (mAudioService != null) {
        startService(new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass()));
      }
    }
    else if (id == R.id.stop) {
      if (mAudioService != null) {
        startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
      }
    }
    else if (id == R.id.prev) {
      // When the service holds this playlist the service steps back; otherwise only the local
      // selection moves and the list redraws, with nothing played. Next below works the same way.
      if (isCurrentPlaylistPlaying()) {
        startService(new Intent(mAudioService.getPreviousAction(), null, this, mAudioService.getClass()));
      }
      else if (mPlaylist != null) {
        mPlaylist.previous();
        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next) {
      if (isCurrentPlaylistPlaying()) {
        startService(new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass()));
      }
      else if (mPlaylist != null) {
        mPlaylist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle) {
      // The toggle reads the effective mode, saved preference first, so it flips what the
      // indicator shows.
      if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
        applyShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else {
        applyShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat) {
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
      switch (getRepeatMode()) {
      case OFF:
        applyRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        applyRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        applyRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      default:
        break;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the track index set in onCreateItemContextMenu; -1, like any unknown group,
    // goes to the superclass. Every handled group returns true, even when its action found nothing
    // to do.
    int trackIndex = item.getItemId();
    if (trackIndex == -1) {
      return super.onContextItemSelected(item);
    }

    switch (item.getGroupId()) {
    // Only records the item and shows the progress dialog; the fetch itself starts in
    // onPrepareDialog for that dialog.
    case CONTEXT_MENU_GROUPID_TRACK_INFO: {
      if (mPlaylist != null) {
        AudioItem audioItem = mPlaylist.getItem(trackIndex);
        if (audioItem != null) {
          pendingTrackInfoItem = audioItem;
          showDialog(DIALOG_TRACK_INFO_PROGRESS);
        }
      }
      break;
    }

    // Each sound type runs the same two-stage flow with its internal code 1, 2 or 3: the
    // write-settings screen if that access is missing, then the storage permission, then
    // setAsRingtone.
    case CONTEXT_MENU_GROUPID_RINGTONE:
      if (mRingtoneMenuEnabled) {
        if (canWriteSettings()) {
          requestRingtonePermission(1, trackIndex);
        } 
        else {
          requestWriteSettingsPermission(1, trackIndex);
        }
      }
      break;

    case CONTEXT_MENU_GROUPID_NOTIFICATION:
      if (mNotificationMenuEnabled) {
        if (canWriteSettings()) {
          requestRingtonePermission(2, trackIndex);
        } 
        else {
          requestWriteSettingsPermission(2, trackIndex);
        }
      }
      break;

    case CONTEXT_MENU_GROUPID_ALARM:
      if (mAlarmMenuEnabled) {
        if (canWriteSettings()) {
          requestRingtonePermission(3, trackIndex);
        } 
        else {
          requestWriteSettingsPermission(3, trackIndex);
        }
      }
      break;

    // Shares one track's text as plain ACTION_SEND text, falling back to the app name if the text
    // is empty.
    case CONTEXT_MENU_GROUPID_SHARE: {
      if (mShareMenuEnabled) {
        Intent intent = null;

        if (mPlaylist != null) {
          AudioItem audioItem = mPlaylist.getItem(trackIndex);
          if (audioItem != null) {
            String nowPlayingText = buildNowPlayingText(audioItem);
            if (nowPlayingText.length() == 0) {
              nowPlayingText = getString(R.string.listening_to, 
                  AppInfo.getAppName(this, appTitleRes));
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
          }
          else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, 
              Toast.LENGTH_LONG).show();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, 
            Toast.LENGTH_LONG).show();          
        }

        if (intent != null) {
          startActivity(intent);
        }
      }
      break;
    }

    // Builds a play intent the cache service can fire once the download finishes: track index,
    // player type 0, playlist id, manager prefix, the title if any, and a PendingIntent that
    // reloads the saved playlist file first.
    case CONTEXT_MENU_GROUPID_CACHE_DOWNLOAD_AUTOPLAY: {
      // Download the track and have the audio player play it once it is downloaded
      if (mPlaylist == null) {
        break;
      }

      AudioItem audioItem = mPlaylist.getItem(trackIndex);
      if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
        // Each PendingIntent gets its own IdGenerator.next() request code, because PendingIntents
        // whose intents differ only in extras would otherwise be treated as the same one.
        int requestCode = IdGenerator.next();
        Playlist currentPlaylist = mPlaylist;
        String title = audioItem.title;

        Intent playIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, 
            this, AudioService.class);
        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
        if (currentPlaylist != null) {
          playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", currentPlaylist.id);
        }
        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX", 
            Audio71201_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
          playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
        }

        Intent loadPlaylistIntent = Audio71201_PlaylistManager.createLoadIntent(this,
            "Audio71201_playlist.json");
        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT", 
            PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

        PendingIntent pendingIntent = PendingIntent.getService(this, 
            requestCode, playIntent, 0);
        if (pendingIntent != null) {
          // A bound cache service downloads directly; otherwise the same request goes out as a
          // DOWNLOAD intent with the autoplay extras.
          if (mCacheService != null) {
            mCacheService.download(audioItem.uri,
                false,
                true,
                pendingIntent);
          }
          else {
            Intent cacheIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, 
                getApplicationContext(), AudioCacheService.class);
            cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
            cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
            cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", pendingIntent);            
            startService(cacheIntent);
          }

          getEventAction();
          getActivityTitleForAnalytics();
        }
        else {
          Toast.makeText(this, R.string.error_unable_to_start_audio_service, 
              Toast.LENGTH_LONG).show();
        }
      }
      break;
    }

    // Like the case above without autoplay; live streams and items not marked downloadable are
    // skipped.
    case CONTEXT_MENU_GROUPID_CACHE_DOWNLOAD: {
      // "Download without playing" option
      if (mPlaylist != null) {
        AudioItem audioItem = mPlaylist.getItem(trackIndex);
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
          if (mCacheService != null) {
            // Download the track now
            mCacheService.downloadSimple(audioItem.uri);
          }
          else {
            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, 
                getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
            startService(intent);
          }
        }
      }
      break;
    }

    // Discarding needs a bound cache service; there is no intent fallback.
    case CONTEXT_MENU_GROUPID_CACHE_DISCARD: {
      if (mPlaylist != null && mCacheService != null) {
        AudioItem audioItem = mPlaylist.getItem(trackIndex);
        if (audioItem != null) {
          mCacheService.cancelDownload(audioItem.uri);
        }
      }
      break;
    }

    case CONTEXT_MENU_GROUPID_PLAY_CACHED:
    case CONTEXT_MENU_GROUPID_PLAY_STREAM:
      playTrack(trackIndex);
      getEventAction();
      getActivityTitleForAnalytics();
      break;

    // Pause and stop act only on the track that is current in the service's copy of this playlist;
    // other rows are ignored.
    case CONTEXT_MENU_GROUPID_CACHE_PAUSE:
      if (mAudioService != null && mPlaylist != null && mPlaylist.matches(mAudioService.getPlaylist()) &&
          mPlaylist.isCurrentIndex(trackIndex)) {
        mAudioService.startIndex = 0;
        mAudioService.setAutoStart(false);

        Intent intent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
        startService(intent);
      }
      break;

    case CONTEXT_MENU_GROUPID_CACHE_STOP:
      if (mAudioService != null && mPlaylist != null && mPlaylist.matches(mAudioService.getPlaylist()) &&
          mPlaylist.isCurrentIndex(trackIndex)) {
        mAudioService.startIndex = 0;
        mAudioService.setAutoStart(false);

        Intent intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
        startService(intent);
      }
      break;

    // For the service's current track it seeks to 0 and resets the cached progress; for any other
    // track only the cached progress is reset, which needs a bound cache service. The list redraws
    // only if something was reset.
    case CONTEXT_MENU_GROUPID_CACHE_RESTART: {
      if (mAudioService != null && mPlaylist != null) {
        boolean refreshed = false;

        if (mPlaylist.matches(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(trackIndex)) {
          mAudioService.startIndex = 0;
          mAudioService.setAutoStart(false);
          mAudioService.seekTo(0);

          if (mCacheService != null) {
            mCacheService.setProgress2(mPlaylist.getUri(trackIndex), 0);
          }
          refreshed = true;
        }
        else if (mCacheService != null) {
          mCacheService.setProgress2(mPlaylist.getUri(trackIndex), 0);
          refreshed = true;
        }

        if (refreshed) {
          RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;
    }

    // Deletes the cached copy directly when bound, otherwise through a DELETE intent.
    case CONTEXT_MENU_GROUPID_CACHE_DELETE: {
      if (mPlaylist != null) {
        AudioItem audioItem = mPlaylist.getItem(trackIndex);
        if (audioItem != null) {
          if (mCacheService != null) {
            mCacheService.delete(audioItem.uri);
          }
          else {
            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null, 
                getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
            startService(intent);
          }
        }
      }
      break;
    }

    default:
      return super.onContextItemSelected(item);
    }

    return true;
  }

  /**
   * Sets up the screen and picks where the playlist comes from. If the manager is idle, an
   * expandable playlist is loaded from its saved file and arrives later through
   * PlaylistManagerReceiver, while a fixed one is built at once from the resource arrays. If the
   * manager is busy, the screen waits for its broadcast and only restarts the refresh animation
   * for an expand.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio71201_activity_title);

    // The control bar is inflated from a ViewStub; setInflatedId(NO_ID) leaves the inflated root
    // with the id from its own layout.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);

      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    if (mPlayButton == null) {
      mPlayButton = (ImageButton) findViewById(R.id.play);
    }
    if (mPlayButton != null) {
      mPlayButton.setOnClickListener(this);
    }
    if (mPauseButton == null) {
      mPauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (mPauseButton != null) {
      mPauseButton.setOnClickListener(this);
    }

    ImageButton btn = (ImageButton) findViewById(R.id.prev);
    if (btn != null) {
      btn.setOnClickListener(this);
    }

    btn = (ImageButton) findViewById(R.id.next);
    if (btn != null) {
      btn.setOnClickListener(this);
    }    

    btn = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (btn != null) {
      btn.setOnClickListener(this);
    }

    btn = (ImageButton) findViewById(R.id.indicator_repeat);
    if (btn != null) {
      btn.setOnClickListener(this);
    }       

    mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
    mRecyclerView.setHasFixedSize(true);

    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    mRecyclerView.setLayoutManager(layoutManager);

    if (appTitleRes == -1) {
      appTitleRes = AppInfo.getAppNameResId(this);
    }

    boolean trackInfoPending;
    // A saved pending item means a fetch was under way, which also counts as track info pending
    // for the load below.
    if (savedInstanceState != null) {
      // Reload variable state for dialogs
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;
      lastMetadataHtml = savedInstanceState.getString("LastBad7Html");

      pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null) {
        trackInfoPending = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      //
      // Restore status text
      //
      mStatusText = savedInstanceState.getString("StatusText");
      if (mStatusText != null) {
        setTrackTitle(mStatusText);
      }

      //
      // Restore animate refresh button if it was going
      //
      mRefreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      mPlaylistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");      
    }
    else {
      trackInfoPending = false;
    }

    Intent intent = getIntent();

    boolean processingNotificationIntent;
    if (intent != null) {
      // An explicit autoplay track is taken from the launching intent only on a fresh start, never
      // after recreation.
      mAutoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      processingNotificationIntent = intent.getBooleanExtra("fromNotification", false);
    }
    else {
      processingNotificationIntent = false;
    }

    // Plain autoplay is also fresh-start only, and is suppressed when the screen was opened from
    // the notification.
    mAutoPlayPending = savedInstanceState == null && !processingNotificationIntent;

    if (!Audio71201_PlaylistManager.isLoadingOrExpanding(this)) {
      mPlaylistExpandable = Playlist.isExpandable(this, 
          R.array.Audio71201_track_types,
          R.array.Audio71201_track_files);

      if (mPlaylistExpandable) {
        mNeedRefreshAction = true;
        // While track info is showing or pending, the load passes a max age of 0 instead of one
        // day.
        startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? PLAYLIST_MAX_AGE_MILLISECS : 0L);        
      }
      else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio71201/playlist_496147_504518_71201";
        Playlist.PlaylistExpander loaded = expander.fromResources(this,
            R.array.Audio71201_track_files,
            R.array.Audio71201_track_titles,
            R.array.Audio71201_track_descriptions,
            R.array.Audio71201_track_types);

        loaded.source = PlaylistSource.AUTOMATIC;        
        loaded.shuffleMode = getShuffleMode();
        loaded.repeatMode = getRepeatMode();
        loaded.ownerClassName = getClass().getName();

        mPlaylist = loaded.build();
        refreshPlaylistAdapter();
      }      
    }
    else {
      if (savedInstanceState == null) {
        // After recreation the saved flags are kept; only a fresh start recomputes them.
        mNeedRefreshAction = mPlaylistExpandable = Playlist.isExpandable(this, 
                R.array.Audio71201_track_types,
                R.array.Audio71201_track_files);
      }

      // A running expand restarts the refresh animation, deferred until the menu exists.
      if (Audio71201_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(
            Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      mLastRotation = display.getRotation();
    }

    // -1 makes applyToolbarColors take colours from the toolbar theme; onToolbarSwatchReady
    // applies real ones when they arrive.
    applyToolbarColors(-1);
  }

  /**
   * Builds the two managed dialogs. The info dialog's fields are filled later in onPrepareDialog,
   * so the same dialog can be shown again with new data.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {
    case DIALOG_TRACK_INFO:
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

      final Audio71201 thisActivity = this;
      dialog = new android.support.v7.app.AlertDialog.Builder(this)
        .setTitle(R.string.audio_context_menu_track_info)
        .setView(trackInfoView)
        .setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // OK and cancel both clear showingTrackInfo, so the dialog state is not carried
                // into a recreation.
                thisActivity.showingTrackInfo = false;
              }
            } )
        .setOnCancelListener(
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                thisActivity.showingTrackInfo = false;
              }
            } )
        .create();
      break;

    case DIALOG_TRACK_INFO_PROGRESS: {
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;

      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      // Cancelling the progress dialog cancels the running task and forgets the pending item, so
      // it is not saved for recreation.
      progressDialog.setOnCancelListener(
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              if (infoTask != null) {
                infoTask.cancel(true);
                infoTask = null;
                pendingTrackInfoItem = null;
                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
              }
            }    	      
      });
      break;
    }

    default:
      dialog = super.onCreateDialog(id);
      break;      
    }

    return dialog;
  }

  /**
   * Keeps or removes the share and refresh actions; the refresh item is remembered so a deferred
   * refresh animation can start now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (mShareActionEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    // Without the refresh action mRefreshMenuItem stays null, and startRefreshAnimation only
    // records the request.
    if (mNeedRefreshAction) {
      mRefreshMenuItem = menu.findItem(R.id.refresh);

      // Start a refresh animation that was requested before the menu existed
      if (mRefreshAnimating) {
        startRefreshAnimation();
      }
    }
    else {
      mRefreshMenuItem = null;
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
   * Cancels any metadata fetch and drops the service reference; unbinding is done in onStop.
   */
  @Override
  public void onDestroy() {
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingTrackInfoItem = null;
    mAudioService = null;
    stopBlinking();
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;

    switch (item.getItemId()) {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;

    case R.id.refresh: {
      // Saves the list position first, then re-expands the playlist from its resources.
      saveListState();
      startPlaylistExpand();
      getEventAction();
      getActivityTitleForAnalytics();      

      handled = true;
      break;
    }

    // The repeat options are handled only with a playlist; otherwise the item goes to the
    // superclass.
    case R.id.repeat_mode_all:
      if (mPlaylist != null) {
        applyRepeatMode(RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;

    case R.id.repeat_mode_off:
      if (mPlaylist != null) {
        applyRepeatMode(RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;

    case R.id.repeat_mode_single:
      if (mPlaylist != null) {
        applyRepeatMode(RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;

    // Prefers the service's now-playing text, skipping a no_track text, plus the URI for a remote
    // item. Without a service track it uses the playlist's current item, then the app name.
    case R.id.share: {
      String nowPlayingText = "";

      if (mAudioService != null && mAudioService.hasTrack()) {
        String title = mAudioService.getNowPlayingText();
        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
          nowPlayingText = getString(R.string.listening_to, title);
        }

        AudioItem audioItem = mAudioService.getCurrentItem();
        if (audioItem != null && audioItem.isRemote()) {
          if (nowPlayingText.length() > 0) {
            nowPlayingText += " ";
          }
          nowPlayingText += audioItem.uri;
        }
      }
      else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
        nowPlayingText = buildNowPlayingText(mPlaylist.getCurrentItem());
      }

      if (nowPlayingText.length() == 0) {
        nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appTitleRes));
      }

      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

      startActivity(intent);
      handled = true;
      break;
    }

    // Both shuffle options return false after applying, so the superclass also receives the item.
    case R.id.shuffle_mode_off:
      applyShuffleMode(ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;

    case R.id.shuffle_mode_on:
      applyShuffleMode(ShuffleMode.SHUFFLE, null);
      handled = false;
      break;

    case R.id.stop:
      if (mAudioService != null) {
        Intent intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
        startService(intent);
      }
      handled = true;
      break;

    default:
      handled = false;
      break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * The list position and playlist state are saved on every pause.
   */
  @Override
  public void onPause() {
    super.onPause();

    saveListState();

    configChanging = false;
  }

  /**
   * For the info dialog it fills each section from the trackInfo fields, hiding heading, divider
   * and text of any empty one. For the progress dialog it starts the fetch that fits the pending
   * item: stream metadata for live streams, asset or file metadata otherwise, each ending in
   * showTrackInfo.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          String title = trackInfoTitle != null && trackInfoTitle.length() > 0
              ? trackInfoTitle
              : getString(R.string.track_has_no_title);

          titleText.setText(title);
        }

        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(trackInfoArtist);
            text.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (text != null) text.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        text = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(trackInfoAlbum);
            text.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (text != null) text.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        text = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(trackInfoYear);
            text.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (text != null) text.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(trackInfoShoutcast);
            text.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (text != null) text.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        text = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(trackInfoDescription);
            text.setVisibility(View.VISIBLE);

            final ScrollView scrollView = 
                (ScrollView) trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
              // The scroll is posted so it runs after the dialog has laid out its text.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });    
            }
          }
        }
        else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (text != null) text.setVisibility(View.GONE);
        }
      }
    }
    else if (id == DIALOG_TRACK_INFO_PROGRESS) {
      // With a pending item a fetch starts below; without one there is nothing to wait for and the
      // progress dialog is removed.
      final AudioItem audioItem = pendingTrackInfoItem;
      if (audioItem != null) {
        if (audioItem.type.isLiveStream()) {
          // Remote online stream
          if (hasChangedHtml(audioItem.uri)) {
            pendingTrackInfoItem = audioItem;

            StreamInfoTask.TrackListener callbacks = new StreamInfoTask.TrackListener() {
              @Override
              public void onMetadata(TrackMetadata result) {
                showTrackInfo(audioItem, result);
              }

              @Override
              public void onError(String uri, int code) {
                // Only these two errors mark the URI as bad; other errors leave it fetchable next
                // time.
                if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_CONTENT_TYPE) {
                  lastMetadataHtml = uri;
                }
              }
            };

            StreamInfoTask fetchTask = new StreamInfoTask(callbacks);
            infoTask = fetchTask;
            fetchTask.execute(new String[] { audioItem.uri });                
            return;
          }

          showTrackInfo(audioItem, TrackMetadata.empty());
          return;
        }

        pendingTrackInfoItem = audioItem;

        // The file's tags are not shown here: artist, album and year stay cleared.
        TrackInfoCallback callbacks = new TrackInfoCallback() {
          @Override
          public void onTrackInfo(TrackInfo result) {
            showTrackInfo(audioItem, TrackMetadata.empty());
          }
        };

        if (audioItem.isAsset()) {
          AssetMetadataTask task = new AssetMetadataTask(callbacks);
          infoTask = task;

          try {
            String audioFileName = audioItem.uri;
            // Asset paths are the playlist folder plus the file name, or the name alone when the
            // folder is null or empty.
            String audioFolder = mPlaylist != null ? mPlaylist.folder : null;
            String resourceName = audioFolder != null && !"".equals(audioFolder)
                ? audioFolder + "/" + audioFileName
                : audioFileName;

            task.execute(new AssetFileDescriptor[] { getAssets().openFd(resourceName) });
            return;
          }
          catch (IOException exception) {
            // If the asset cannot be opened the info still appears, without metadata, posted like
            // the other results.
            exception.printStackTrace();

            infoTask = null;
            pendingTrackInfoItem = null;
            if (mainHandler != null) {
              mainHandler.post(new Runnable() {
                @Override
                public void run() {
                  showTrackInfo(audioItem, TrackMetadata.empty());
                }
              });
            }
            return;
          }                
        }

        // Local file
        FileMetadataTask task = new FileMetadataTask(callbacks);
        infoTask = task;
        task.execute(new String[] { audioItem.uri });
        return;
      }

      // Posted so the dialog is removed after the current showDialog call has finished.
      if (mainHandler != null) {
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
          }
        });
      }
    }
  }

  /**
   * Checks the submenu items that match the effective shuffle and repeat modes each time the menu
   * is prepared.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {    
    MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeItem != null) {
      SubMenu subMenu = shuffleModeItem.getSubMenu();
      if (subMenu != null) {      
        MenuItem subItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL 
            ? R.id.shuffle_mode_off 
                : R.id.shuffle_mode_on);
        if (subItem != null) {
          subItem.setChecked(true);
        }
      }
    }    

    MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeItem != null) {
      SubMenu subMenu = repeatModeItem.getSubMenu();
      if (subMenu != null) {      
        int menuItemId = R.id.repeat_mode_off;

        RepeatMode mode = getRepeatMode();
        switch (mode) {      
        case ONE_TRACK:
          menuItemId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          menuItemId = R.id.repeat_mode_all;
          break;
        default:
          break;
        }

        MenuItem subItem = subMenu.findItem(menuItemId);
        if (subItem != null) {
          subItem.setChecked(true);
        }
      }
    }    

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1, 2 and 3 are the internal ringtone types from requestRingtonePermission; on a
   * grant the matching RingtoneManager type is set for pendingTrackIndex. The pending request is
   * cleared in every case, including codes passed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, 
          int[] grantResults) {
    switch (requestCode) {
    case 1:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;

    case 2:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;

    case 3:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;

    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }

    // Clear the pended data
    pendingRingtoneType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * For an expandable playlist on return from the background: ads are reset, an EXPANDED status
   * leads to a fresh expand, and a SAVED one to a reload under the one-day age limit.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (mPlaylistExpandable) {
      AdHelper.reset();

      PlaylistStatus status = Audio71201_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        startPlaylistExpand();
        return;
      }

      if (status == PlaylistStatus.SAVED) {
        // Reload the playlist in case it is now time to re-expand
        startPlaylistLoad(PLAYLIST_MAX_AGE_MILLISECS);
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
   * Marks that the activity is being recreated for a configuration change.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();    
  }            

  /**
   * Saves dialog, refresh and title state under the keys onCreate reads back; a key renamed on one
   * side breaks restoration.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    //
    // Save variable state for reconstituting dialogs
    //
    if (pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    outState.putString("LastBad7Html", lastMetadataHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        // The scroll offset is read from the live dialog view only while the dialog is showing.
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

    outState.putBoolean("StartProgressWhenActionReady", mRefreshAnimating);
    outState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", mPlaylistExpandable);

    outState.putString("StatusText", mStatusText);
  }

  /**
   * Binds to the audio service once per start, registers local receivers for audio service,
   * ringtone and playlist manager broadcasts, and redraws the controls; onStop undoes each of
   * these.
   */
  @Override
  public void onStart() {
    super.onStart();

    mPlayerType = PodcastPreferences.getPlayerType(this);
    // Skipped while a bind is already pending or done, so one start never binds twice.
    if (!mServiceBound && !mServiceBindRequested) {
      mServiceBindRequested = true;
      Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
      bindService(intent, mAudioConnection, Context.BIND_AUTO_CREATE);
    }

    // Register a broadcast receiver for broadcasts from the audio service
    // that will let us know what's happening
    if (mAudioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
      filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
      filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
      filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      mAudioReceiver = new AudioServiceReceiver();
      if (mAudioReceiver != null) {
        mBroadcastManager.registerReceiver(mAudioReceiver, filter);
      }
    }

    // Register a broadcast receiver for broadcasts from the set ringtone service
    if (mRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      mRingtoneReceiver = new SetRingtoneReceiver();
      if (mRingtoneReceiver != null) {
        mBroadcastManager.registerReceiver(mRingtoneReceiver, filter);
      }
    }

    // Register a broadcast receiver for broadcasts from the playlist manager service
    if (mPlaylistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71201.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71201.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71201.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71201.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      mPlaylistReceiver = new PlaylistManagerReceiver();
      if (mPlaylistReceiver != null) {
        mBroadcastManager.registerReceiver(mPlaylistReceiver, filter);
      }
    }

    refreshPlayerControls();
  }

  /**
   * Saves an expandable playlist, stops the cache sync, unbinds and unregisters, and drops cached
   * views so the next start looks them up again.
   */
  @Override
  public void onStop() {
    super.onStop();

    // Not while the manager is saving or expanding, to leave its own work undisturbed.
    if (mPlaylistExpandable && !Audio71201_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (mCacheSyncTask != null) {
      mCacheSyncTask.cancel(true);
      mCacheSyncTask = null;
    }

    if (mServiceBound) {
      unbindService(mAudioConnection);
      mServiceBound = false;
      mServiceBindRequested = false;
    }

    if (mAudioReceiver != null) {
      mBroadcastManager.unregisterReceiver(mAudioReceiver);
      mAudioReceiver = null;
    }

    if (mRingtoneReceiver != null) {
      mBroadcastManager.unregisterReceiver(mRingtoneReceiver);
      mRingtoneReceiver = null;
    }

    if (mPlaylistReceiver != null) {
      mBroadcastManager.unregisterReceiver(mPlaylistReceiver);
      mPlaylistReceiver = null;
    }

    mTrackTitleView = null;
    mSeekBar = null;
    stopRefreshAnimation();
  }

  /**
   * A background of -1 means none was derived; the foreground goes to applyToolbarColors, where -1
   * falls back to the toolbar theme.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    if (backgroundColor != -1) {
      mToolbarColor = backgroundColor;

      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(mToolbarColor);
      }
    }

    applyToolbarColors(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    public SetRingtoneReceiver() {
      super();
    }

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
   * Turns playlist manager broadcasts into screen state. A loaded or expanded playlist replaces
   * mPlaylist, keeps the effective shuffle and repeat modes, is handed to the service and redrawn;
   * a failed load starts an expand, and an expand error stops the refresh animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    public PlaylistManagerReceiver() {
      super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.pridetia.quranaudiolengkap30juz.Audio71201.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided before mPlaylist is replaced: the service should take the new playlist if it has
        // none or its playlist matches the one being replaced.
        boolean shouldPlay = mAudioService != null ?
            (mAudioService.getPlaylist() == null ? true : mAudioService.getPlaylist().matches(mPlaylist)) : false;

        // Preserve the shuffle and repeat modes of the playlist being replaced
        RepeatMode oldRepeatMode = getRepeatMode();
        ShuffleMode oldShuffleMode = getShuffleMode();

        Playlist playlist = Audio71201_PlaylistManager.getCurrentPlaylist();        
        if (playlist != null) {
          mPlaylist = playlist;
          mPlaylist.repeatMode = oldRepeatMode;
          mPlaylist.shuffleMode = oldShuffleMode;

          // The transfer runs first so the new playlist picks up the service's current track and
          // state before the list shows it.
          transferPlaylistToService(mPlaylist);

          refreshPlaylistAdapter();
          updateModeIndicators();

          // The adopted playlist is written back to the JSON file.
          savePlaylist();

          // When shouldPlay holds, the service gets the new playlist even if
          // transferPlaylistToService left the old one in place.
          if (shouldPlay) {
            mAudioService.setPlaylist(mPlaylist);
            mAudioService.startIndex = 0;
          }

          refreshPlayerControls();

          if (mAudioService != null && 
              isCurrentPlaylistPlaying() && 
              mAudioService.getState() == PlaybackState.Paused) {
            startBlinking();
          }
        }
      }

      else if ("com.pridetia.quranaudiolengkap30juz.Audio71201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // This means we should start re-expanding the playlist
        startPlaylistExpand();        
      }

      else if ("com.pridetia.quranaudiolengkap30juz.Audio71201.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same steps as a load, except the playlist is not saved here, since the expand request
        // asked the manager to save, and the controls are not redrawn.
        boolean shouldPlay = mAudioService != null ?
            (mAudioService.getPlaylist() == null ? true : mAudioService.getPlaylist().matches(mPlaylist)) : false;

        // Preserve the shuffle and repeat modes of the playlist being replaced
        RepeatMode oldRepeatMode = getRepeatMode();
        ShuffleMode oldShuffleMode = getShuffleMode();

        Playlist playlist = Audio71201_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          mPlaylist = playlist;
          mPlaylist.repeatMode = oldRepeatMode;
          mPlaylist.shuffleMode = oldShuffleMode;

          transferPlaylistToService(mPlaylist);

          refreshPlaylistAdapter();
          updateModeIndicators();

          if (shouldPlay) {
            mAudioService.setPlaylist(mPlaylist);
            mAudioService.startIndex = 0;
          }
        }

        // The animation stops even when no playlist came back.
        stopRefreshAnimation();
      }

      else if ("com.pridetia.quranaudiolengkap30juz.Audio71201.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Done saving
      }

      else if ("com.pridetia.quranaudiolengkap30juz.Audio71201.PlaylistManager.broadcast.ERROR".equals(action)) {
        String stringValue = intent.getStringExtra(
               "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");

        if (stringValue != null) {
          // valueOf throws IllegalArgumentException for a status name the enum lacks.
          PlaylistStatus status = PlaylistStatus.valueOf(stringValue);
          switch (status) {
          case ERROR_EXPANDING:
            stopRefreshAnimation();
            break;

          default:
            break;
          }
        }
      }     
    }    
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    public AudioCacheServiceReceiver() {
      super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

    }
  }

  /**
   * Copies audio service broadcasts into the control bar and list.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    public AudioServiceReceiver() {
      super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Handle intent for our playlist only
      if (!isCurrentPlaylistPlaying()) {
        return;
      }

      if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
        intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

        // valueOf throws on a null or unknown state name.
        switch (PlaybackState.valueOf(stateString)) {
        // Preparing shows pause and the new title at once and resets the position before any
        // position broadcast arrives.
        case Preparing:
          if (mAudioService != null) {
            setTrackTitle(mAudioService.getNowPlayingText());
          }
          updatePlayPauseButtons(true);
          stopBlinking();
          if (mSeekBar != null) {
            mSeekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");
          break;

        case Stopped:
          if (mSeekBar == null) {
            mSeekBar = (SeekBar) findViewById(R.id.seekbar);
          }
          if (mSeekBar != null) {
            mSeekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");
          updatePlayPauseButtons(false);
          stopBlinking();

          // Stopped clears the title to empty unless it already reads no_track.
          if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
            setTrackTitle("");
          }
          break;

        case Playing:
          // Playing redraws everything, which also restarts the one-second progress polling.
          refreshPlayerControls();
          updatePlayPauseButtons(true);
          stopBlinking();
          break;

        case Paused:
          updatePlayPauseButtons(false);
          startBlinking();
          break;

        default:
          break;
        }

        // The list is redrawn after every state change so rows can reflect the new state.
        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }

      else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates are ignored while the seek bar is not looked up.
        if (mSeekBar != null) {
          int currentMilli = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
          mSeekBar.setProgress(currentMilli);
          setCurrentTimeText(TimeFormatter.format(currentMilli));
        }
      }

      else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
        if (text != null && text.length() != 0) {
          // Once playback has stopped, clear the text instead of showing it
          if (mAudioService != null && mAudioService.getState() == PlaybackState.Stopped
              && mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        else {
          // A missing or empty text shows no_track.
          text = getString(R.string.no_track);
        }

        setTrackTitle(text);
      }

      else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do
      }

      else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
        // A service error replaces the title with its message; a null message changes nothing.
        String message = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  /**
   * Brings the cache states of the playlist's tracks in line with the cached files
   * and with what the audio service is playing.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Must be set before execute; the task reads the activity's playlist and services through it
     * from the background thread.
     */
    Audio71201 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      // Returns whether any cache entry was changed. With the audio service known it also syncs
      // play states; without it only the downloaded flags are reconciled. The loops check
      // isCancelled so onStop can end a pass early.
      Playlist playlist = activity.mPlaylist;
      boolean changed = false;

      if (playlist != null && activity.mCacheService != null) {
        boolean storageReadable = CacheSettings.isCacheEnabled();
        boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

        if (activity.mAudioService != null) {
          boolean isCurrentPlaylist = activity.mPlaylist.matches(activity.mAudioService.getPlaylist());
          AudioItem currentItem = isCurrentPlaylist ? activity.mAudioService.getCurrentItem() : AudioItem.empty();
          int count = activity.mPlaylist.size();

          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem audioItem = activity.mPlaylist.getItem(i);
            if (audioItem != null) {
              String uri = audioItem.uri;
              boolean isCurrentItem = audioItem.isSameAs(currentItem);

              if (activity.mCacheService.contains(uri)) {
                CacheItem cacheItem = activity.mCacheService.getItem(uri);
                // A downloaded entry whose file is gone, or any download while the cache is
                // disabled, is marked not downloaded. An entry in DOWNLOADED state without the
                // flag gets the flag if its file exists, or drops to NONE.
                if (cacheItem.downloaded) {
                  if (!(storageReadable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                    activity.mCacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.mCacheService.setDownloaded(uri, true);
                  }
                  else {
                    activity.mCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                CacheItem.CacheState state = cacheItem.state;
                // Queued entries start downloading when auto download is allowed; a PLAYING or
                // STREAMING mark on a track the service is not playing becomes STOPPED.
                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    activity.mCacheService.downloadSimple(audioItem.uri);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!isCurrentPlaylist || !isCurrentItem)) {
                  activity.mCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // The service's current track is marked STREAMING or PLAYING while playing and
              // PAUSED while paused; when stopped it is left as is. This runs whether or not the
              // track has a cache entry.
              if (isCurrentPlaylist && isCurrentItem) {
                CacheItem.CacheState newState;
                if (activity.mAudioService.isPlaying()) {
                  newState = activity.mAudioService.isStreaming()
                      ? CacheItem.CacheState.STREAMING
                      : CacheItem.CacheState.PLAYING;
                }
                else {
                  if (!activity.mAudioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                activity.mCacheService.setStatus(uri, newState);
                changed = true;
              }
            }
          }
        }
        else {
          // Without the service only the downloaded flag and the DOWNLOADED state are reconciled,
          // as above.
          int count = activity.mPlaylist.size();

          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem audioItem = activity.mPlaylist.getItem(i);
            if (audioItem != null) {
              String uri = audioItem.uri;
              if (activity.mCacheService.contains(uri)) {
                CacheItem cacheItem = activity.mCacheService.getItem(uri);
                if (cacheItem.downloaded) {
                  if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    continue;
                  }
                  activity.mCacheService.setDownloaded(uri, false);
                }
                else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.mCacheService.setDownloaded(uri, true);
                  }
                  else {
                    activity.mCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }

      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Redraws the list only for a pass that finished uncancelled and changed something.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.mRecyclerView != null) {
        RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}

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
 * Screen activity that acts as its own click listener for the transport buttons and as the
 * adapter's item-click and context-menu listener, so list taps, button taps and menu choices all
 * end up in methods of this class.
 */
public class Audio71218 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  // AndromoActivity
  private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

  ///////////////////////
  // Params to customize
  ///////////////////////
  private int toolbarColor;
  /**
   * True when the track resource arrays must be expanded by the playlist manager service instead
   * of being built in place. Saved in the instance state, and read by onRestart and onStop to
   * decide whether to reload or save the list.
   */
  private boolean playlistExpandable;

  private static boolean enabled = true;



  /////////////////////////
  // Instance vars
  /////////////////////////
  private int autoPlayTrack = -1;
  /**
   * Set in onCreate for a fresh start that did not come from the notification. It is consumed
   * once, by whichever of the service connection or refreshPlaylistView first has both a playlist
   * and a service.
   */
  private boolean autoPlayOnStart;
  /**
   * Set to true when a non-configuration instance is retained, and reset to false in onPause.
   */
  private boolean configChanging;
  /**
   * Rotation of the default display, captured once in onCreate.
   */
  private int displayRotation = -1;

  // Cache service
  private AudioCacheService audioCacheService;
  /**
   * Set when the cache service connects and cleared when it disconnects; the flag is kept separate
   * from audioCacheService, which stays non-null after a disconnect.
   */
  private boolean cacheBound;

  /**
   * Receives the cache service from its binder, then loads the shared cache index before merging
   * in this screen's own cache file, so the merge runs against loaded data.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The binder carries a reference to the service; get() returns null once that reference no
      // longer holds a service.
      audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      cacheBound = true;

      audioCacheService.load("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio71218_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Clears loadTask as well, so no cache session is kept across a lost connection.
      cacheBound = false;
      loadTask = null;
    }
  };

  // AudioService Playback and broadcast receiver
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  private LocalBroadcastManager broadcastManager;

  /**
   * Once the audio service is bound, refreshes the seek bar, restores the paused blinker,
   * reconciles the activity's playlist with the service's, and performs any pending autoplay.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The cast assumes the binder is a ServiceBinder; any other binder type throws
      // ClassCastException here.
      audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

      serviceBound = true;

      // Runs before the playlist reconciliation below; updateRefreshSeekBar itself checks whether
      // our list is the playing one.
      updateRefreshSeekBar();

      // A paused track shows its elapsed time blinking; after a reconnect the blink has to be
      // started again by hand.
      if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
        // Restore blinker
        blinkStart();
      }

      // Three cases: the service has no list and takes ours; the service holds a matching list and
      // we adopt its instance; or the service holds some other list, which is left alone.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          // Set our current playlist
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
        }
        else if (playlist.matches(servicePlaylist)) {
          // Re-sync the objects
          playlist = servicePlaylist;
          audioService.startIndex = 0;
          audioService.setAutoStart(false);

          // Reuse the same adapter
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }

        // Autoplay may start only when nothing of ours would be interrupted: the service is
        // stopped, or it is paused on a different list. For example, a paused track of this same
        // playlist blocks autoplay, but a paused track from another list does not.
        boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(servicePlaylist));
        // An explicit start track takes precedence over the plain start-at-track-0 flag. Both
        // flags are cleared even when canAutoPlay is false, so autoplay is tried at most once.
        if (autoPlayTrack >= 0) {
          // Jump to autoplay track
          if (canAutoPlay) {
            playTrackAt(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayOnStart = false;
        }
        else if (autoPlayOnStart) {
          if (canAutoPlay) {
            playTrackAt(0);
          }
          autoPlayOnStart = false;
        }
      }

      // Refreshes the shuffle and repeat icons after the connection, when the service's modes
      // become available as a fallback source.
      updateModeIcons();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only clears the flag; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Each tick flips the visibility of the elapsed-time view. blinkStop stops the timer and forces
   * the view visible again so it is not left hidden.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      // Does nothing until setCurrentTimeText or another lookup has stored the time view.
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Null until an options menu that keeps the refresh item has been created; showRefreshAction and
   * hideRefreshAction expand or collapse this item.
   */
  private MenuItem refreshMenuItem;
  /**
   * True when the refresh progress was asked for before the menu item existed; onCreateOptionsMenu
   * shows it once the item appears. Saved across recreation.
   */
  private boolean progressPending;
  /**
   * Whether the options menu keeps its refresh item. Set when the playlist is expandable.
   */
  private boolean needRefreshAction;

  /**
   * True while the track-info result dialog is open. It is saved in the instance state and forces
   * a fresh playlist load in onCreate.
   */
  boolean showingTrackInfo;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched. It is saved as a parcelable so a recreated activity
   * knows a fetch was in progress.
   */
  AudioItem trackInfoItem;
  TrackInfoTask trackInfoTask;

  /**
   * Holds the stream URI whose info fetch last failed with a bad-HTML or content-type error, so
   * the next request for that URI skips the network. Marked volatile so a write from the stream
   * listener is seen by whichever thread reads it next.
   */
  volatile String lastHtml;

  /**
   * Polls the service position into the seek bar and elapsed-time text, then reposts itself after
   * one second only while the service is playing, so the chain ends on its own after a pause or
   * stop.
   */
  private Runnable seekRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService == null) {
        return;
      }

      if (seekBar != null) {
        int pos = audioService.getCurrentPosition();

        // A position of -1 means the service has none; the bar receives -1, which a SeekBar clamps
        // to its minimum, and the text shows zero.
        if (pos != -1) {
          seekBar.setProgress(pos);
          setCurrentTimeText(TimeFormatter.format(pos));
        }
        else {
          seekBar.setProgress(pos);
          setCurrentTimeText("0:00");
        }

        // Each run schedules at most one follow-up, so a chain started in updateRefreshSeekBar
        // keeps a single pending callback.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(seekRunnable,1000);
        }
      }
    }
  };

  private View trackInfoView;
  /**
   * The list shown in the recycler view. After a service connection or a playlist load, it may be
   * the same instance the service plays.
   */
  private Playlist playlist;
  private CacheSession loadTask;
  private CacheRefreshTask cacheTask;

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  private String statusText;

  private final Handler handler = new Handler();

  /**
   * The menu category waiting on a permission, or -1 when none is waiting. For storage requests it
   * also serves as the permission request code, so onRequestPermissionsResult can map the answer
   * back to a ringtone type.
   */
  private int pendingRequestCode = -1;
  /**
   * Playlist position of the track the pending ringtone action applies to, or -1.
   */
  private int pendingTrackIndex = -1;

  /**
   * Refreshed from the podcast preferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * String resource id of the app name, used in the fallback share text when nothing better is
   * available.
   */
  int sourceId = -1;
  /**
   * One Toast is created lazily and reused, so quick repeated messages replace the text instead of
   * queuing new toasts.
   */
  private Toast toast = null;

  /**
   * Tint for buttons and time text. Replaced by the swatch or theme colour in applyToolbarColors.
   */
  private int activeColor = 0xdfffffff;
  /**
   * Tint for the shuffle and repeat icons when their mode is off. Derived from activeColor in
   * applyToolbarColors.
   */
  private int inactiveColor = 0xdfffffff;

  /**
   * serviceBound and serviceStarting together stop onStart from issuing a second bind while one is
   * connected or still in progress.
   */
  private boolean serviceBound = false;
  private boolean serviceStarting = false;
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean showShareOption = true;
  private boolean blinkVisible = false;

  /**
   * Builds the share sentence for one track as title, then a bracket of whichever of artist, album
   * and year are non-empty, then the URI for remote items. Example: title "Track 1", no artist,
   * album "A", year "1999" gives "Track 1 (A, 1999)". With no title the URI alone is used.
   */
  private String buildShareText(AudioItem item) {
    // Get source name
    String sourceName = "";

    // A null item leaves sourceName empty, which is still passed through the listening_to format
    // string.
    if (item != null) {
      if (item.title != null && item.title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;

        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        sourceName = item.title;

        // The nested branches put comma separators only between fields that are present, so no
        // leading comma or empty brackets appear.
        if (hasArtist || hasAlbum || hasYear) {
          sourceName += " (";
          if (hasArtist) {
            sourceName += artist;
            if (hasAlbum) {
              sourceName += ", " + album;
            }
            if (hasYear) {
              sourceName += ", " + year;
            }
          }
          else if (hasAlbum) {
            sourceName += album;
            if (hasYear) {
              sourceName += ", " + year;
            }
          }
          else if (hasYear) {
            sourceName += year;
          }
          sourceName += ")";
        }

        // Remote tracks append their URI so the recipient can open the stream.
        if (item.isRemote()) {
          if (sourceName.length() > 0) {
            sourceName += " ";
          }
          sourceName += item.uri;
        }
      }
      else {
        // No title
        String uri = item.uri;
        // A titled item never reaches this branch, so its URI is added only when the item is
        // remote.
        if (uri != null && uri.length() > 0) {
          sourceName = item.uri;
        }
      }
    }

    // The text is always formatted through the listening_to resource, so callers check the length
    // of the formatted result rather than the raw name.
    return getString(R.string.listening_to, sourceName);
  }

  /**
   * Stores the category and position before checking the storage permission, because the dialog
   * and permission callbacks run later and read only these fields. When permission is already
   * held, the ringtone is set at once and the pending values are cleared.
   */
  private void setRingtoneWithPermission(int type, int position) {
    pendingRequestCode = type;
    pendingTrackIndex = position;

    // The rationale dialog appears only when the platform says an explanation is due; otherwise
    // the permission request goes straight out, with the menu category as its request code.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

      // Should we show an explanation
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show an explanation to the user *asynchronously*
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  // Asks for the permission using pendingRequestCode, so the answer arrives in
                  // onRequestPermissionsResult under the same category.
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio71218.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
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
      else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            type);
      }
    }
    else {
      // Maps each menu category to a RingtoneManager type; an unknown category does nothing but
      // still clears the pending values.
      switch (type) {
        case MENU_CATEGORY_RINGTONES:
          setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case MENU_CATEGORY_NOTIFICATION_SOUND:
          setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case MENU_CATEGORY_ALARM_SOUND:
          setAsRingtone(position, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager to load the saved JSON playlist, accepting a saved copy no older
   * than maxAgeMillis. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
   * broadcast.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71218.PlaylistManager.action.LOAD",null,this, Audio71218_PlaylistManager.class);
    intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME","Audio71218_playlist.json");
    intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",maxAgeMillis);
    startService(intent);
  }

  /**
   * Fills the track-info fields from the item and optional stream metadata. Artist, album and year
   * are set to empty here, so their dialog rows are hidden; only the title, listener statistics
   * and description can show.
   */
  private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
    String sep = System.getProperty("line.separator");

    // Compared against the shared empty instance, so a same-URI request that passes
    // TrackMetadata.empty() ends up with just the title.
    if (metadata != null && metadata != TrackMetadata.empty()) {
      String description = metadata.getStreamTitle();
      if (description.length() > 0) {
        trackInfoTitle = item.title + sep + sep + description;
      }
      else {
        trackInfoTitle = item.title;
      }

      StringBuilder sb = new StringBuilder();
      // A non-zero online value selects the online label; any other value selects the offline
      // label.
      sb.append(getString(metadata.online != 0 ? R.string.metadata_status_online :
          R.string.metadata_status_offline));
      sb.append(sep);

      sb.append(getString(R.string.metadata_current_listeners,
          metadata.currentListeners,
          metadata.uniqueListeners));
      sb.append(sep);

      sb.append(getString(R.string.metadata_peak_listeners,
          metadata.peakListeners));
      sb.append(sep);

      sb.append(getString(R.string.metadata_max_listeners,
          metadata.maxListeners));
      sb.append(sep);

      sb.append(getString(R.string.metadata_bitrate,
          metadata.bitrate));

      trackInfoShoutcast = sb.toString();
    }
    else {
      // Without metadata, the stream statistics text is emptied, so that section is hidden in the
      // dialog.
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }

    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Completion callback for all three track-info tasks. It clears the task references first, then
   * posts the dialog work to the handler so dialog calls run on the thread that created the
   * handler.
   */
  void onTrackInfoLoaded(final AudioItem item, final TrackMetadata metadata) {
    trackInfoTask = null;
    trackInfoItem = null;

    // The handler field is final and set at construction, so this guard does not return in
    // practice.
    if (handler == null) {
      return;
    }

    // Removes the progress dialog before showing the result dialog. trackInfoScrollY is reset to 0
    // so a new track starts at the top of its description.
    handler.post(new Runnable() {
      @Override
      public void run() {
        removeDialog(ID_DIALOG_GETTING_TRACK_INFO);

        fillTrackInfo(item, metadata);

        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(ID_DIALOG_TRACK_INFO);

        isHtmlChanged(item.uri);
      }
    });
  }

  /**
   * SHUFFLE only changes the tint and keeps whatever drawable is already set; the other modes also
   * reset the drawable to the shuffle icon.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        // An active tint marks shuffle as on; the inactive tint used elsewhere marks it as off.
        case SHUFFLE:
          shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the mode to both our playlist and the service's playlist, persists it, updates the
   * icon and optionally shows a toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = mode;

      // Shuffling reorders the list as soon as the mode is turned on, not at the next track
      // change.
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }

    // The service's list is updated even when it belongs to another screen, so the mode change
    // takes effect on whatever is playing.
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;

      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        // Skipped when the service list already has our order, for example when it is the same
        // instance shuffled just above, so it is not shuffled a second time.
        if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIcon(mode);

    // Save the mode to prefs
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // Stores the enum name; loadShuffleModePref reads it back with valueOf, so enum names must
        // stay stable. commit writes synchronously before returning.
        editor.putString("PLAYLIST_MODE",mode.name());
        editor.commit();
      }
    }

    // The options-menu path passes null, so choosing from the menu shows no toast, while the
    // toolbar icon does.
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Chooses the drawable and tint for each repeat mode: ONE_TRACK uses the repeat-one drawable,
   * ALL_TRACKS the plain drawable with the active tint, and OFF the plain drawable with the
   * inactive tint.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);

    if (repeatIcon != null) {
      switch (repeatMode) {
        case OFF:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        // Repeat-one is the only mode that swaps to a different drawable.
        case ONE_TRACK:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(ThemeUtils.resolveColor(this,R.attr.colorPrimary));
          repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Unlike shuffle, the service receives the mode through its own setter, and the local playlist
   * field is updated separately.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    updateRepeatIcon(mode);

    // Save the mode to prefs
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE",mode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * The same click listener serves both buttons, and its which argument tells them apart.
   * Dismissing the dialog without a button goes to the cancel listener instead.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
                                    DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, okListener)
        .setNegativeButton(android.R.string.cancel, okListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Shows exactly one of play or pause. Pause appears only when the service is playing and the
   * playing list is ours, so playback of another screen's list shows play here.
   */
  private void updatePlayPauseButtons(boolean playing) {

    boolean isOurPlaylist;
    // Both conditions are needed: playing alone could refer to another screen's playlist.
    isOurPlaylist = playing && isPlaylistPlaying();

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isOurPlaylist) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isOurPlaylist) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }

  }

  /**
   * Ids for the legacy managed dialogs; onCreateDialog and onPrepareDialog switch on them.
   */
  private static final int ID_DIALOG_TRACK_INFO = 2;
  private static final int ID_DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Vertical scroll of the description in the track-info dialog; saved on rotation and reapplied
   * after layout in onPrepareDialog.
   */
  int trackInfoScrollY;

  /**
   * True when the URI differs from the last one whose stream fetch failed. Null input gives false.
   * Example: after a failure on URI U, lastHtml is U, so a second request for U returns false and
   * skips the network.
   */
  private boolean isHtmlChanged(String html) {
    if (html != null && !html.equals(lastHtml)) {
      return true;
    }
    return false;
  }

  /**
   * False when the cache service is not connected or the name is null or empty; otherwise it
   * checks the file at the service-resolved path.
   */
  private boolean cacheFileExists(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * On Android M and later, setting a ringtone needs the system write-settings grant, which is
   * given on a settings screen rather than by a runtime dialog. The pending values survive until
   * onActivityResult with request code 50 resumes the ringtone flow.
   */
  private void requestWriteSettingsPermission(int type, int position) {
    pendingRequestCode = type;
    pendingTrackIndex = position;

    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            switch (i) {
              case DialogInterface.BUTTON_POSITIVE:
                // Opens the write-settings page for this package; the user returns through
                // onActivityResult.
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                startActivityForResult(intent,50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  /**
   * Hands a newly loaded or expanded playlist to the service while keeping playback continuous. If
   * the service is playing some unrelated list, nothing is changed. Otherwise the new list's
   * current index is pointed at the track the service is playing, and the service's playback state
   * is copied onto it.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService == null || newPlaylist == null) {
      return;
    }

    // With no service playlist, the new list is handed over at once without any index or state
    // carried across.
    Playlist servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null) {
      // Called before the comparisons below; its effect lies in the Playlist class.
      Playlist.prepare();
      // In the shown callers, playlist has already been replaced by newPlaylist, so this compares
      // the service's list with the new one.
      if (!servicePlaylist.isEqualTo(playlist)) {
        if (!servicePlaylist.matches(newPlaylist)) {
          return;
        }
        // Sync the index
        int autoPlayTrackIndex = servicePlaylist.getCurrentIndex();
        // The service list's own index is trusted only if it still points at the item the service
        // reports as current; otherwise the index is searched for in the new list, first by item
        // and then by URI.
        if (autoPlayTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(autoPlayTrackIndex),audioService.getCurrentItem())) {
          AudioItem item = audioService.getCurrentItem();
          if (item != null) {
            // A lookup by URI is the fallback for when the new list holds a different object for
            // the same track.
            autoPlayTrackIndex = newPlaylist.indexOf(item);
            if (autoPlayTrackIndex == -1) {
              autoPlayTrackIndex = newPlaylist.indexOfUri(item.uri);
            }
          } else {
            autoPlayTrackIndex = -1;
          }
        }
        // A -1 or out-of-range result leaves the new list's index as it was.
        if (newPlaylist.isValidIndex(autoPlayTrackIndex)) {
          newPlaylist.setCurrentIndex(autoPlayTrackIndex);
        }
      }

      // Set the player state
      newPlaylist.playbackState = audioService.getState();
    }
    // The list is handed over in every case except the early return above, including when the
    // service had no list.
    audioService.setPlaylist(newPlaylist);
    audioService.startIndex = 0;
  }

  /**
   * Null or empty text shows nothing.
   */
  private void showToast(String text) {
    if (text == null || text.length()==0) {
      return;
    }

    // The Toast is created with empty text and then reused, and setText replaces the message on
    // each call.
    if (toast == null) {
      toast = Toast.makeText(this,"",Toast.LENGTH_SHORT);
    }
    if (toast != null) {
      toast.setText(text);
      toast.show();
    }
  }

  /**
   * Works out activeColor from the given swatch colour, or from the toolbar theme's primary colour
   * when the argument is -1, then derives inactiveColor and tints each control. The shuffle and
   * repeat icons get the inactive tint here; their mode updates later switch them to active.
   */
  private void applyToolbarColors(int secondaryColor) {
    // Calculate colors to use
    int color;

    // -1 is the sentinel for no swatch colour. If the theme attribute is also missing, activeColor
    // keeps its previous value.
    if (secondaryColor != -1) {
      activeColor = secondaryColor;
    }
    else {
      int themeResId = ThemeUtils.resolveResourceId(this,R.attr.toolbar_theme);
      if (themeResId != 0) {
        color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this,themeResId));
        activeColor = color;
      }
    }

    // Set colors in views
    inactiveColor = activeColor;

    // Without a toolbar theme, inactiveColor stays equal to activeColor, so on and off modes look
    // the same.
    int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
    }

    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }

    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }

    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
  }

  /**
   * Checks, in order, external storage, the playlist, the item at the position, live-stream
   * status, and telephony for the ringtone type. A toast is shown for the first check that fails.
   * If all pass, the item, folder and type go to SetRingtoneService, which reports back through
   * SetRingtoneReceiver.
   */
  private void setAsRingtone(int position, int ringtoneType) {
    if (isStorageMounted()) {

      if (playlist == null) {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
      }

      AudioItem item=null;
      // An invalid position leaves item null and falls into the could-not-get-item toast.
      if (playlist.isValidIndex(position)) {
        item = playlist.getItem(position);
      }
      if (item == null) {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }

      // Live streams have no fixed file that could become a sound.
      if (item.type.isLiveStream()) {
        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
            getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        return;
      }

      // Only the phone ringtone type needs telephony; notification and alarm sounds are still
      // allowed on devices without it.
      if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        return;
      }

      // The item is added as an extra; intent extras are parceled when the service is started.
      Intent intent = new Intent(this, SetRingtoneService.class);

      intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
      intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

      startService(intent);
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Below Android M, writing system settings needs no runtime grant, so the method returns true
   * there.
   */
  private boolean canWriteSettings() {
    boolean hasAccess = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      hasAccess = Settings.System.canWrite(this);
    }
    return hasAccess;
  }

  private void setCurrentTimeText(String timeText) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  private void setTotalTimeText(String timeText) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeText);
    }
  }

  /**
   * Defaults to true when TelephonyManager is unavailable; only a reported PHONE_TYPE_NONE gives
   * false.
   */
  private boolean hasTelephony() {
    boolean has = true;
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // The ringtone menu entry and the ringtone action both rely on this result.
    if (tm != null) {
      int phoneType = tm.getPhoneType();
      if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
        has = false;
      }
    }

    return has;
  }

  private static boolean isStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Request code 50 is the return from the write-settings screen opened by
   * requestWriteSettingsPermission. If the grant was given, the ringtone flow resumes and next
   * checks storage permission.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 50:
      {
        // The pending values are cleared when the grant was refused; on success,
        // setRingtoneWithPermission resets them itself.
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
            setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
          }
        }
        else {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
      }
      break;

      default:
        break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play hands our playlist to the service and starts it at the list's current index. Pause and
   * stop send service actions. Previous and next go to the service only when our list is the one
   * playing; otherwise they just move the local cursor and redraw the list.
   */
  @Override
  public void onClick(View view) {

    if (view == null) {
      return;
    }

    final int viewId = view.getId();

    // Every branch except prev and next requires a connected service; with no service, play, pause
    // and stop do nothing.
    if (viewId == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;

        Intent intent = new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
        // With no playlist, track 0 is requested.
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX",playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE",0);
        startService(intent);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (viewId == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(),null,this,audioService.getClass());
        startService(intent);
      }
    }
    else if (viewId == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(),null,this,audioService.getClass());
        startService(intent);
      }
    }
    else if (viewId == R.id.prev) {
      // isPlaylistPlaying also checks that audioService is non-null, which the service call below
      // depends on.
      if (isPlaylistPlaying()) {
        Intent intent = new Intent(audioService.getPreviousAction(),null,this,audioService.getClass());
        startService(intent);
      }
      else {
        // Move playlist to previous track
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
    }
    else if (viewId == R.id.next) {
      if (isPlaylistPlaying()) {
        Intent intent = new Intent(audioService.getNextAction(),null,this,audioService.getClass());
        startService(intent);
      }
      else {
        // Advance manually
        if (playlist != null) {
          // A MANUAL advance moves the cursor without playing, and the adapter redraw shows the
          // new current row.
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
    }
    else if (viewId == R.id.indicator_shuffle) {
      // Toggles between the two shuffle modes, based on the current stored mode.
      Playlist.ShuffleMode mode = getShuffleMode();
      if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,getString(R.string.audio_shuffle_is_on));
      }
      else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (viewId == R.id.indicator_repeat) {
      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
      Playlist.RepeatMode mode = getRepeatMode();
      switch (mode) {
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
   * Negative positions come from rows the adapter could not resolve and are ignored.
   */
  @Override
  public void onItemClick(int position) {
    // Without this check, a negative index would reach playTrackAt.
    if (position < 0) {
      return;
    }

    playTrackAt(position);

    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Builds the long-press menu for the track at groupId. Each entry's group is its action category
   * and its item id is the track position, which is how onContextItemSelected decodes both.
   * Nothing is added for an invalid position.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int groupId) {
    AudioItem item;
    // A null item still gets the ringtone, notification, alarm and share entries under a generic
    // header, but no track-info entry.
    if (playlist != null && playlist.isValidIndex(groupId)) {
      item = playlist.getItem(groupId);

      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(MENU_CATEGORY_TRACK_INFO, groupId, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // Devices without telephony never see the ringtone entry.
      if (ringtoneMenuEnabled && hasTelephony()) {
        menu.add(MENU_CATEGORY_RINGTONES, groupId, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationMenuEnabled) {
        menu.add(MENU_CATEGORY_NOTIFICATION_SOUND, groupId, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmMenuEnabled) {
        menu.add(MENU_CATEGORY_ALARM_SOUND, groupId, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareMenuEnabled) {
        menu.add(MENU_CATEGORY_SHARE, groupId, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * The menu group ids used by the context menu. The three sound categories also serve as
   * permission request codes, so they must not clash with other request codes passed to the
   * superclass.
   */
  private static final int MENU_CATEGORY_NOTIFICATION_SOUND = 2;
  private static final int MENU_CATEGORY_ALARM_SOUND = 3;
  private static final int MENU_CATEGORY_SHARE = 4;
  private static final int MENU_CATEGORY_PLAY_AFTER_DOWNLOAD = 11;
  private static final int MENU_CATEGORY_RINGTONES = 1;
  private static final int MENU_CATEGORY_DOWNLOAD = 12;
  private static final int MENU_CATEGORY_ENQUEUE = 14;
  private static final int MENU_CATEGORY_TRACK_INFO = 6;
  private static final int MENU_CATEGORY_QUEUEING = 15;
  private static final int MENU_CATEGORY_PAUSE = 16;
  private static final int MENU_CATEGORY_STOP = 17;
  private static final int MENU_CATEGORY_REWIND = 18;
  private static final int MENU_CATEGORY_DELETE_CACHE_ITEM = 19;
  private static final int MENU_CATEGORY_CANCEL_DOWNLOAD = 13;

  /**
   * Dispatches a context menu choice. The item id is the track position and the group id is the
   * action category.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Position -1 is handled by the superclass, because entries built by onCreateItemContextMenu
    // always carry a real position.
    int position = item.getItemId();
    Intent intent = null;
    AudioItem itemInfo;

    if (position == -1) {
      return super.onContextItemSelected(item);
    }

    // The menu flags are checked again here, so a category that is disabled does nothing even if
    // its entry exists.
    int menuType = item.getGroupId();

    switch (menuType) {
      case MENU_CATEGORY_RINGTONES:
        if (!ringtoneMenuEnabled) {
          break;
        }
        if (canWriteSettings()) {
          setRingtoneWithPermission(MENU_CATEGORY_RINGTONES, position);
        }
        else {
          requestWriteSettingsPermission(MENU_CATEGORY_RINGTONES, position);
        }
        break;
      case MENU_CATEGORY_NOTIFICATION_SOUND:
        if (!notificationMenuEnabled) {
          break;
        }
        if (canWriteSettings()) {
          setRingtoneWithPermission(MENU_CATEGORY_NOTIFICATION_SOUND, position);
        }
        else {
          requestWriteSettingsPermission(MENU_CATEGORY_NOTIFICATION_SOUND, position);
        }
        break;
      case MENU_CATEGORY_ALARM_SOUND:
        if (!alarmMenuEnabled) {
          break;
        }
        if (canWriteSettings()) {
          setRingtoneWithPermission(MENU_CATEGORY_ALARM_SOUND, position);
        }
        else {
          requestWriteSettingsPermission(MENU_CATEGORY_ALARM_SOUND, position);
        }
        break;
      // Downloads a remote, non-live track and sets up an intent that makes the audio service play
      // that track from this playlist when the download finishes. A nested pending intent to
      // reload the saved playlist travels with it, so the receiving side can ask the manager for
      // the list.
      case MENU_CATEGORY_PLAY_AFTER_DOWNLOAD: {
        if (playlist==null) {
          break;
        }
        itemInfo = playlist.getItem(position);
        if (itemInfo == null || !itemInfo.isRemote() || itemInfo.type.isLiveStream()) {
          break;
        }

        // Set up the pending intent so the audio service can start playing when the download is done
        int requestCode = IdGenerator.next();
        // Because the playlist id and manager prefix travel in the intent, the service can match
        // the download to this list later.
        Playlist pl = this.playlist;
        PendingIntent pi;
        String name = itemInfo.title;

        intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY",null,this,AudioService.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX",position);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
        if (pl != null) {
          intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", pl.id);
        }
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",Audio71218_PlaylistManager.getActionPrefix());

        if (name != null && !name.isEmpty()) {
          intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE",name);
        }

        // The reload request is wrapped as a service PendingIntent and carried as an extra of the
        // play intent.
        Intent loadIntent = Audio71218_PlaylistManager.createLoadIntent(this, "Audio71218_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
            this, IdGenerator.next(), loadIntent, 0));

        // Set up the cache service intent
        pi = PendingIntent.getService(
            this,
            requestCode,
            intent,
            0);

        // A null PendingIntent means the download is not started, so a failed setup never queues a
        // download with no autoplay target.
        if (pi == null) {
          // Show error message
          Toast.makeText(this,R.string.error_unable_to_start_audio_service,Toast.LENGTH_LONG).show();
          break;
        }

        // Use the service directly
        if (audioCacheService != null) {
          // With the cache service bound, the download is queued directly with the pending play
          // intent; otherwise the same request goes through startService below.
          audioCacheService.download(itemInfo.uri,false,true,pi);
        }
        else {
          // Use the startService() method
          intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
          // The fallback path sends the URI, the autoplay flag and the pending play intent as
          // extras.
          intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", itemInfo.uri);
          intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY",true);
          intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT",pi);
          startService(intent);
        }

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      }
      // A plain download with no autoplay, allowed only for remote, non-live items.
      case MENU_CATEGORY_DOWNLOAD:
        if (playlist==null) {
          break;
        }
        itemInfo = playlist.getItem(position);
        if (itemInfo == null || !itemInfo.isRemote() || itemInfo.type.isLiveStream()) {
          break;
        }
        // When the cache service is not bound, the request goes through startService, which
        // creates the service if needed.
        if (audioCacheService == null) {
          intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
          intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",itemInfo.uri);
          intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY",false);
          startService(intent);
        }
        else {
          audioCacheService.downloadSimple(itemInfo.uri);
        }
        break;
      // Cancelling is possible only through the bound service; without it the choice does nothing.
      case MENU_CATEGORY_CANCEL_DOWNLOAD:
        if (playlist == null || this.audioCacheService == null) {
          break;
        }
        itemInfo = playlist.getItem(position);
        if (itemInfo != null) {
          audioCacheService.cancelDownload(itemInfo.uri);
        }
        break;
      // Both queue categories simply play the chosen track now.
      case MENU_CATEGORY_QUEUEING:
      case MENU_CATEGORY_ENQUEUE:
        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      // Pause and stop act only when the service is playing our list and the chosen row is the
      // current track, so a long-press on another row cannot pause what is playing.
      case MENU_CATEGORY_PAUSE:
        if (audioService == null || playlist == null) {
          break;
        }
        // Resetting startIndex and autoStart before sending the action keeps the service from
        // restarting a track on its own.
        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case MENU_CATEGORY_STOP:
        if (audioService == null || playlist == null) {
          break;
        }
        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      // Rewinding the current track seeks the service to 0 and clears its cached progress. For any
      // other track only the cached progress is cleared, which needs the cache service.
      case MENU_CATEGORY_REWIND: {
        if (audioService == null || playlist == null) {
          break;
        }
        // The list is redrawn only when something was reset, so rows showing stored progress
        // update.
        boolean changed = false;
        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          audioService.seekTo(0);

          if (audioCacheService != null) {
            audioCacheService.setProgress2(playlist.getUri(position),0);
          }
          changed = true;
        }
        else if (audioCacheService != null) {
          // A stored position of 0 makes the track start from the beginning the next time it is
          // played.
          audioCacheService.setProgress2(playlist.getUri(position),0);
          changed = true;
        }
        // recyclerView is set in onCreate, so it is non-null when this runs.
        if (changed) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        break;
      }
      // Deletes the cached copy through the bound service when available, or otherwise through a
      // DELETE intent.
      case MENU_CATEGORY_DELETE_CACHE_ITEM:
        if (playlist == null) {
          break;
        }
        itemInfo = playlist.getItem(position);
        if (itemInfo != null) {
          // With the service not bound, the DELETE intent is sent with startService instead.
          if (audioCacheService == null) {
            intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",itemInfo.uri);
            startService(intent);
          }
          else {
            audioCacheService.delete(itemInfo.uri);
          }
        }
        break;
      // Records the item and shows the progress dialog; the fetch itself is started by
      // onPrepareDialog for that dialog.
      case MENU_CATEGORY_TRACK_INFO:
        if (playlist == null) {
          break;
        }
        itemInfo = playlist.getItem(position);
        if (itemInfo != null) {
          // This must be set before showDialog, because onPrepareDialog reads it synchronously.
          trackInfoItem = itemInfo;
          showDialog(ID_DIALOG_GETTING_TRACK_INFO);
        }
        break;
      // Builds the same share text as buildShareText and falls back to the app name when the
      // result is empty.
      case MENU_CATEGORY_SHARE:
        if (!shareMenuEnabled) {
          break;
        }
        if (playlist != null) {
          itemInfo = playlist.getItem(position);
          if (itemInfo != null) {
            String sourceName = buildShareText(itemInfo);
            // The fallback names the app, so the shared sentence is never blank.
            if (sourceName.length() == 0) {
              sourceName = this.getString(R.string.listening_to, AppInfo.getAppName(this, sourceId));
            }

            intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, sourceName);

          } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        // intent is still null when the item or playlist was missing, so only the error toast
        // shows.
        if (intent != null) {
          startActivity(intent);
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }

    // Every listed category returns true here even when it broke out early, so the superclass sees
    // only position -1 and unknown groups.
    return true;
  }

  /**
   * Inflates the controls, wires the listeners, restores saved dialog and refresh state, sets the
   * autoplay flags, then builds the playlist or asks the manager for it, and finally applies
   * toolbar colours.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Needed before onStart, which registers the receivers with it.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio71218_activity_title);

    // The controls are inflated from a ViewStub; when the layout has no stub, the buttons looked
    // up below are simply absent.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID lets the inflated root keep the id from its own layout.
      stub.setInflatedId(View.NO_ID);
      // inflate replaces the stub in the hierarchy, so later findViewById calls find the inflated
      // buttons.
      View v = stub.inflate();
      if (v == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // The buttons are cached in fields that updatePlayPauseButtons also fills lazily.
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

    ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }

    imageButton = (ImageButton)findViewById(R.id.next);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }

    imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }

    imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }

    // The layout must contain R.id.recycler; the result is used without a null check.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Resolved only once; -1 means not yet set.
    if (sourceId == -1) {
      sourceId = AppInfo.getAppNameResId(this);
    }

    boolean gettingTrackInfo = false;

    // Restores the track-info dialog state, the last failed stream URI, the status line and the
    // refresh flags written by onSaveInstanceState.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      // A non-null item means a fetch was in progress, which forces a fresh playlist load below.
      gettingTrackInfo = (trackInfoItem != null);
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
      statusText = savedInstanceState.getString("StatusText");
      // The title is shown again at once so the controls do not flash the no-track text.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Is the activity being started from the notification?
    boolean startedFromNotification = false;
    // The notification extra tells a resume from the notification apart from a fresh launch, and
    // only a fresh launch autoplays.
    Intent intent = getIntent();
    if (intent != null) {
      // The AutoPlayTrack extra is honoured only on a fresh start, so rotating does not restart
      // the requested track.
      this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack",-1) : -1;
      startedFromNotification = intent.getBooleanExtra("fromNotification",false);
    }

    // Autoplay if not restoring from saved state and not starting from notification
    this.autoPlayOnStart = savedInstanceState == null && !startedFromNotification;

    // When the manager is idle, the list is either requested from it (expandable) or built here
    // (static). When the manager is already busy, this branch is skipped and the list arrives
    // through the receiver.
    if (!Audio71218_PlaylistManager.isLoadingOrExpanding(this)) {
      // See if we need to expand the playlist
      playlistExpandable = Playlist.isExpandable(this,R.array.Audio71218_track_types,
          R.array.Audio71218_track_files);

      // The load needs a max age; a missing or expired saved list produces PLAYLIST_NOT_LOADED,
      // which the receiver answers with an expand.
      if (playlistExpandable) {
        // Load from the saved playlist if present; wait for the load/expand operation to complete
        // to get the playlist instance
        needRefreshAction = true;
        // 60*60*24*1000 = 86,400,000 ms, one day. A max age of 0 is passed instead when a
        // track-info dialog was open or pending.
        loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 60*60*24*1000);
      }
      else {
        // Use our static playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The class-name id must match the one in expandPlaylist, so a static
        // build and an expanded build describe the same list.
        expander = expander.fromResources(this,R.array.Audio71218_track_files,R.array.Audio71218_track_titles,
            R.array.Audio71218_track_descriptions,R.array.Audio71218_track_types);
        // expander.id must match the id used in expandPlaylist; the comment above the expander
        // states why.
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        // A static list exists at once, so the view can be filled and autoplay checked without
        // waiting for the service manager.
        playlist = expander.build();

        refreshPlaylistView();
      }
    }
    else {
      // Restore knowledge of expandable playlists
      if (savedInstanceState == null) {
        // Recomputed only on a fresh start; a restored instance already has these values from the
        // bundle.
        playlistExpandable = Playlist.isExpandable(this,R.array.Audio71218_track_types,
            R.array.Audio71218_track_files);
        needRefreshAction = playlistExpandable;
      }

      // Start any pending progress indicator
      if (Audio71218_PlaylistManager.isExpanding(this)) {
        // If the menu does not exist yet, this only sets progressPending for onCreateOptionsMenu.
        showRefreshAction();
      }
    }

    // Volume keys control the music stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // The ad container is looked up here; onDelayedAdLoad repeats the same call.
    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // Get the initial display rotation
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    // A null display leaves displayRotation at -1.
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // Apply toolbar colors
    applyToolbarColors(-1);
  }

  /**
   * Creates the two managed dialogs. Cancelling the progress dialog cancels any running fetch. The
   * result dialog's view is kept in trackInfoView so onPrepareDialog can fill it each time it is
   * shown.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case ID_DIALOG_GETTING_TRACK_INFO:
        // An indeterminate spinner shown while a metadata task runs.
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // The cancel listener stops and removes the dialog only when a task is running; it also
        // clears trackInfoItem so the fetch is not restored after rotation.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        break;
      case ID_DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent because AlertDialog attaches it; onPrepareDialog finds its
        // child views through this reference.
        trackInfoView  = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.audio_context_menu_track_info)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int whichButton) {
                // Clearing the flag on OK and on cancel stops onSaveInstanceState from restoring a
                // closed dialog.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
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

  /**
   * Builds the options menu: the share item is pinned to the toolbar or removed, and the refresh
   * item is kept only for expandable lists. Any refresh progress requested earlier is shown now
   * that the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // With showShareOption false, the share item is removed entirely rather than hidden.
    if (showShareOption) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is stored in refreshMenuItem so later load and expand events can expand or
    // collapse its action view.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // Picks up a showRefreshAction call made before the menu existed.
      if (progressPending) {
        showRefreshAction();
      }
    }
    else {
      // Clearing the field makes showRefreshAction fall back to setting progressPending.
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater,menu,false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any running metadata fetch and stops the blinker so no callbacks run after the
   * activity is gone.
   */
  @Override
  public void onDestroy() {
    // cancel(true) may interrupt the background work; a callback that still arrives finds
    // trackInfoTask already null.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;

    // Detach the service connection
    audioService = null;

    blinkStop();

    super.onDestroy();
  }

  /**
   * Handles the options menu. The repeat items apply only when a playlist exists, and share builds
   * its text from what the service is playing when possible.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    Intent intent;
    Playlist.RepeatMode repeat;
    Playlist.ShuffleMode shuffle;

    // Shuffle choices leave handled false, so those items are also passed to the superclass.
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.repeat_mode_off:
        if (playlist != null) {
          repeat = Playlist.RepeatMode.OFF;
          setRepeatMode(repeat,null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          repeat = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeat,null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          repeat = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeat,null);
          handled = true;
        }
        break;
      // setShuffleMode with a null message shows no toast for menu choices.
      case R.id.shuffle_mode_on:
        shuffle = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffle,null);
        break;
      case R.id.shuffle_mode_off:
        shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffle,null);
        break;
      // This item only shows the no-current-track toast.
      case R.id.goto_current_track:
        Toast.makeText(this,R.string.no_current_track,Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          intent = new Intent(audioService.getStopAction(),null,this,audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      // Saves the scroll position and current track before expanding, so they can be restored when
      // the expanded list arrives.
      case R.id.refresh:
        // expandPlaylist also shows the refresh progress, which the PLAYLIST_EXPANDED or ERROR
        // broadcast hides.
        saveListState();
        expandPlaylist();

        getAnalyticsEventName();
        getActivityTitleForAnalytics();

        handled = true;
        break;
      // Prefers the service's now-playing text over the local list. The no_track placeholder is
      // skipped so the share does not say "listening to" nothing.
      case R.id.share:
        String sourceName = "";
        // hasTrack guards against a connected but idle service; then the local list's current item
        // is used instead.
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0) {
            // Comparing with the placeholder string prevents text like "listening to no track".
            if (!title.equals(getString(R.string.no_track))) {
              sourceName = getString(R.string.listening_to, title);
            }
          }
          AudioItem item1 = audioService.getCurrentItem();
          if (item1 != null && item1.isRemote()) {
            if (sourceName.length() > 0) {
              sourceName += " ";
            }
            sourceName += item1.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          // Uses the local cursor only when it points at a track.
          sourceName = buildShareText(playlist.getCurrentItem());
        }

        // Falls back to the app name when neither the service nor the list gave any text.
        if (sourceName.length() == 0) {
          sourceName = this.getString(R.string.listening_to, AppInfo.getAppName(this, sourceId));
        }

        intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, sourceName);
        startActivity(intent);
        handled = true;
        break;
      default:
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Saves the list state on each pause, so a process kill after this point keeps the scroll
   * position and current track.
   */
  @Override
  public void onPause() {
    super.onPause();

    // Save position in the list and playlist
    saveListState();

    // A configuration change sets this flag again in onRetainCustomNonConfigurationInstance.
    configChanging = false;
  }

  /**
   * For the result dialog, fills its five sections from the trackInfo fields; for the progress
   * dialog, starts the metadata fetch that suits the item type.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    String status;

    // A managed dialog is prepared each time it is shown, so its contents always come from the
    // current fields.
    if (id == ID_DIALOG_TRACK_INFO) {
      // A stale dialog restored after its flag was cleared is left as it is.
      if (!showingTrackInfo || trackInfoView == null) {
        return;
      }

      View br, line;
      TextView text;

      // An empty title shows the no-title string instead of a blank line.
      TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
      if (titleText != null) {
        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
          status = trackInfoTitle;
        }
        else {
          status = getString(R.string.track_has_no_title);
        }
        titleText.setText(status);
      }

      // Each section has a heading, a divider and a text view; all three are hidden together when
      // the value is empty, so no orphan headings are left.
      br = trackInfoView.findViewById(R.id.artist_heading);
      line = trackInfoView.findViewById(R.id.artist_line);
      text = (TextView)trackInfoView.findViewById(R.id.artist_text);
      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        if (br != null) {
          br.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (text != null) {
          text.setText(trackInfoArtist);
          text.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (br != null) {
          br.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (text != null) {
          text.setVisibility(View.GONE);
        }
      }

      br = trackInfoView.findViewById(R.id.album_heading);
      line = trackInfoView.findViewById(R.id.album_line);
      text = (TextView)trackInfoView.findViewById(R.id.album_text);
      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        if (br != null) {
          br.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (text != null) {
          text.setText(trackInfoAlbum);
          text.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (br != null) {
          br.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (text != null) {
          text.setVisibility(View.GONE);
        }
      }

      br = trackInfoView.findViewById(R.id.year_heading);
      line = trackInfoView.findViewById(R.id.year_line);
      text = (TextView)trackInfoView.findViewById(R.id.year_text);
      if (trackInfoYear != null && trackInfoYear.length() > 0) {
        if (br != null) {
          br.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (text != null) {
          text.setText(trackInfoYear);
          text.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (br != null) {
          br.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (text != null) {
          text.setVisibility(View.GONE);
        }
      }

      br = trackInfoView.findViewById(R.id.shoutcast_heading);
      line = trackInfoView.findViewById(R.id.shoutcast_line);
      text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        if (br != null) {
          br.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (text != null) {
          text.setText(trackInfoShoutcast);
          text.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (br != null) {
          br.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (text != null) {
          text.setVisibility(View.GONE);
        }
      }

      // The description section is the one that restores a saved scroll offset.
      br = trackInfoView.findViewById(R.id.description_heading);
      line = trackInfoView.findViewById(R.id.description_line);
      text = (TextView)trackInfoView.findViewById(R.id.description_text);
      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        if (br != null) {
          br.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (text != null) {
          text.setText(trackInfoDescription);
          text.setVisibility(View.VISIBLE);

          // The scroll is posted so it runs after layout; scrolling before the text is measured
          // would be clamped to zero.
          final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            // trackInfoScrollY is reset to 0 in onTrackInfoLoaded for a new track and restored
            // from the bundle on rotation.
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
        if (br != null) {
          br.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (text != null) {
          text.setVisibility(View.GONE);
        }
      }
    }
    else if (id == ID_DIALOG_GETTING_TRACK_INFO) {
      // Held in a final local so the listeners below can capture it.
      final AudioItem item = trackInfoItem;

      // The removal is posted rather than done here because the dialog is still being prepared.
      if (item == null) {
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
            }
          });
        }
        return;
      }

      // Live streams are queried over the network, but only if the URI did not fail last time.
      if (item.type.isLiveStream()) {
        // Live-stream -- get info from SHOUTcast 7
        if (isHtmlChanged(item.uri)) {
          // Reassigned so onSaveInstanceState still sees a fetch in progress.
          trackInfoItem = item;
          // onError records the URI only for the bad-HTML and content-type codes; other errors are
          // not recorded, so those URIs are retried next time.
          StreamInfoTask.TrackListener listener = new StreamInfoTask.TrackListener() {
            @Override
            public void onMetadata(TrackMetadata metadata) {
              Audio71218.this.onTrackInfoLoaded(item, metadata);
            }

            @Override
            public void onError(String uri, int code) {
              // For any error, the progress dialog stays open until the user cancels it.
              if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_CONTENT_TYPE) {
                lastHtml = uri;
              }
            }
          };

          // The task is kept in trackInfoTask so a cancel or onDestroy can stop it.
          StreamInfoTask streamTask = new StreamInfoTask(listener);
          trackInfoTask = streamTask;
          streamTask.execute(new String[]{item.uri});
          return;
        }

        // Getting same URI -- show dialog
        onTrackInfoLoaded(item, TrackMetadata.empty());
        // A stream that failed before shows its title and description straight away, without a
        // network call.
        return;
      }

      // Non-stream items get their info from file or asset metadata; the callback class reports
      // back through onTrackInfoLoaded.
      trackInfoItem = item;
      // The callback holds this activity and the item, and delivers the result through
      // onTrackInfoLoaded.
      TrackInfoCallback listener = new Audio71218TrackInfoLoadedCallback(this, item);

      // Packaged assets must be opened through AssetManager, so they need a file descriptor rather
      // than a path.
      if (item.isAsset()) {
        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
        trackInfoTask = assetTask;

        try {
          String uri = item.uri;
          String folder = this.playlist != null ? this.playlist.folder : null;
          // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty folder
          // leaves the uri as it is.
          String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
          // openFd throws IOException when the asset is missing, and also for assets stored
          // compressed.
          assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
          return;
        } catch (IOException e) {
          // On failure the dialog still closes: onTrackInfoLoaded runs with null metadata and
          // shows what the item itself has.
          e.printStackTrace();
          trackInfoTask = null;
          trackInfoItem = null;

          // The result is posted so it runs after this prepare call returns.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                onTrackInfoLoaded(item, null);
              }
            });
          }
          return;
        }
      }

      // Regular track
      FileMetadataTask fileTask = new FileMetadataTask(listener);
      // Files are read by URI in the background task.
      trackInfoTask = fileTask;
      fileTask.execute(new String[] {item.uri});
    }
  }

  /**
   * Ticks the submenu entries for the current shuffle and repeat modes each time the menu opens,
   * so changes made with the toolbar icons show here.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    SubMenu subMenu;

    if (item != null) {
      subMenu = item.getSubMenu();
      if (subMenu != null) {
        // Only the checked entry is set; the submenu group is expected to untick the others.
        item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
            : R.id.shuffle_mode_on);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      subMenu = item.getSubMenu();
      if (subMenu != null) {
        // Defaults to the OFF entry for any mode not listed.
        Playlist.RepeatMode mode = getRepeatMode();
        int checkId = R.id.repeat_mode_off;
        switch (mode) {
          case OFF:
            break;
          case ONE_TRACK:
            checkId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        item = subMenu.findItem(checkId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes are the menu categories passed by setRingtoneWithPermission; a granted storage
   * permission sets the matching sound for the pending track.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {

      case MENU_CATEGORY_RINGTONES: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Uses the position stored before the request, since the callback does not carry it.
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case MENU_CATEGORY_NOTIFICATION_SOUND: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case MENU_CATEGORY_ALARM_SOUND: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
      {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }

    // Cleared after every result, including a denial or an unrelated code, so a later result
    // cannot act on a stale track.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * On return from the background, an expandable list is refreshed from the manager: an EXPANDED
   * status triggers a new expand, and a SAVED status a load of up to one day old. Other statuses
   * change nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    // AdHelper.reset runs only on this path, for expandable lists.
    if (this.playlistExpandable) {
      AdHelper.reset();
      // Check the load/expand status of the playlist manager
      PlaylistStatus status = Audio71218_PlaylistManager.getStatus(this);
      // Any other status, including one still in progress, leaves the current list in place.
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        // Request loading of the playlist. Set max age to 1 day
        loadPlaylist(60*60*24*1000);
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
   * Marks a configuration change in progress; onPause clears it.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Set before delegating, so the flag is set before the superclass returns.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes the fields onCreate restores, using the same keys. Renaming a key in one method without
   * the other silently loses that value.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Written only during a fetch; onCreate treats a missing key as no fetch in progress.
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live view, since the dialog may have been scrolled after
    // it was filled.
    if (showingTrackInfo && trackInfoView != null) {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY",trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady",progressPending);
    outState.putBoolean("NeedRefreshAction",needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable",playlistExpandable);
    outState.putString("StatusText",statusText);
  }

  /**
   * Binds the audio service if no bind is connected or in progress, registers the three local
   * receivers if absent, and refreshes the seek bar from whatever state is known.
   */
  @Override
  public void onStart() {
    super.onStart();

    // Read on each start, so a preference change made elsewhere applies on return.
    this.playerType = PodcastPreferences.getPlayerType(this);

    // Bind the AudioService to handle playback
    if (!serviceBound && !serviceStarting) {
      // Set before bindService so a second onStart during the bind does not bind twice.
      serviceStarting = true;

      // BIND_AUTO_CREATE creates the service if needed; the START action and player type travel
      // with the bind intent.
      Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START",null,this,AudioService.class);
      intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
      final ServiceConnection connection = serviceConnection;
      bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only when its field is null, and onStop unregisters it and nulls
    // the field, so there is one registration per start.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
      filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
      filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
      filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        // Local broadcasts stay inside the app process.
        broadcastManager.registerReceiver(audioReceiver,filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver,filter);
      }
    }
    // Load, expand, save and error results from the playlist manager arrive here.
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71218.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71218.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71218.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71218.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver,filter);
      }
    }
    // Before the service connects, this disables the seek bar and shows the no-track state.
    updateRefreshSeekBar();
  }

  /**
   * Saves an expandable list unless the manager is already saving or expanding, stops the cache
   * task, unbinds the service, unregisters the receivers and drops cached views.
   */
  @Override
  public void onStop() {
    super.onStop();

    // Skipped during a save or expand so a second save does not overlap it.
    if (playlistExpandable && !Audio71218_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    // Cancelled here so a background pass does not run on a stopped screen.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // serviceStarting is reset only here, together with the unbind; serviceBound is cleared
    // directly without waiting for onServiceDisconnected.
    if (serviceBound) {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceStarting = false;
    }

    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Cleared so the next lookup fetches the current views after a restart.
    trackTitleView = null;
    seekBar = null;

    // Collapses the refresh progress and clears progressPending.
    hideRefreshAction();
  }

  /**
   * Called with the toolbar swatch colours. A text colour of -1 leaves the controls background
   * unchanged, and the title colour goes through applyToolbarColors, where -1 selects the theme
   * colour.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchText, int swatchTitle) {
    // -1 means no swatch text colour is available.
    if (swatchText != -1) {
      toolbarColor = swatchText;

      LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
      if (controlsView != null) {
        controlsView.setBackgroundColor(toolbarColor);
      }
    }

    // Runs even without a text colour, so the control tints are always set here.
    applyToolbarColors(swatchTitle);
  }

  @Override
  protected void onUserLeaveHint () {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  ////////////////////////
  // Broadcast receivers
  ////////////////////////
  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * All service broadcasts are ignored unless our playlist is the one the service plays, so
     * another screen's playback never changes these controls.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // isPlaylistPlaying checks the service and playlist as well as the match.
      if (!isPlaylistPlaying()) {
        return;
      }

      if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {

        String value = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
        intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE",0);

        // valueOf throws IllegalArgumentException for an unknown state name and
        // NullPointerException when the extra is missing.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);

        switch (state) {
          // Preparing shows the new title, switches to pause, stops any blink, and zeroes the
          // progress before the duration is known.
          case Preparing:
            // Preparing to play
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            blinkStop();
            // Reset the progress bar
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          // Stopped blanks the title unless it already shows the no-track text.
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            blinkStop();

            // The no-track placeholder is left as it is; any other title is blanked.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          // updateRefreshSeekBar sets the duration and restarts the one-second poll.
          case Playing:
            updateRefreshSeekBar();
            updatePlayPauseButtons(true);
            blinkStop();
            break;
          // Paused shows play and starts the elapsed-time blink.
          case Paused:
            updatePlayPauseButtons(false);
            blinkStart();
            break;
          default:
            break;
        }

        // Notify the list view adapter of the PlaybackState change
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The rows show a per-track state, so the whole list is redrawn on each change.
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
        // Pushed positions update the bar between polls, including while paused.
        if (seekBar != null) {
          int pos = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);

          seekBar.setProgress(pos);
          setCurrentTimeText(TimeFormatter.format(pos));
        }
      }
      else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no-track string. Non-empty text while stopped becomes blank,
        // unless the placeholder is already shown.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
            statusText != null && !statusText.equals(getString(R.string.no_track))) {
          // A title arriving after a stop is blanked, matching what the Stopped case does.
          nowPlayingText = "";
        }
        setTrackTitle(nowPlayingText);
      }
      else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to update
      }
      else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
        // Errors replace the title line; a null message leaves it unchanged.
        String errorText = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
        if (errorText != null) {
          setTrackTitle(errorText);
        }
      }
    }
  }

  /**
   * Registered for the ringtone service's set and error actions; both branches of onReceive do
   * nothing.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Nothing to do
      }
      else if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action)) {
        // Nothing to do
      }
    }
  }

  /**
   * Applies playlist manager results. A load or expand replaces the list, keeping the current
   * shuffle and repeat modes, syncs it with the service and redraws. A missing saved list starts
   * an expand, and an expand error hides the progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // isServicePlaylist is computed before the list is replaced, so it asks whether the service
      // was playing the old list.
      if ("com.pridetia.quranaudiolengkap30juz.Audio71218.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // The manager has loaded our playlist
        boolean isServicePlaylist = audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
        // Save the shuffle and repeat modes
        Playlist.RepeatMode repeat = getRepeatMode();
        // The modes are read before the replacement, so the loaded list takes the current settings
        // rather than its own stored ones.
        Playlist.ShuffleMode shuffle = getShuffleMode();
        // Get the playlist from the manager
        Playlist loadedPlaylist = Audio71218_PlaylistManager.getCurrentPlaylist();
        // A null result leaves the current list in place and the UI unchanged.
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          // Sync with audio service
          syncServicePlaylist(playlist);

          // Reuses the adapter if there is one, scrolls to the saved position, and may autoplay.
          refreshPlaylistView();

          updateModeIcons();
          // Saves the loaded list back so the manager's saved copy matches the modes just applied.
          savePlaylist();

          // If the service was on our old list or had none, it now plays the new instance.
          if (isServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateRefreshSeekBar();

          // A paused track of the new list blinks, as after a service connection.
          if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
            // Restore blinker
            blinkStart();
          }
        }
      }
      else if ("com.pridetia.quranaudiolengkap30juz.Audio71218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Ask to expand the playlist
        expandPlaylist();
      }
      else if ("com.pridetia.quranaudiolengkap30juz.Audio71218.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // The expand result is handled like a load, except that nothing is saved here; the expand
        // intent asked the manager to save the list itself.
        boolean isServicePlaylist = audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
        // Save the shuffle and repeat modes
        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffle = getShuffleMode();
        // Get the playlist from the manager
        Playlist expandedPlaylist = Audio71218_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          // Sync with audio service
          syncServicePlaylist(playlist);

          refreshPlaylistView();

          updateModeIcons();

          if (isServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // Collapses the refresh progress even when the manager returned no list.
        hideRefreshAction();
      }
      else if ("com.pridetia.quranaudiolengkap30juz.Audio71218.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        ;
      }
      else if ("com.pridetia.quranaudiolengkap30juz.Audio71218.PlaylistManager.broadcast.ERROR".equals(action)) {
        PlaylistStatus status;
        // The status name is turned back into the enum; valueOf throws for an unknown name.
        String statusName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // Only ERROR_EXPANDING hides the progress; other error statuses leave it shown.
          status = PlaylistStatus.valueOf(statusName);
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
   * Its onReceive is empty, so any broadcast it receives is ignored.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

    }
  }

  /**
   * Background pass that reconciles cache entries for the playlist's tracks: it corrects download
   * flags against the files on disk, requeues queued downloads, marks stale playing entries as
   * stopped and records the live state of the current track. It returns whether any entry changed,
   * so the list is redrawn only when needed.
   */
  final class CacheRefreshTask extends AsyncTask {

    /**
     * The task reads the activity's playlist, services and recycler view through this field.
     */
    Audio71218 activity;

    @Override
    protected final void onCancelled() {
    }

    /**
     * The pass runs only when both the playlist and the cache service exist; it stops early when
     * the task is cancelled.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      // The playlist is read once into a local for the null check; the loops read
      // activity.playlist directly.
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;

      // Without the cache service there is nothing to reconcile, and the result is false.
      if (currentPlaylist != null && activity.audioCacheService != null) {
        // When caching is off, every downloaded flag is treated as false, because the files are
        // not used.
        boolean cachePrefOn = CacheSettings.isCacheEnabled();
        boolean autoDownloadPrefOn = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          // With the audio service connected, playback state is reconciled too; the branch without
          // it only corrects download flags.
          boolean isServicePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
          // When the service plays another list, an empty item is used, so no row counts as
          // current.
          AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int count = activity.playlist.size();
          // The cancel check on each pass lets cancel stop the loop between items.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem itemInfo = activity.playlist.getItem(i);
            if (itemInfo == null) {
              continue;
            }

            // interestingItem is true only for the row matching the service's current item.
            String uri = itemInfo.uri;

            // Is the current item an item of interest?
            boolean interestingItem = itemInfo.isSameAs(currentItem);

            // Cache heal the item
            if (activity.audioCacheService.contains(uri)) {
              // Example: an entry flagged downloaded whose file is gone, or with caching off, is
              // set to not downloaded. An entry in state DOWNLOADED without the flag becomes
              // downloaded if its file exists, or NONE if not.
              CacheItem data = activity.audioCacheService.getItem(uri);

              // Both branches make the flag and state agree with the file on disk.
              if (data.downloaded) {
                if (!(cachePrefOn && activity.cacheFileExists(data.fileName))) {
                  activity.audioCacheService.setDownloaded(uri, false);
                  changed = true;
                }
              } else if (data.state == CacheItem.CacheState.DOWNLOADED) {
                // The entry is marked changed in both outcomes, because either way its flag or
                // state was altered.
                if (cachePrefOn && activity.cacheFileExists(data.fileName)) {
                  activity.audioCacheService.setDownloaded(uri, true);
                } else {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }

              // The state is read from the CacheItem obtained before the corrections above. With
              // auto-download on, queued remote non-live items are requeued. A PLAYING or
              // STREAMING entry that is not the service's current track is set to STOPPED.
              CacheItem.CacheState oldState = data.state;

              // Requeuing is limited to remote, non-live tracks, the same rule the download menu
              // uses.
              if (autoDownloadPrefOn && oldState == CacheItem.CacheState.QUEUED) {
                // Requeue all queued items
                if (itemInfo.isRemote() && !itemInfo.type.isLiveStream()) {
                  activity.audioCacheService.downloadSimple(itemInfo.uri);
                }
              } else if ((oldState == CacheItem.CacheState.PLAYING || oldState == CacheItem.CacheState.STREAMING) &&
                  (!isServicePlaylist || !interestingItem)) {
                // Not our playlist or not the current track
                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                // The entry is flagged as changed so its row is redrawn with the new state.
                changed = true;
              }
            }

            // Refresh the current playing track's state
            if (isServicePlaylist && interestingItem) {
              // The current track gets STREAMING or PLAYING while playing, PAUSED while paused,
              // and no state change otherwise.
              CacheItem.CacheState state;
              // isStreaming tells a network stream from a cached file, which decides STREAMING or
              // PLAYING.
              if (activity.audioService.isPlaying()) {
                state = activity.audioService.isStreaming() ?
                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
              } else if (activity.audioService.isPaused()) {
                state = CacheItem.CacheState.PAUSED;
              } else {
                // A stopped or preparing service leaves the current entry as it is.
                continue;
              }
              activity.audioCacheService.setStatus(uri, state);
              changed = true;
            }
          }
        }
        else {
          // Without the audio service only the download flags are reconciled, using the same rules
          // as above.
          int count = activity.playlist.size();

          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem itemInfo = activity.playlist.getItem(i);

            if (itemInfo != null) {
              String uri = itemInfo.uri;

              // Cache heal the item
              if (activity.audioCacheService.contains(uri)) {
                CacheItem data = activity.audioCacheService.getItem(uri);

                // A consistent entry is skipped with continue, so changed is set only when a flag
                // or state was corrected.
                if (data.downloaded) {
                  if (cachePrefOn && activity.cacheFileExists(data.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setDownloaded(uri, false);
                } else {
                  // Only entries in state DOWNLOADED need checking when the flag is off.
                  if (data.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (cachePrefOn && activity.cacheFileExists(data.fileName)) {
                    activity.audioCacheService.setDownloaded(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }

      // Boxed into the Object result that onPostExecute unboxes.
      return changed;
    }

    /**
     * Runs on the main thread after the background pass and redraws the list only when entries
     * changed and the task was not cancelled.
     */
    @Override
    protected final void onPostExecute(Object result) {
      boolean changed = ((Boolean)result).booleanValue();

      // Also guards against a recycler view that is gone.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Returns "audio_event": the lowercased prefix followed by "_event".
   */
  private static String getAnalyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * The title shown in the toolbar also serves as the analytics title.
   */
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio71218_activity_title);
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
   * Class names of the parent screens, from a string-array resource.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  ////////////////////////////
  // AndromoActivity Methods
  ////////////////////////////
  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared static helper, passing this activity and the "material" argument.
    return helper.isReachable(this,"material");
  }

  /**
   *
   * @return True if the toolbar should be shown
   */
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Returns the display label for a RingtoneManager type used in error toasts.
   */
  private String getRingtoneTypeLabel(int type) {
    int id;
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
        // Callers pass only the three RingtoneManager types; any other value throws here.
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(id);
  }

  /**
   * Set the track title's text
   * @param text
   */
  private void setTrackTitle(String text) {
    // statusText is updated even when the view cannot be found, so the text is saved and restored
    // on rotation and compared in other methods.
    statusText = text;

    // The view is looked up lazily and dropped in onStop and playTrackAt, so a stale reference is
    // not reused.
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Asks the manager to expand the track resource arrays into a full playlist. It first seeds the
   * manager with an empty list carrying this screen's id and modes, then sends the resource ids
   * and asks for the result to be saved. The outcome arrives as PLAYLIST_EXPANDED or ERROR.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71218.PlaylistManager.action.EXPAND",null,
        getApplicationContext(), Audio71218_PlaylistManager.class);
    // No resource arrays are given to the expander here; the manager reads them from the ids
    // passed below.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.id = getClass().getName();
    // The manager's current list is replaced before the service is started, so the expand works on
    // this seed.
    Audio71218_PlaylistManager.setCurrentPlaylist(expander.build());
    // The four resource arrays must have matching lengths for the expansion to pair files, titles,
    // descriptions and types.
    intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71218_track_files);
    intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71218_track_titles);
    intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71218_track_descriptions);
    intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71218_track_types);
    intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71218_playlist.json");
    // With save-after-expanding set, the expanded list is written to the JSON file that a later
    // loadPlaylist reads.
    intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);
    startService(intent);

    // Shows the refresh progress until a broadcast hides it.
    showRefreshAction();
  }

  /**
   * Points the adapter at the current playlist, creating the adapter the first time, restores the
   * saved scroll position, then runs the same one-time autoplay rule as the service connection.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }

    // Reusing the adapter keeps its listeners and row layout; only the data source changes.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this,this,
          this,playlist, R.layout.audio_list_row_audio71218));
    }
    else {
      // Reuse the current adapter
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // Restores the scroll before autoplay, so a later scroll by autoplay is not undone.
    restoreListPosition();

    if (playlist != null && audioService != null) {

      // Autoplay runs here only if the service is already connected; otherwise the service
      // connection performs it.
      if (autoPlayTrack >= 0) {
        boolean isSameList = playlist.matches(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
          playTrackAt(autoPlayTrack);
        }

        // Autoplay only once
        autoPlayTrack = -1;
        autoPlayOnStart = false;
      }
      else if (autoPlayOnStart) {
        boolean isSameList = playlist.matches(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
          playTrackAt(0);
        }

        // Autoplay only once
        autoPlayOnStart = false;
      }
    }
  }

  /**
   * The modes are kept in a named preference file, separate from the per-activity preferences that
   * hold the list position.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * The stored preference is the first source. The playlist and service fallbacks run only when
   * loadRepeatModePref returns null, which needs getPrefs to return null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    // With no saved value the preference read returns OFF, not null.
    Playlist.RepeatMode mode = loadRepeatModePref();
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

  /**
   * Same lookup order as getRepeatMode, with SEQUENTIAL as the default when no preference has been
   * saved.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = loadShuffleModePref();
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

  /**
   * valueOf throws IllegalArgumentException if the stored name no longer matches an enum constant.
   */
  private Playlist.RepeatMode loadRepeatModePref() {
    SharedPreferences prefs = getPrefs();
    // The default OFF name is used when nothing has been stored yet.
    return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",Playlist.RepeatMode.OFF.name())) : null;
  }

  /**
   * Reads the key written by setShuffleMode.
   */
  private Playlist.ShuffleMode loadShuffleModePref() {
    SharedPreferences prefs = getPrefs();
    return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }

  /**
   * Uses the per-activity preferences, where saveListState writes the list index.
   */
  private void restoreListPosition() {
    // Restore the list scroll position
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);

    if (prefs != null) {
      // Defaults to the top row when nothing was saved.
      int index = prefs.getInt("listIndex",0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * Save list scroll position and current track
   */
  private void saveListState() {
    // Saves the first fully visible row, the playlist's playback state and its current index.
    // Without a layout manager nothing is written.
    int index=0;

    if (layoutManager != null) {
      index = layoutManager.findFirstCompletelyVisibleItemPosition();
      // NO_POSITION, when no row is fully visible, is stored as 0.
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }
    }
    else {
      return;
    }

    // These per-activity preferences are separate from the named file used for the modes.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putInt("listIndex", index);
        if (playlist != null) {
          // The playback state is stored by enum name.
          editor.putString("playerState", playlist.playbackState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        editor.commit();
      }
    }
  }

  /**
   * Fetches the seek bar lazily if onStop cleared it, then zeroes both the bar and the
   * elapsed-time text.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * True only when the service is bound, a playlist exists and the service's list matches ours, so
   * actions on our controls do not affect another screen's playback.
   */
  private boolean isPlaylistPlaying() {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  /**
   * Sets the local cursor, hands our playlist to the service and sends a play action for the
   * index. It binds the service if it is not bound, or otherwise refreshes the seek bar.
   */
  private void playTrackAt(int index) {
    if (playlist != null) {
      // The cursor is set even when no service is connected, so the row is highlighted while
      // nothing plays.
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    Intent intent;
    // The item comes from the adapter, so the index must be valid for the adapter's list; an
    // invalid index gives no item and nothing is sent.
    AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoStart(false);
        intent = new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX",index);

        startService(intent);
        // Dropped so the next title update fetches the view again.
        trackTitleView = null;

        // When the service is not bound, the play intent is also used to bind. The seek bar is
        // then refreshed by onServiceConnected.
        if (!serviceBound) {
          serviceStarting = true;
          bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
          updateRefreshSeekBar();
        }
      }
    }
  }

  /**
   * Expands the refresh item's action view to show progress, or, if the menu is not built yet,
   * sets progressPending so onCreateOptionsMenu shows it later.
   */
  private void showRefreshAction() {
    boolean pending;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      pending = false;
    }
    else {
      // Set up to show the progress as soon as the refresh item is added to the menu
      pending = true;
    }
    progressPending = pending;
  }

  /**
   * Collapses the progress if the item exists and always clears progressPending, so a menu built
   * later does not show stale progress.
   */
  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressPending = false;
  }

  /**
   * Refresh the seek (progress) bar
   */
  private void updateRefreshSeekBar() {
    // The seek bar is looked up again on each call, since onStop nulls the field.
    this.seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }

    // When the service is missing or plays another list, the controls are reset to the idle,
    // no-track state and the list is redrawn.
    if (audioService == null || !isPlaylistPlaying()) {
      // Service is not yet created; disable the seekbar for now
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      blinkStop();

      // The redraw removes row highlights for a list that is no longer playing.
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }

      return;
    }
    // From here the service is connected and playing our list, so the bar accepts touches.
    seekBar.setEnabled(true);

    String timeText;
    // hasTrack decides whether the duration and position are meaningful; without a track the bar
    // stays at 0.
    if (audioService.hasTrack()) {
      seekBar.setMax(audioService.getDuration());

      // The title is taken from the service only when none is known yet or the placeholder is
      // shown, so an error message already on screen is kept.
      if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
        // Getting a fresh text view instance (like when restoring the state
        // or reattaching to AudioService)
        setTrackTitle(audioService.getNowPlayingText());
      }

      int progress = audioService.getCurrentPosition();
      // A position of -1 is shown as zero rather than passed to the formatter.
      if (progress != -1) {
        seekBar.setProgress(progress);
        timeText = TimeFormatter.format(progress);
      }
      else {
        seekBar.setProgress(0);
        timeText = "0:00";
      }
      setCurrentTimeText(timeText);

      int duration = audioService.getDuration();
      // An unknown duration of -1 shows "0:00".
      timeText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
      setTotalTimeText(timeText);

      if (audioService.isPlaying()) {
        // Keep the seek bar position updated while playing
        seekBar.postDelayed(seekRunnable, 1000);
      }
    }
    else {
      // Show empty progress
      seekBar.setProgress(0);
    }

    // A new listener is set on each call, replacing the previous one.
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
        // Only user drags seek; the progress updates made by code pass fromTouch false and are
        // ignored.
        if (fromTouch && audioService != null) {
          if (isPlaylistPlaying()) {
            audioService.seekTo(progress);
          }
          setCurrentTimeText(TimeFormatter.format(progress));
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        // Ignored
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        // Ignored
      }
    });

    // Updates the buttons from the live playing flag; updatePlayPauseButtons checks again that the
    // list is ours.
    updatePlayPauseButtons(audioService.isPlaying());
  }

  /**
   * Stores the current playlist in the manager and asks it to write the JSON file; the manager
   * later reports PLAYLIST_SAVED.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71218.PlaylistManager.action.SAVE",null,this, Audio71218_PlaylistManager.class);
    intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71218_playlist.json");
    // The manager reads the list from this static slot rather than from the intent, so it must be
    // set before startService.
    Audio71218_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Reads both modes through the preference-first getters, so the icons show the stored settings.
   */
  private void updateModeIcons() {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  /**
   * Start blinking the current time.
   */
  private void blinkStart() {
    // The blinker field is set at construction, so this check does not skip in practice.
    if (blinker != null) {
      blinker.start();
    }
  }

  /**
   * Completely stop blinking.
   */
  private void blinkStop() {
    // Returns early, leaving the blinker untouched, when the time view has not been looked up yet.
    if (blinker == null || currentTimeView == null) {
      return;
    }
    blinker.stop();
    currentTimeView.setVisibility(View.VISIBLE);
  }

}

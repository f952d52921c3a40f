/*
 * Shows a list of audio tracks defined in resource arrays, binds to a playback service and a cache
 * service, and drives play, pause, seek, shuffle and repeat from its own controls. The playlist is
 * either built in place from the resources or, when the track list is expandable, loaded, expanded
 * and saved by a separate playlist manager service whose broadcasts PlaylistManagerReceiver
 * handles. When the playback service connects, this screen and the service reconcile their
 * playlists, and AudioServiceReceiver turns the service's state broadcasts into seek bar, time,
 * title and button updates, but only while the service plays this screen's list. Context menu
 * actions set a track as ringtone, notification or alarm sound after a write-settings and storage
 * permission chain, share text, manage downloads, or open a track info dialog filled by background
 * metadata tasks. Shuffle and repeat modes are kept in shared preferences and copied into both
 * this screen's list and the service's list.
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

/**
 * Implements the click, item click and context menu callbacks itself, so the transport buttons,
 * the playlist adapter and the per-track context menu all route back into this class; that is why
 * the adapter is constructed with this activity passed as context and as both listeners.
 */
public class Audio71289
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean ready = true;
  /**
   * Static and so shared by every instance; isParentReachable asks it whether the parent screen
   * can be reached, passing the key "material".
   */
  private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
  /**
   * Toolbar background colour reported by onToolbarSwatchReady and copied onto the music controls
   * bar; it keeps its default of zero until a swatch other than -1 arrives.
   */
  private int toolbarColor;
  /**
   * Last text handed to setTrackTitle, kept even when the title view is missing; it is saved in
   * onSaveInstanceState and compared with the no_track string to decide whether the service's
   * now-playing text may replace the title.
   */
  private String statusText;
  /**
   * Playback service taken from its binder in onServiceConnected and dropped in onDestroy; while
   * it is null the transport buttons and most context actions do nothing.
   */
  private AudioService audioService;
  /**
   * Receivers are created and registered with the local broadcast manager in onStart and
   * unregistered and set back to null in onStop; the null checks in onStart keep a receiver from
   * being registered twice.
   */
  private AudioServiceReceiver audioReceiver;
  private boolean cacheBound;
  /**
   * Cache service taken from cacheConnection; download, cancel, restart and delete actions call it
   * directly when it is set, and download and delete fall back to intents for AudioCacheService
   * when it is null.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Cache sync task; onStop cancels it and clears the field.
   */
  private Audio71289.CacheSyncTask infoTask;
  /**
   * Root view of the track info dialog, inflated when dialog 2 is first created and reused
   * afterwards by onPrepareDialog and onSaveInstanceState.
   */
  private View trackInfoView;
  /**
   * Track info dialog content. These fields are written by fillStreamInfo, the asset error path or
   * the metadata callbacks, read by onPrepareDialog, and saved in onSaveInstanceState so the
   * dialog can be rebuilt with the same text after recreation; trackInfoScrollY is the
   * description's vertical scroll offset.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched while progress dialog 3 is up; onPrepareDialog reads it to
   * pick a metadata task, and it is parcelled on save so the fetch starts again after the activity
   * is recreated.
   */
  AudioItem pendingItem;
  /**
   * Running metadata task; cancelled and cleared when the progress dialog is cancelled or the
   * activity is destroyed, and cleared by showTrackInfo as soon as stream results arrive.
   */
  TrackInfoTask currentTask;
  /**
   * Uri compared by hasNewBadHtml; while it equals a live stream's uri, opening that stream's info
   * skips the metadata fetch and shows empty metadata at once. Being volatile, a write made on one
   * thread is seen by reads on others.
   */
  volatile String lastBadHtml;
  /**
   * True when the track resources need the playlist manager to load or expand them; it decides
   * whether onCreate builds the list in place, whether onRestart reloads it and whether onStop
   * saves it.
   */
  private boolean playlistExpandable;
  /**
   * Set in onCreate only on a fresh start that did not come from a notification; refreshList or
   * onServiceConnected consumes it once, playing track 0 if the service is idle.
   */
  private boolean autoPlayPending;
  /**
   * Set while a non-configuration instance is being retained and reset in onPause.
   */
  private boolean retainingConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh action from the options menu; null before the menu is built or when the menu has no
   * refresh entry, in which case animation requests are only remembered in refreshAnimating.
   */
  private MenuItem refreshMenuItem;
  /**
   * Set when a refresh animation was asked for before the menu item existed; onCreateOptionsMenu
   * starts the animation at that point. Saved and restored as StartProgressWhenActionReady.
   */
  private boolean refreshAnimating;
  /**
   * Whether the options menu keeps its refresh entry; it is set from the expandable check in
   * onCreate or restored from the bundle.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog should be on screen; the dialog's OK and cancel handlers
   * clear it, and onPrepareDialog fills the dialog only while it is set.
   */
  boolean showingTrackInfo;
  /**
   * The list this screen shows; after binding it may be replaced by the service's own instance
   * when the two match, so both then share current index, order and playback state.
   */
  private Playlist playlist;
  /**
   * Cleared together with cacheBound when the cache service disconnects.
   */
  private CacheSession pendingCache;
  /**
   * The views below are looked up lazily on first use; onStop sets seekBar and titleView back to
   * null so they are found again on the next use.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Resource id of the app name used in fallback share text; -1 until onCreate resolves it.
   */
  int appNameResId = -1;
  /**
   * Request code and playlist index of a ringtone, notification or alarm request waiting on a
   * permission prompt; the codes are 1, 2 and 3, and -1 in both fields means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingRequestAux = -1;
  /**
   * Read from podcast preferences each time the screen starts.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One toast reused for every short message, so a new message replaces the text of the one
   * showing instead of queueing behind it.
   */
  private Toast toast = null;
  /**
   * Tint for the transport controls, title and time labels; applyThemeColors replaces both this
   * and iconColor, and onCreate calls it.
   */
  private int accentColor = -536870913;
  private int iconColor = -536870913;
  /**
   * serviceBound is true from onServiceConnected until unbinding in onStop; bindingStarted is set
   * when bindService is called and reset in onStop.
   */
  private boolean serviceBound = false;
  private boolean bindingStarted = false;
  /**
   * Switches for the per-track context menu entries; the same flags are checked again when an
   * entry is chosen.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  /**
   * Whether the share action stays in the options menu; when false onCreateOptionsMenu removes it.
   */
  private boolean shareMenuEnabled = true;
  /**
   * Visibility the next blink tick applies to the current time label; it flips after every tick.
   */
  private boolean blinkVisible = false;
  /**
   * Handler tied to the looper of the thread that constructs the activity, which is the main
   * thread; dialog swaps after metadata arrives are posted through it so dialogs are shown and
   * removed on that thread.
   */
  private final Handler mainHandler = new Handler();
  /**
   * Display rotation recorded once in onCreate.
   */
  private int displayRotation = -1;
  /**
   * Track index from the launch intent's AutoPlayTrack extra, -1 when absent; read only on first
   * creation and consumed once by refreshList or onServiceConnected.
   */
  private int autoPlayTrack = -1;
  /**
   * Connection to the playback service. On connect it reconciles this screen's playlist with the
   * one the service holds and then runs any pending auto-play request.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder is expected to be a ServiceBinder holding a reference to the service; the cast
      // fails for any other binder.
      Audio71289.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
      Audio71289.this.serviceBound = true;
      // Draws the controls from the service's state before the playlists are reconciled.
      Audio71289.this.updatePlaybackUi();
      // If the service is paused on this screen's list, the current time label resumes blinking.
      if ((Audio71289.this.audioService != null) && (Audio71289.this.isPlayingCurrentPlaylist()) && (Audio71289.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
        Audio71289.this.startBlink();
      }
      if ((Audio71289.this.playlist != null) && (Audio71289.this.audioService != null))
      {
        Playlist servicePlaylist = Audio71289.this.audioService.getPlaylist();
        // A service that already has a non-empty playlist keeps it; otherwise it takes this
        // screen's list.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          // When the lists match, this screen adopts the service's instance so the adapter shows
          // the service's current track and order; auto start stays off so handing over the list
          // does not itself start playback.
          if (Audio71289.this.playlist.matches(servicePlaylist))
          {
            Audio71289.this.playlist = servicePlaylist;
            Audio71289.this.audioService.startIndex = 0;
            Audio71289.this.audioService.setAutoStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter)Audio71289.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          // The service had no playlist or an empty one, so it gets this screen's list without
          // being started.
          Audio71289.this.audioService.setPlaylist(Audio71289.this.playlist);
          Audio71289.this.audioService.startIndex = 0;
          Audio71289.this.audioService.setAutoStart(false);
        }
        // Auto-play may start only when the service is stopped, or paused on a different list. For
        // example, a service paused on this same list gives mayPlay false, so its paused track is
        // not restarted.
        boolean samePlaylist = Audio71289.this.playlist.matches(Audio71289.this.audioService.getPlaylist());
        boolean mayPlay = (Audio71289.this.audioService.isStopped()) || ((Audio71289.this.audioService.isPaused()) && (!samePlaylist));
        // A requested track wins over the generic auto-play of track 0. Both requests are cleared
        // whether or not playback started, so auto-play runs at most once per launch.
        if (Audio71289.this.autoPlayTrack >= 0)
        {
          if (mayPlay) {
            Audio71289.this.playTrack(Audio71289.this.autoPlayTrack);
          }
          Audio71289.this.autoPlayTrack = -1;
          Audio71289.this.autoPlayPending = false;
        }
        else if (Audio71289.this.autoPlayPending)
        {
          if (mayPlay) {
            Audio71289.this.playTrack(0);
          }
          Audio71289.this.autoPlayPending = false;
        }
      }
      Audio71289.this.updateModeIndicators();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its last value until onDestroy.
      Audio71289.this.serviceBound = false;
    }
  };
  /**
   * Connection to the cache service; once connected, the cache data is loaded before any cache
   * action uses it.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      Audio71289.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      Audio71289.this.cacheBound = true;
      // The shared cache file is loaded first, then this screen's own cache file name is passed to
      // mergeAndDelete.
      Audio71289.this.audioCacheService.load("audio_cache.dat");
      Audio71289.this.audioCacheService.mergeAndDelete("Audio71289_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Both the bound flag and pendingCache are reset, but audioCacheService keeps its last
      // value.
      Audio71289.this.cacheBound = false;
      Audio71289.this.pendingCache = null;
    }
  };
  // Toggles the current time text on and off while playback is paused.
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      // Ticks do nothing until the label has been looked up.
      if (Audio71289.this.currentTimeView != null)
      {
        // INVISIBLE keeps the label's space, so the
        // layout does not shift while blinking.
        if (Audio71289.this.blinkVisible) {
          Audio71289.this.currentTimeView.setVisibility(View.VISIBLE);
        } else {
          Audio71289.this.currentTimeView.setVisibility(View.INVISIBLE);
        }
        // Flipping after applying makes consecutive ticks alternate between shown and hidden.
        Audio71289.this.blinkVisible = !Audio71289.this.blinkVisible;
      }
    }
  });
  /**
   * Once-a-second refresher for the seek bar and current time label. It reschedules itself only
   * while the service reports playing, so the loop ends at the first tick after playback pauses or
   * stops; updatePlaybackUi starts it.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio71289.this.audioService != null)
      {
        if (Audio71289.this.seekBar != null)
        {
          int position = Audio71289.this.audioService.getCurrentPosition();
          // A position of -1 means none is known; the label then shows 0:00.
          if (position != -1)
          {
            Audio71289.this.seekBar.setProgress(position);
            Audio71289.this.setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            Audio71289.this.seekBar.setProgress(position);
            Audio71289.this.setCurrentTimeText("0:00");
          }
          if (Audio71289.this.audioService.isPlaying()) {
            Audio71289.this.seekBar.postDelayed(Audio71289.this.progressUpdater, 1000L);
          }
        }
      }
    }
  };
  
  /**
   * Builds share text for a track: the title, then artist, album and year in parentheses joined by
   * commas, skipping empty parts. Example: title Intro, empty artist, album Part 1 and empty year
   * give Intro (Part 1). A remote item appends a space and its uri, and with no title the uri
   * alone is used. The result is always wrapped in the listening_to string, even for a null item.
   */
  private String buildListeningText(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // Parentheses are added only when at least one of artist, album or year is present, and
        // the branches keep a comma from ever leading the list.
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (!hasAlbum)
          {
            if (hasYear) {
              details = details + year;
            }
          }
          else
          {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        // The title is never empty at this point, so a space always separates it from the uri.
        if (item.isRemote()) {
          text = (title.length() > 0 ? title + " " : title) + item.uri;
        } else {
          text = title;
        }
      }
      else
      {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }
  
  /**
   * Storage step of setting a sound: with write access already granted it acts at once; otherwise
   * it asks, showing an explanation dialog first when the platform advises one. The request code
   * and index are stored first so onRequestPermissionsResult can finish the job after the prompt.
   */
  private void requestStoragePermission(int requestCode, int itemIndex)
  {
    this.pendingRequestCode = requestCode;
    this.pendingRequestAux = itemIndex;
    // A result other than PERMISSION_GRANTED means storage writing still has to be granted.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      // With a rationale, the system prompt appears only after the user confirms the explanation;
      // any other answer drops the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            // Any other button, or cancelling the dialog,
            // drops the pending request.
            case DialogInterface.BUTTON_POSITIVE: 
              // The system prompt's answer comes back to onRequestPermissionsResult with the
              // stored request code.
              ActivityCompat.requestPermissions(Audio71289.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio71289.this.pendingRequestCode);
              return;
            default: 
              Audio71289.this.pendingRequestCode = -1;
              Audio71289.this.pendingRequestAux = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Audio71289.this.pendingRequestCode = -1;
            Audio71289.this.pendingRequestAux = -1;
          }
        });
        return;
      }
      // No explanation needed, so the system prompt is shown directly; the pending fields stay set
      // until onRequestPermissionsResult clears them.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      return;
    }
    // Already granted: the request code maps to a ringtone type. Code 3 becomes type 4, the alarm
    // type in getRingtoneTypeName, while codes 1 and 2 pass through unchanged.
    switch (requestCode)
    {
    case 1: 
      setAsRingtoneOrSound(itemIndex, 1);
      break;
    case 2: 
      setAsRingtoneOrSound(itemIndex, 2);
      break;
    case 3: 
      setAsRingtoneOrSound(itemIndex, 4);
      break;
    default: 
      break;
    }
    // The request has been handled immediately, so nothing stays pending.
    this.pendingRequestCode = -1;
    this.pendingRequestAux = -1;
  }
  
  /**
   * Asks the playlist manager to load the saved playlist file; the answer comes back as a
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. maxAgeMillis travels with the file name;
   * callers pass 86400000, which is one day, or 0.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent loadIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71289.PlaylistManager.action.LOAD", null, this, Audio71289_PlaylistManager.class);
    loadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71289_playlist.json");
    loadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
  }
  
  /**
   * Fills the track info fields for a live stream. With metadata, the title gets the current
   * stream title two line breaks below it and the status block lists online state, listeners,
   * peak, maximum and bitrate on separate lines; without it, only the item's title and description
   * are kept.
   */
  private void fillStreamInfo(AudioItem item, TrackMetadata metadata)
  {
    String shoutcast;
    // TrackMetadata.empty() is compared by identity, so only that very object counts as no
    // metadata.
    if ((metadata != null) && (metadata != TrackMetadata.empty()))
    {
      String separator = System.getProperty("line.separator");
      this.trackInfoTitle = metadata.getStreamTitle().length() > 0 ? item.title + separator + separator + metadata.getStreamTitle() : item.title;
      shoutcast = new StringBuilder()
        .append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
        .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
        .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator)
        .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
    }
    else
    {
      this.trackInfoTitle = item.title;
      shoutcast = "";
    }
    this.trackInfoShoutcast = shoutcast;
    // Artist, album and year are blanked so onPrepareDialog hides their sections for streams.
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }
  
  /**
   * Receives stream metadata for an item. The fetch state is cleared at once, then the dialog swap
   * is posted to the handler's thread so the progress dialog closes before the info dialog opens.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
  {
    this.currentTask = null;
    this.pendingItem = null;
    if (this.mainHandler != null) {
      this.mainHandler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // removeDialog drops the progress dialog so a later showDialog(3) builds it fresh;
          // showDialog(2) runs onPrepareDialog, which reads the fields filled just before.
          Audio71289.this.removeDialog(3);
          Audio71289.this.fillStreamInfo(item, metadata);
          Audio71289.this.trackInfoScrollY = 0;
          Audio71289.this.showingTrackInfo = true;
          Audio71289.this.showDialog(2);
          Audio71289.this.hasNewBadHtml(item.uri);
        }
      });
    }
  }
  
  /**
   * Sequential shows the plain shuffle icon in the inactive colour, shuffle keeps the drawable
   * already set and tints it with the accent colour, and any other value falls back to the
   * sequential look.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      int color;
      switch (shuffleMode)
      {
      case SEQUENTIAL: 
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = this.iconColor;
        break;
      case SHUFFLE: 
        color = this.accentColor;
        break;
      default: 
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Applies a shuffle mode to this screen's list and to the service's list, stores it in
   * preferences and shows the message if one is given.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      // The service's list is reshuffled only when it is not already in this list's order; when
      // onServiceConnected has made both the same object, the first shuffle already covers it and
      // the orders stay equal.
      if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((this.playlist == null) || (!servicePlaylist.hasSameOrder(this.playlist)))) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        // Stored by name under PLAYLIST_MODE, which loadShuffleMode turns back with valueOf;
        // commit writes synchronously before returning.
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * Off shows the plain repeat icon in the inactive colour, one-track the repeat-one icon in the
   * accent colour, and all-tracks the plain icon in the accent colour; in the all-tracks case the
   * tint applied at the end replaces the primary colour filter set first.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      int color;
      switch (repeatMode)
      {
      case OFF: 
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = this.iconColor;
        break;
      case ONE_TRACK: 
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = this.accentColor;
        break;
      case ALL_TRACKS: 
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        color = this.accentColor;
        break;
      default: 
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * The mode goes to the service first, then to this list, the icon and preferences under
   * REPEAT_MODE, and the message is shown if one is given.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * OK and Cancel share one click listener, which tells them apart by its which argument;
   * dismissing by back or an outside touch reaches the cancel listener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }
  
  private void updatePlayPauseButtons(boolean playing)
  {
    // Pause is shown only while the service is playing this screen's list; in every other case
    // Play is shown.
    boolean showPause = (playing) && (isPlayingCurrentPlaylist());
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null)
    {
      if (showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null)
    {
      if (showPause)
      {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }
  
  /**
   * True only when the cache service is bound, the name is non-empty and a file exists at the path
   * the service gives for that name.
   */
  private boolean isCachedFileAvailable(String name)
  {
    return (this.audioCacheService != null) && (name != null) && (name.length() > 0) && (new File(this.audioCacheService.getFilePath(name)).exists());
  }
  
  /**
   * True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null every
   * non-null uri counts as new.
   */
  private boolean hasNewBadHtml(String url)
  {
    return (url != null) && (!url.equals(this.lastBadHtml));
  }
  
  /**
   * Write-settings step of setting a sound: after the user confirms, it opens the system screen
   * for this package with request code 50, and onActivityResult continues with the storage step.
   */
  private void requestWriteSettingsPermission(int requestCode, int itemIndex)
  {
    this.pendingRequestCode = requestCode;
    this.pendingRequestAux = itemIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_POSITIVE: 
          Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          // The package uri targets this app's own entry in the settings screen.
          settingsIntent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
          Audio71289.this.startActivityForResult(settingsIntent, 50);
          return;
        default: 
          Audio71289.this.pendingRequestCode = -1;
          Audio71289.this.pendingRequestAux = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Audio71289.this.pendingRequestCode = -1;
        Audio71289.this.pendingRequestAux = -1;
      }
    });
  }
  
  // Hands the loaded playlist to the service, keeping the service's current track selected.
  private void selectWithPlaylist(Playlist newPlaylist)
  {
    // Nothing happens without a bound service or a new list.
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        // When the service still holds this screen's current list, the index matching is skipped
        // and the new list is handed over with its own index.
        if (!servicePlaylist.isEqualTo(this.playlist))
        {
          // A service list that does not match the new one belongs to other content, so the
          // service is left untouched.
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          // Keeps the service's index if its item there is the one playing; otherwise finds the
          // playing item in the new list, first as an item and then by uri. Example: the playing
          // entry moved from index 3 to 5 in the reloaded list, so indexOf or indexOfUri gives 5.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          // An index of -1 or out of range leaves the new list's current index unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes on the service's playback state before it is handed over, and
        // startIndex is reset to 0 as at every other hand-over.
        newPlaylist.playbackState = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startIndex = 0;
    }
  }
  
  /**
   * Null or empty messages are ignored.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }
  
  /**
   * Colours the controls. A color of -1 means derive the accent from the toolbar theme's primary
   * colour, and without a toolbar theme the previous accent stays. Shuffle and repeat use an
   * inactive variant of the accent computed from the theme, or the accent itself when there is no
   * theme; play, pause, previous, next, the title and both time labels take the accent.
   */
  private void applyThemeColors(int color)
  {
    if (color == -1)
    {
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
        color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
        this.accentColor = color;
      }
    }
    else
    {
      this.accentColor = color;
    }
    this.iconColor = this.accentColor;
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      this.iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);
    }
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(this.accentColor);
    }
    TextView timeCurrent = (TextView)findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(this.accentColor);
    }
    ImageView prevView = (ImageView)findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView)findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotal = (TextView)findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(this.accentColor);
    }
  }
  
  /**
   * Last step of setting a sound. It checks storage, playlist, index, that the item is not a live
   * stream and, for a ringtone, that the device has telephony, showing a toast for the first
   * failed check. When all pass it starts SetRingtoneService with the item, the playlist folder
   * and the type, where 1 is ringtone, 2 notification and 4 alarm.
   */
  private void setAsRingtoneOrSound(int index, int ringtoneType)
  {
    if (isExternalStorageMounted())
    {
      if (this.playlist != null)
      {
        AudioItem item;
        if (this.playlist.isValidIndex(index)) {
          item = this.playlist.getItem(index);
        } else {
          item = null;
        }
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          // Type 1 is the ringtone, which needs a phone; notification and alarm sounds do not.
          if ((!hasTelephony()) && (ringtoneType == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
  }
  
  private void setTotalTimeText(String text)
  {
    if (this.totalTimeView == null) {
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(text);
    }
  }
  
  /**
   * Plays a row: marks it current in this list, hands the whole list to the service and sends the
   * play action with the track index. Nothing happens unless the adapter has an item at that index
   * and the service is bound.
   */
  private void playTrack(int index)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    if (((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startIndex = 0;
      this.audioService.setAutoStart(false);
      Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", index);
      startService(playIntent);
      // Dropping the cached title view makes updatePlaybackUi look it up again and replace the
      // title with the service's now-playing text.
      this.titleView = null;
      // If the connection is not live, binding with the same intent brings the UI update through
      // onServiceConnected instead.
      if (!this.serviceBound)
      {
        this.bindingStarted = true;
        bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updatePlaybackUi();
    }
  }
  
  private void setCurrentTimeText(String text)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(text);
    }
  }
  
  /**
   * Builds the analytics event name, which comes out as audio_event.
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * Maps a ringtone type to its display name for toasts: 1 ringtone, 2 notification sound, 4 alarm
   * sound; any other value throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    int resId;
    if (ringtoneType != 4)
    {
      switch (ringtoneType)
      {
      case 1: 
        resId = R.string.ringtone;
        break;
      case 2: 
        resId = R.string.notification_sound;
        break;
      default: 
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
      }
    }
    else
    {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }
  
  /**
   * statusText is updated even when the view is not found, so the text still reaches
   * onSaveInstanceState.
   */
  private void setTrackTitle(String text)
  {
    this.statusText = text;
    if (this.titleView == null) {
      this.titleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.titleView != null) {
      this.titleView.setText(text);
    }
  }
  
  /**
   * Asks the playlist manager to build the playlist from the four track resource arrays. A
   * playlist carrying this screen's id, stored modes and owner class is first set as the manager's
   * current playlist, the manager is told to save after expanding, the result comes back as
   * PLAYLIST_EXPANDED, and the refresh animation runs meanwhile.
   */
  private void expandPlaylist()
  {
    Intent expandIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71289.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio71289_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.id = "Audio71289/playlist_496147_504518_71289";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio71289_PlaylistManager.setCurrentPlaylist(builder.build());
    expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71289_track_files);
    expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71289_track_titles);
    expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71289_track_descriptions);
    expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71289_track_types);
    expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71289_playlist.json");
    expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    showRefreshAnimation();
  }
  
  /**
   * Binds this.playlist to the list view, creating the adapter on first use, restores the saved
   * scroll position and then runs any pending auto-play once the service is bound. Without a
   * service the requests stay for onServiceConnected to handle.
   */
  private void refreshList()
  {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null)
    {
      // The activity serves as context and as both the click and the context menu listener; each
      // row uses the audio71289 row layout.
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio71289));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    restoreListPosition();
    if ((this.playlist != null) && (this.audioService != null))
    {
      // Same rule as onServiceConnected: a requested track wins, and playback starts only when the
      // service is stopped or paused on another list.
      if (this.autoPlayTrack >= 0)
      {
        boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      }
      else
      {
        // Nothing is pending, so the method returns before the flag reset below.
        if (!this.autoPlayPending) {
          return;
        }
        boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrack(0);
        }
      }
      this.autoPlayPending = false;
    }
  }
  
  /**
   * Preferences file for shuffle and repeat modes, named for the audio activity, unlike the
   * per-activity preferences that hold the list position.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
  }
  
  /**
   * The stored preference wins; the playlist, then the service, then OFF are used only when the
   * preferences object itself is null. Because loadRepeatMode defaults a missing key to OFF, a
   * first run reads OFF.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = loadRepeatMode();
    if (repeatMode == null)
    {
      if (this.playlist != null) {
        repeatMode = this.playlist.repeatMode;
      } else if (this.audioService != null) {
        repeatMode = this.audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }
  
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = loadShuffleMode();
    if (shuffleMode == null)
    {
      if (this.playlist != null) {
        shuffleMode = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        shuffleMode = this.audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }
  
  /**
   * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode constant
   * name.
   */
  private Playlist.RepeatMode loadRepeatMode()
  {
    SharedPreferences preferences = getPrefs();
    return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
  }
  
  private Playlist.ShuffleMode loadShuffleMode()
  {
    SharedPreferences preferences = getPrefs();
    return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }
  
  /**
   * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
   */
  private void restoreListPosition()
  {
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null)
    {
      int position = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(position);
      }
    }
  }
  
  /**
   * Saves the first fully visible row, or 0 when no row is fully visible, together with this
   * list's playback state and current track index.
   */
  private void saveListPosition()
  {
    if (this.layoutManager != null)
    {
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", position);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  /**
   * Zeroes the seek bar and current time label, looking up the bar first if needed.
   */
  private void resetSeekBar()
  {
    if (this.seekBar == null) {
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }
  
  /**
   * True when the service is bound and its list matches this screen's; most controls check this
   * before acting on the service.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist()));
  }
  
  /**
   * Write-settings access became a separate grant at Build.VERSION_CODES.M; earlier versions have
   * nothing to check.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }
  
  private boolean hasTelephony()
  {
    // A device without a TelephonyManager still counts as a phone; only PHONE_TYPE_NONE means
    // no telephony.
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  
  private void startBlink()
  {
    if (this.blinker != null) {
      this.blinker.start();
    }
  }
  
  /**
   * "mounted" is the value of Environment.MEDIA_MOUNTED.
   */
  private static boolean isExternalStorageMounted()
  {
    return "mounted".equals(Environment.getExternalStorageState());
  }
  
  /**
   * Expands the refresh action view when the item exists; otherwise sets refreshAnimating so
   * onCreateOptionsMenu starts the animation later.
   */
  private void showRefreshAnimation()
  {
    boolean startWhenReady;
    if (this.refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      startWhenReady = false;
    }
    else
    {
      startWhenReady = true;
    }
    this.refreshAnimating = startWhenReady;
  }
  
  /**
   * Collapses the action view if there is one and drops any deferred request.
   */
  private void stopRefreshAnimation()
  {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.refreshAnimating = false;
  }
  
  /**
   * Redraws the player controls from the service. While the service plays this list, the seek bar
   * is enabled with its maximum set to the track duration, the title, position and total time are
   * filled, and while playing the once-a-second updater is scheduled. Otherwise everything is
   * reset to the no-track state and the list is redrawn.
   */
  private void updatePlaybackUi()
  {
    // Looked up on every call, since onStop clears the cached bar.
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
    {
      if ((this.audioService != null) && (isPlayingCurrentPlaylist()))
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          // The service's text replaces the title only when no title view is cached, no status is
          // set or the status still reads no_track, so a message such as an error shown in the
          // title is kept.
          if ((this.titleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(this.audioService.getNowPlayingText());
          }
          int position = this.audioService.getCurrentPosition();
          String positionText;
          if (position != -1)
          {
            this.seekBar.setProgress(position);
            positionText = TimeFormatter.format(position);
          }
          else
          {
            this.seekBar.setProgress(0);
            positionText = "0:00";
          }
          setCurrentTimeText(positionText);
          int duration = this.audioService.getDuration();
          // A duration of -1 shows as 0:00.
          setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (this.audioService.isPlaying()) {
            // Starts the once-a-second updater one second from now; it keeps rescheduling itself
            // while the service is playing.
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        // A new listener replaces the previous one on each call.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            // Only drags by the user seek; setProgress calls from the updater also fire this
            // callback, with fromUser false, and are ignored.
            if ((fromUser) && (Audio71289.this.audioService != null))
            {
              if (Audio71289.this.isPlayingCurrentPlaylist()) {
                Audio71289.this.audioService.seekTo(progress);
              }
              Audio71289.this.setCurrentTimeText(TimeFormatter.format(progress));
            }
          }
          
          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}
          
          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
        return;
      }
      // The service is not bound or plays another list, so the controls show an idle state.
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      resetBlink();
      RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }
  
  /**
   * Hands this.playlist to the manager as its current playlist, then asks it to save to the same
   * file loadPlaylist reads; the answer arrives as PLAYLIST_SAVED.
   */
  private void savePlaylist()
  {
    Intent saveIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71289.PlaylistManager.action.SAVE", null, this, Audio71289_PlaylistManager.class);
    saveIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71289_playlist.json");
    Audio71289_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(saveIntent);
  }
  
  private void updateModeIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }
  
  /**
   * Stops blinking and forces the time label visible, so a stop or a new track never leaves it
   * hidden mid-blink.
   */
  private void resetBlink()
  {
    if ((this.blinker != null) && (this.currentTimeView != null))
    {
      this.blinker.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Negative indices from the adapter are ignored.
   */
  @Override
  public final void onItemClick(int index)
  {
    if (index < 0) {
      return;
    }
    playTrack(index);
    getEventName();
    getActivityTitleForAnalytics();
  }
  
  /**
   * Builds the per-track menu. The group id names the action (6 info, 1 ringtone, 2 notification,
   * 3 alarm, 4 share) and the item id carries the playlist index, which onContextItemSelected
   * reads back.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(index)))
    {
      AudioItem item = this.playlist.getItem(index);
      if (item != null)
      {
        // The info entry is offered only when the item exists; otherwise a generic header is used.
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry needs both its switch and a device with telephony.
      if ((this.ringtoneEnabled) && (hasTelephony())) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationEnabled) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmEnabled) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio71289_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected boolean isParentReachable()
  {
    return themeHelper.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  /**
   * Return from the write-settings screen, request 50: with access granted and a request pending,
   * the storage step continues; without access the pending request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingRequestCode != -1) && (this.pendingRequestAux != -1)) {
          requestStoragePermission(this.pendingRequestCode, this.pendingRequestAux);
        }
      }
      else
      {
        this.pendingRequestCode = -1;
        this.pendingRequestAux = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Dispatches the control buttons. Play hands over this list and plays its current index; pause
   * and stop forward the service's actions; previous and next go to the service while it plays
   * this list and otherwise only move this list's current track.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play)
    {
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startIndex = 0;
        Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        // Without a playlist, index 0 is sent.
        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
        startService(playIntent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (id == R.id.stop)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (id == R.id.prev)
    {
      // Not playing this list: previous only moves the highlighted track locally and redraws,
      // without starting playback.
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.next)
    {
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.indicator_shuffle)
    {
      // The shuffle button toggles between sequential and shuffle and shows a toast for the new
      // state.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        return;
      }
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat)
    {
      // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example ONE_TRACK
      // becomes ALL_TRACKS with the repeating all songs toast.
      Playlist.RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode)
      {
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
   * Handles a context menu choice. The item id is the playlist index and the group id the action;
   * an item id of -1 or an unknown group goes to the superclass, and every handled group returns
   * true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int itemId = menuItem.getItemId();
    if (itemId != -1)
    {
      int groupId = menuItem.getGroupId();
      // Group 6, the info entry, is handled after the switch.
      if (groupId != 6)
      {
        switch (groupId)
        {
        // Sound actions 1 to 3 first make sure settings may be written, then go through the
        // storage permission; each step stores the request so it can resume after a prompt.
        case 1: 
          if (this.ringtoneEnabled)
          {
            if (canWriteSettings()) {
              requestStoragePermission(1, itemId);
            } else {
              requestWriteSettingsPermission(1, itemId);
            }
          }
          break;
        case 2: 
          if (this.notificationEnabled)
          {
            if (canWriteSettings()) {
              requestStoragePermission(2, itemId);
            } else {
              requestWriteSettingsPermission(2, itemId);
            }
          }
          break;
        case 3: 
          if (this.alarmEnabled)
          {
            if (canWriteSettings()) {
              requestStoragePermission(3, itemId);
            } else {
              requestWriteSettingsPermission(3, itemId);
            }
          }
          break;
        case 4: 
          if (this.shareEnabled)
          {
            // Share builds text from the chosen track and sends it as plain text through
            // ACTION_SEND; a missing playlist or item only shows a toast.
            Intent shareIntent = null;
            if (this.playlist != null)
            {
              AudioItem selected = this.playlist.getItem(itemId);
              if (selected != null)
              {
                String text = buildListeningText(selected);
                String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : text;
                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;
        // Download then play: a play intent for AudioService naming the track, this playlist's id,
        // the playlist manager's prefix and a PendingIntent wrapping a load intent for the saved
        // playlist file is itself wrapped in a PendingIntent and passed as the download's autoplay
        // intent.
        case 11: 
          if (this.playlist != null)
          {
            AudioItem selected = this.playlist.getItem(itemId);
            if ((selected != null) && (selected.isDownloadable()) && (!selected.type.isLiveStream()))
            {
              // A fresh request code per PendingIntent keeps it from matching and reusing an
              // earlier PendingIntent made with the same code.
              int requestCode = IdGenerator.next();
              Playlist currentPlaylist = this.playlist;
              String title = selected.title;
              Intent playIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", itemId);
              playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
              if (currentPlaylist != null) {
                playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", currentPlaylist.id);
              }
              playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX", Audio71289_PlaylistManager.getActionPrefix());
              if ((title != null) && (!title.isEmpty())) {
                playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
              }
              Intent loadIntent = Audio71289_PlaylistManager.createLoadIntent(this, "Audio71289_playlist.json");
              playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
              PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
              if (autoplayIntent != null)
              {
                // A bound cache service is called directly; otherwise the same request goes out as
                // a DOWNLOAD intent with AUTOPLAY set.
                if (this.audioCacheService != null)
                {
                  this.audioCacheService.download(selected.uri, false, true, autoplayIntent);
                }
                else
                {
                  Intent downloadIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", selected.uri);
                  downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", autoplayIntent);
                  startService(downloadIntent);
                }
                getEventName();
                getActivityTitleForAnalytics();
                break;
              }
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
          break;
        case 12: 
          if (this.playlist != null)
          {
            AudioItem selected = this.playlist.getItem(itemId);
            // Live streams and items that are not downloadable are skipped.
            if ((selected != null) && (selected.isDownloadable()) && (!selected.type.isLiveStream()))
            {
              if (this.audioCacheService == null)
              {
                Intent downloadIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", selected.uri);
                downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                startService(downloadIntent);
                break;
              }
              this.audioCacheService.downloadSimple(selected.uri);
            }
          }
          break;
        // Cancel acts only when the cache service is bound.
        case 13: 
          if ((this.playlist != null) && (this.audioCacheService != null))
          {
            AudioItem selected = this.playlist.getItem(itemId);
            if (selected != null) {
              this.audioCacheService.cancelDownload(selected.uri);
            }
          }
          break;
        // Groups 14 and 15 both play the track.
        case 14: 
        case 15: 
          playTrack(itemId);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        case 16: 
          // Pause and stop act only when the chosen row is the current track of the list the
          // service is playing.
          if ((this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
          {
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
          }
          break;
        case 17: 
          if ((this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
          {
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
          }
          break;
        // Restart from the beginning: for the service's current track it seeks to 0 and resets the
        // stored progress; for any other track it only resets the stored progress, which needs the
        // cache service. The list is redrawn when something changed.
        case 18: 
          if ((this.audioService != null) && (this.playlist != null))
          {
            boolean changed = false;
            if ((this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
            {
              this.audioService.startIndex = 0;
              this.audioService.setAutoStart(false);
              this.audioService.seekTo(0);
              if (this.audioCacheService != null) {
                this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
              }
              changed = true;
            }
            else if (this.audioCacheService != null)
            {
              this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
              changed = true;
            }
            if (changed)
            {
              RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        // Delete goes to the bound cache service or, without one, out as a DELETE intent.
        case 19: 
          if (this.playlist != null)
          {
            AudioItem selected = this.playlist.getItem(itemId);
            if (selected != null)
            {
              if (this.audioCacheService == null)
              {
                Intent deleteIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", selected.uri);
                startService(deleteIntent);
                break;
              }
              this.audioCacheService.delete(selected.uri);
            }
          }
          break;
        default: 
          return super.onContextItemSelected(menuItem);
        }
      }
      else if (this.playlist != null)
      {
        AudioItem selected = this.playlist.getItem(itemId);
        if (selected != null)
        {
          // The progress dialog is shown, and onPrepareDialog starts the metadata fetch for
          // pendingItem.
          this.pendingItem = selected;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(menuItem);
  }
  
  /**
   * Sets up the screen: inflates the control bar, wires the buttons, restores saved state, works
   * out auto-play and gets the playlist, either built from resources or requested from the
   * playlist manager.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio71289_activity_title);
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // With View.NO_ID, the inflated layout keeps the id given in its own root.
      stub.setInflatedId(View.NO_ID);
      // If inflation gives nothing, the stub is hidden.
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.appNameResId == -1) {
      this.appNameResId = AppInfo.getAppNameResId(this);
    }
    boolean restoringTrackInfo;
    // Restores dialog and menu state; a saved pendingItem means a metadata fetch was running,
    // which counts as restoring track info.
    if (savedInstanceState != null)
    {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoringTrackInfo;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (this.pendingItem != null) {
        restoringTrackInfo = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        // The restored title is shown straight away.
        setTrackTitle(this.statusText);
      }
      this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    boolean fromNotification;
    if (intent != null)
    {
      // Only the first creation reads the auto-play extra, so recreation, for example after
      // rotation, does not play again.
      this.autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    else
    {
      fromNotification = false;
    }
    // Generic auto-play of track 0 happens on a fresh start only, and not when opened from a
    // notification.
    this.autoPlayPending = (savedInstanceState == null) && (!fromNotification);
    // While the manager is loading or expanding, this screen waits for its broadcast instead of
    // sending another request.
    if (!Audio71289_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio71289_track_types, R.array.Audio71289_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // One-day max age normally; 0 when the info dialog is shown or being restored.
        loadPlaylist((!this.showingTrackInfo) && (!restoringTrackInfo) ? 86400000L : 0L);
      }
      else
      {
        // A list that needs no expansion is built right here from the four resource arrays, with
        // the stored modes, and shown at once.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio71289/playlist_496147_504518_71289";
        Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Audio71289_track_files, R.array.Audio71289_track_titles, R.array.Audio71289_track_descriptions, R.array.Audio71289_track_types);
        trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        trackBuilder.shuffleMode = getShuffleMode();
        trackBuilder.repeatMode = getRepeatMode();
        trackBuilder.ownerClassName = getClass().getName();
        this.playlist = trackBuilder.build();
        refreshList();
      }
    }
    else
    {
      if (savedInstanceState == null) {
        // Only on first creation; after recreation these flags came from the bundle.
        this.needRefreshAction = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio71289_track_types, R.array.Audio71289_track_files));
      }
      // An expansion already running resumes the refresh animation.
      if (Audio71289_PlaylistManager.isExpanding(this)) {
        showRefreshAnimation();
      }
    }
    // The volume keys change media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    // Records the display rotation at creation time.
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      this.displayRotation = display.getRotation();
    }
    // -1 asks applyThemeColors to derive the accent from the toolbar theme.
    applyThemeColors(-1);
  }
  
  /**
   * Dialog 2 is the track info view and dialog 3 the indeterminate progress shown while metadata
   * loads; cancelling dialog 3 cancels the task and removes the dialog so it is built fresh next
   * time.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    case 2: 
      // Inflated without a parent because the alert dialog attaches it through setView.
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which)
        {
          Audio71289.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          Audio71289.this.showingTrackInfo = false;
        }
      }).create();
      break;
    case 3: 
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          if (Audio71289.this.currentTask != null)
          {
            Audio71289.this.currentTask.cancel(true);
            Audio71289.this.currentTask = null;
            Audio71289.this.pendingItem = null;
            Audio71289.this.removeDialog(3);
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
   * Inflates the options menu; the share action is shown on the toolbar when enabled, and the
   * refresh entry is kept only when needRefreshAction is set, starting a deferred animation at
   * that point.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.shareMenuEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.refreshAnimating) {
        showRefreshAnimation();
      }
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    // Hands over to the superclass overload that takes the inflater.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  /**
   * Stops any metadata task and forgets the service before the superclass tears the activity down.
   */
  @Override
  public void onDestroy()
  {
    if (this.currentTask != null)
    {
      this.currentTask.cancel(true);
      this.currentTask = null;
    }
    this.pendingItem = null;
    this.audioService = null;
    resetBlink();
    super.onDestroy();
  }
  
  /**
   * Options menu actions. Repeat items need a playlist; the share action builds text from the
   * service's now-playing track, or from this list's current track when the service has none.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean handled;
    switch (menuItem.getItemId())
    {
    case R.id.goto_current_track: 
      // Always answers with the no current track toast.
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh: 
      // The list position is saved before the list is rebuilt.
      saveListPosition();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share: 
      String text = "";
      // Example: now-playing text Title and a remote current item at uri u give the listening_to
      // text for Title followed by a space and u.
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String trackTitle = this.audioService.getNowPlayingText();
        if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, trackTitle);
        }
        AudioItem currentItem = this.audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.isRemote()))
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + currentItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        text = buildListeningText(this.playlist.getCurrentItem());
      }
      // Falls back to the app name when no text was built.
      String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : text;
      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(shareIntent);
      handled = true;
      break;
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop: 
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      handled = true;
      break;
    default: 
      handled = false;
      break;
    }
    return (handled) || (super.onOptionsItemSelected(menuItem));
  }
  
  /**
   * Saves the scroll position and current track each time the screen leaves the foreground.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    saveListPosition();
    this.retainingConfig = false;
  }
  
  /**
   * Dialog 2 gets its sections filled from the track info fields; dialog 3 starts the metadata
   * fetch for pendingItem, choosing a task by the item's kind.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      // Each optional section is hidden when its text is null or empty, so no empty
      // heading is shown.
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // An empty or missing title shows track_has_no_title.
          titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posting defers the scroll until after the new text has been laid out, so the
              // restored offset can be reached.
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Audio71289.this.trackInfoScrollY);
                }
              });
            }
            // Returns after scheduling the scroll; without a description text view no scroll is
            // restored.
            return;
          }
        }
        else
        {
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
        return;
      }
    }
    else if (id == 3)
    {
      final AudioItem selected = this.pendingItem;
      if (selected != null)
      {
        // Live streams fetch stream metadata unless the uri equals lastBadHtml, in which case the
        // dialog opens at once with empty metadata.
        if (selected.type.isLiveStream())
        {
          if (hasNewBadHtml(selected.uri))
          {
            this.pendingItem = selected;
            StreamInfoTask shoutcastTask = new StreamInfoTask(new Audio71289MetadataListener(this, selected));
            this.currentTask = shoutcastTask;
            shoutcastTask.execute(new String[] { selected.uri });
            return;
          }
          showTrackInfo(selected, TrackMetadata.empty());
          return;
        }
        this.pendingItem = selected;
        // Files and assets share one callback that fills the info fields when the task ends.
        TrackInfoCallback listener = new Audio71289TrackInfoLoadedCallback(this, selected);
        if (selected.isAsset())
        {
          AssetMetadataTask assetTask = new AssetMetadataTask(listener);
          this.currentTask = assetTask;
          try
          {
            String uri = selected.uri;
            String folder = (this.playlist != null) ? this.playlist.folder : null;
            // The asset path is folder/uri when the playlist has a non-empty folder, else the uri
            // alone: folder audio and uri x.mp3 give audio/x.mp3.
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            // If the asset cannot be opened, the dialog shows the item's own title and description
            // with the other sections hidden.
            e.printStackTrace();
            this.currentTask = null;
            this.pendingItem = null;
            if (this.mainHandler != null) {
              this.mainHandler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  Audio71289.this.removeDialog(3);
                  Audio71289.this.trackInfoTitle = selected.title;
                  Audio71289.this.trackInfoArtist = "";
                  Audio71289.this.trackInfoAlbum = "";
                  Audio71289.this.trackInfoYear = "";
                  Audio71289.this.trackInfoShoutcast = "";
                  Audio71289.this.trackInfoDescription = selected.description;
                  Audio71289.this.trackInfoScrollY = 0;
                  Audio71289.this.showingTrackInfo = true;
                  Audio71289.this.showDialog(2);
                }
              });
            }
            return;
          }
        }
        // Any other item is read by FileMetadataTask from its uri.
        FileMetadataTask fileTask = new FileMetadataTask(listener);
        this.currentTask = fileTask;
        fileTask.execute(new String[] { selected.uri });
        return;
      }
      // No pending item: the progress dialog is only closed.
      if (this.mainHandler != null) {
        this.mainHandler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            Audio71289.this.removeDialog(3);
          }
        });
      }
    }
  }
  
  /**
   * Checks the sub-menu entries that match the current shuffle and repeat modes before the menu
   * shows.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch (repeatMode)
        {
        case ONE_TRACK: 
          checkedId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: 
          checkedId = R.id.repeat_mode_all;
          break;
        default: 
          break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * Storage permission answer. Codes 1, 2 and 3 act on the stored index with ringtone types 1, 2
   * and 4 when granted; the pending request is cleared for every code, granted or not.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsRingtoneOrSound(this.pendingRequestAux, 1);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsRingtoneOrSound(this.pendingRequestAux, 2);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsRingtoneOrSound(this.pendingRequestAux, 4);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingRequestAux = -1;
  }
  
  /**
   * Back from the background: for an expandable list, an EXPANDED status triggers a new expansion
   * and a SAVED status reloads the saved file with a one-day max age.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdHelper.reset();
      PlaylistStatus status = Audio71289_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * Saves dialog state, menu flags and title. The scroll offset is read and saved only while the
   * info dialog is showing, so otherwise it restores as 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }
  
  /**
   * Binds the playback service with its START action and registers the three local receivers, then
   * draws the controls.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    // bindingStarted prevents a second bind while the first connection callback is still
    // outstanding.
    if ((!this.serviceBound) && (!this.bindingStarted))
    {
      this.bindingStarted = true;
      // Player type 0 is sent with the start action, as the play button also does.
      Intent startIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
      bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (this.audioReceiver == null)
    {
      IntentFilter audioFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
      audioFilter.addCategory("android.intent.category.DEFAULT");
      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
      }
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter ringtoneFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
      }
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71289.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71289.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71289.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71289.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
      }
    }
    updatePlaybackUi();
  }
  
  /**
   * Saves the list when expandable and the manager is not already saving or expanding, cancels the
   * sync task, unbinds and unregisters what onStart set up, and clears cached views.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    if ((this.playlistExpandable) && (!Audio71289_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (this.infoTask != null)
    {
      this.infoTask.cancel(true);
      this.infoTask = null;
    }
    if (this.serviceBound)
    {
      unbindService(this.playerConnection);
      this.serviceBound = false;
      // Resetting bindingStarted lets the next onStart bind again.
      this.bindingStarted = false;
    }
    if (this.audioReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    this.titleView = null;
    this.seekBar = null;
    stopRefreshAnimation();
  }
  
  /**
   * A background of -1 leaves the control bar alone; the text colour becomes the accent, with -1
   * meaning derive it from the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor)
  {
    if (backgroundColor != -1)
    {
      this.toolbarColor = backgroundColor;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(this.toolbarColor);
      }
    }
    applyThemeColors(textColor);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  /**
   * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
   */
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  /**
   * Handles the playlist manager's answers: a loaded or expanded list is adopted, NOT_LOADED
   * triggers an expansion and an expansion error stops the refresh animation.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean updateService = true;
      if ("com.pridetia.quranaudiolengkap30juz.Audio71289.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided before this.playlist is replaced: the service is updated only if it is bound and
        // has no list or one matching the old list, so a service playing other content keeps it.
        if ((Audio71289.this.audioService == null) || ((Audio71289.this.audioService.getPlaylist() != null) && (!Audio71289.this.audioService.getPlaylist().matches(Audio71289.this.playlist)))) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = Audio71289.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio71289.this.getShuffleMode();
        // Stored repeat and shuffle modes are applied to the loaded list, which replaces this
        // screen's list, is matched to the service's current track, shown and saved again.
        Playlist loadedPlaylist = Audio71289_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          Audio71289.this.playlist = loadedPlaylist;
          Audio71289.this.playlist.repeatMode = repeatMode;
          Audio71289.this.playlist.shuffleMode = shuffleMode;
          Audio71289.this.selectWithPlaylist(Audio71289.this.playlist);
          Audio71289.this.refreshList();
          Audio71289.this.updateModeIndicators();
          Audio71289.this.savePlaylist();
          // updateService can only still be true when audioService was non-null.
          if (updateService)
          {
            Audio71289.this.audioService.setPlaylist(Audio71289.this.playlist);
            Audio71289.this.audioService.startIndex = 0;
          }
          Audio71289.this.updatePlaybackUi();
          if ((Audio71289.this.audioService != null) && (Audio71289.this.isPlayingCurrentPlaylist()) && (Audio71289.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
            Audio71289.this.startBlink();
          }
        }
        return;
      }
      // No saved list exists, so it is built from the resources instead.
      if ("com.pridetia.quranaudiolengkap30juz.Audio71289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Audio71289.this.expandPlaylist();
        return;
      }
      // Same steps as for a loaded list, without saving, since expandPlaylist already asked the
      // manager to save.
      if ("com.pridetia.quranaudiolengkap30juz.Audio71289.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((Audio71289.this.audioService == null) || ((Audio71289.this.audioService.getPlaylist() != null) && (!Audio71289.this.audioService.getPlaylist().matches(Audio71289.this.playlist)))) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = Audio71289.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio71289.this.getShuffleMode();
        Playlist expandedPlaylist = Audio71289_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          Audio71289.this.playlist = expandedPlaylist;
          Audio71289.this.playlist.repeatMode = repeatMode;
          Audio71289.this.playlist.shuffleMode = shuffleMode;
          Audio71289.this.selectWithPlaylist(Audio71289.this.playlist);
          Audio71289.this.refreshList();
          Audio71289.this.updateModeIndicators();
          if (updateService)
          {
            Audio71289.this.audioService.setPlaylist(Audio71289.this.playlist);
            Audio71289.this.audioService.startIndex = 0;
          }
        }
        // The animation stops even when no list came back.
        Audio71289.this.stopRefreshAnimation();
        return;
      }
      // Only ERROR is acted on; PLAYLIST_SAVED needs nothing here.
      if ((!"com.pridetia.quranaudiolengkap30juz.Audio71289.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.pridetia.quranaudiolengkap30juz.Audio71289.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String status = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // valueOf throws if the status is not a PlaylistStatus name.
          switch (PlaylistStatus.valueOf(status))
          {
          case ERROR_EXPANDING: 
            Audio71289.this.stopRefreshAnimation();
            break;
          default: 
            break;
          }
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }
  
  /**
   * Turns playback service broadcasts into UI updates; every broadcast is ignored while the
   * service is not playing this screen's list.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!Audio71289.this.isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
        intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
        // Preparing clears the position and shows pause; Stopped resets the bar, shows play and
        // blanks the title; Playing redraws everything; Paused shows play and starts blinking. The
        // list is redrawn after any state.
        switch (AudioService.PlaybackState.valueOf(state))
        {
        case Preparing: 
          if (Audio71289.this.audioService != null) {
            Audio71289.this.setTrackTitle(Audio71289.this.audioService.getNowPlayingText());
          }
          Audio71289.this.updatePlayPauseButtons(true);
          Audio71289.this.resetBlink();
          if (Audio71289.this.seekBar != null) {
            Audio71289.this.seekBar.setProgress(0);
          }
          Audio71289.this.setCurrentTimeText("0:00");
          break;
        case Stopped: 
          Audio71289.this.resetSeekBar();
          Audio71289.this.updatePlayPauseButtons(false);
          Audio71289.this.resetBlink();
          // A title of no_track is left as it is; any other title is blanked.
          if ((Audio71289.this.statusText != null) && (!Audio71289.this.statusText.equals(Audio71289.this.getString(R.string.no_track)))) {
            Audio71289.this.setTrackTitle("");
          }
          break;
        case Playing: 
          Audio71289.this.updatePlaybackUi();
          Audio71289.this.updatePlayPauseButtons(true);
          Audio71289.this.resetBlink();
          break;
        case Paused: 
          Audio71289.this.updatePlayPauseButtons(false);
          Audio71289.this.startBlink();
          break;
        default: 
          break;
        }
        RecyclerView.Adapter adapter = Audio71289.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Audio71289.this.seekBar != null)
        {
          // The position extra defaults to 0.
          int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
          Audio71289.this.seekBar.setProgress(position);
          Audio71289.this.setCurrentTimeText(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
        // An empty or missing text shows no_track; a non-empty text is blanked while the service
        // is stopped and the title is not already no_track.
        if ((text != null) && (text.length() != 0))
        {
          if ((Audio71289.this.audioService != null) && (Audio71289.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Audio71289.this.statusText != null) && (!Audio71289.this.statusText.equals(Audio71289.this.getString(R.string.no_track)))) {
            text = "";
          }
        }
        else
        {
          text = Audio71289.this.getString(R.string.no_track);
        }
        Audio71289.this.setTrackTitle(text);
        return;
      }
      // TRACK_CHANGED needs nothing here; ERROR puts the error message in the title.
      if ((!"com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)) && ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)))
      {
        String errorMessage = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          Audio71289.this.setTrackTitle(errorMessage);
        }
      }
    }
  }
  
  // Brings the cache states of the playlist's tracks in line with the files on disk and the player state.
  final class CacheSyncTask
    extends AsyncTask
  {
    /**
     * Activity whose playlist and services the task reads from its background thread.
     */
    Audio71289 activity;
    
    /**
     * Walks the playlist, stopping early if cancelled, and returns whether any cache entry
     * changed; without a playlist or a bound cache service it returns false.
     */
    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = this.activity.playlist;
      boolean changed = false;
      if ((currentPlaylist != null) && (this.activity.audioCacheService != null))
      {
        // The cache-enabled and auto-download settings are read once per run.
        boolean storageAvailable = CacheSettings.isCacheEnabled();
        boolean canDownload = CacheSettings.isAutoDownloadEnabled();
        if (this.activity.audioService != null)
        {
          boolean samePlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
          // When the service plays another list, items are compared against an empty item instead
          // of the playing one.
          AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.activity.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              if (this.activity.audioCacheService.contains(uri))
              {
                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                // A downloaded flag whose file is gone, or set while caching is disabled, is
                // cleared. Example: caching disabled and a flagged item give setDownloaded false
                // even though the file exists.
                if (cacheItem.downloaded)
                {
                  if (!((storageAvailable) && (this.activity.isCachedFileAvailable(cacheItem.fileName))))
                  {
                    this.activity.audioCacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // State DOWNLOADED without the flag: the flag is set if the file is there, else
                  // the state drops to NONE.
                  if ((storageAvailable) && (this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                    this.activity.audioCacheService.setDownloaded(uri, true);
                  } else {
                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                // status comes from the cacheItem fetched before the updates above.
                CacheItem.CacheState status = cacheItem.state;
                // With auto-download on, a queued item that is downloadable and not a live stream
                // starts downloading.
                if ((canDownload) && (status == CacheItem.CacheState.QUEUED))
                {
                  if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                    this.activity.audioCacheService.downloadSimple(item.uri);
                  }
                }
                else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) && ((!samePlaylist) || (!isCurrent)))
                {
                  // A row marked playing or streaming that is not the service's current track of
                  // this list is set to STOPPED.
                  this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track's state follows the service: STREAMING or PLAYING while playing,
              // PAUSED while paused; a stopped service leaves it unchanged.
              if ((samePlaylist) && (isCurrent))
              {
                CacheItem.CacheState playerStatus;
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming()) {
                    playerStatus = CacheItem.CacheState.STREAMING;
                  } else {
                    playerStatus = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!this.activity.audioService.isPaused()) {
                    continue;
                  }
                  playerStatus = CacheItem.CacheState.PAUSED;
                }
                this.activity.audioCacheService.setStatus(uri, playerStatus);
                changed = true;
              }
            }
          }
        }
        else
        {
          // No playback service: only the file checks run, and playing states are left as they
          // are.
          int count = this.activity.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              if (this.activity.audioCacheService.contains(uri))
              {
                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                if (cacheItem.downloaded)
                {
                  if ((storageAvailable) && (this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                    continue;
                  }
                  this.activity.audioCacheService.setDownloaded(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if ((storageAvailable) && (this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                    this.activity.audioCacheService.setDownloaded(uri, true);
                  } else {
                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                // Reached only after a flag or state update above, so it marks a real change.
                changed = true;
              }
            }
          }
        }
      }
      else if (this.activity.playlist != null)
      {
        AudioCacheService service = this.activity.audioCacheService;
      }
      return changed;
    }
    
    @Override
    protected final void onCancelled() {}
    
    /**
     * Redraws the list when the run was not cancelled and something changed.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      if ((!isCancelled()) && (changed.booleanValue()) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}

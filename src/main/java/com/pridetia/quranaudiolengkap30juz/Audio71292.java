/*
 * Shows a fixed audio playlist in a list under a player control bar, drives playback through a
 * bound audio service, and mirrors the service's state on screen. The playlist is either built at
 * once from resource arrays or loaded, expanded and saved as JSON by a playlist manager service,
 * which reports back through local broadcasts handled by PlaylistManagerReceiver. onStart binds
 * the player service and registers the receivers, and onStop undoes both. The bind callback and
 * refreshList reconcile this screen's playlist with the service's, and either one may start a
 * one-shot autoplay. Shuffle and repeat modes are stored in shared preferences and override the
 * modes held by any playlist.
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
import android.support.v7.app.AlertDialog;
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

public class Audio71292 extends AndromoActivity implements View.OnClickListener, 
   PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   /**
    * Maximum age in milliseconds handed to loadPlaylist from onCreate (when no track info is
    * pending) and from onRestart.
    */
   private static final long CACHE_EXPIRATION_MS = 86400000L;   // 24 hours

   private static boolean playerEnabled = true;
   /**
    * Shared by every instance; isParentReachable passes it this activity and the "material" key.
    */
   private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
   /**
    * Set only by onToolbarSwatchReady when it receives a real colour, and used there as the
    * background of the music controls.
    */
   private int toolbarColor;

   /**
    * Local broadcast manager through which the three receivers below are registered in onStart and
    * unregistered in onStop.
    */
   private LocalBroadcastManager broadcastManager;
   /**
    * Each receiver field stays null while unregistered, so onStart registers each one only once
    * per start/stop cycle.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * Cancelled and cleared in onStop; a running task stops its loops at the next isCancelled
    * check.
    */
   private CacheSyncTask cacheTask;

   private ImageButton pauseButton;
   private ImageButton playButton;
   /**
    * Resolved once in onCreate while still -1, then used for the fallback share text that names
    * the app.
    */
   int appNameResId = -1;
   /**
    * Holds 1 (ringtone), 2 (notification) or 3 (alarm) while a permission flow is in progress, and
    * -1 otherwise. It also serves as the permission request code, so onRequestPermissionsResult
    * can switch on it.
    */
   private int pendingPermissionType = -1;
   /**
    * Playlist index of the track that waits for permission; -1 when nothing is pending.
    */
   private int pendingPermissionTrack = -1;

   /**
    * Index read from the "AutoPlayTrack" extra, only when the activity is created fresh. Whichever
    * of onServiceConnected and refreshList first has both a playlist and a service uses it, and
    * then resets it to -1, so it plays at most once.
    */
   private int autoPlayTrack = -1;
   /**
    * True only on a fresh launch that did not come from the notification. It then plays track 0
    * once, if the service is free, and is cleared either way.
    */
   private boolean startPlaylistLoad;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
    * playlists and saved across recreation.
    */
   private boolean refreshNeeded;
   /**
    * Records a refresh animation that was requested before the menu existed, so
    * onCreateOptionsMenu can start it later.
    */
   private boolean progressActive;
   /**
    * True when the track resources need expanding. It controls saving in onStop and re-syncing in
    * onRestart.
    */
   private boolean playlistExpandable;
   /**
    * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
    */
   private boolean retainedInstance;

   private TextView titleView;
   private View trackInfoView;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private SeekBar progressBar;
   protected LinearLayoutManager layoutManager;
   protected RecyclerView recyclerView;
   /**
    * Taken from the binder's serviceRef in onServiceConnected and set to null in onDestroy; most
    * callers check it for null first.
    */
   private AudioService audioService;
   /**
    * This screen's playlist. onServiceConnected may replace it with the service's own instance
    * when the two match, so both then share the current index and playback state.
    */
   private Playlist playlist;
   /**
    * Cleared when the cache service disconnects.
    */
   private CacheSession loadTask;
   /**
    * Created once and reused, so a new message replaces the one on screen instead of queueing
    * behind it.
    */
   private Toast toast;
   /**
    * Null unless refreshNeeded was true when the menu was built. Start and stop of the refresh
    * animation both check it.
    */
   private MenuItem refreshMenuItem;

   /**
    * Reloaded from the podcast preferences in every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * serviceBound reflects the live connection. serviceStartRequested stops a second bindService
    * while a bind is still pending, and onStop resets both.
    */
   private boolean serviceBound = false;
   private boolean serviceStartRequested = false;
   /**
    * Set by cacheConnection; cacheService stays null until that connection completes, and callers
    * then fall back to sending intents to the cache service.
    */
   private boolean cacheServiceBound = false;
   private AudioCacheService cacheService;
   /**
    * Feature switches for the context menu entries; onContextItemSelected checks them again before
    * acting.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareMenuEnabled = true;

   /**
    * Last text passed to setTrackTitle. It is compared with the no_track string to decide whether
    * the title may be replaced, and it is saved in the instance state.
    */
   private String statusText;

   /**
    * Bound to the thread that constructs the activity. It is used to move dialog work from
    * metadata callbacks onto that thread.
    */
   private final Handler uiHandler = new Handler();
   /**
    * Display rotation recorded in onCreate.
    */
   private int displayRotation = -1;

   /**
    * Contents of the track info dialog (id 2). They are filled by showTrackInfo, read by
    * onPrepareDialog and kept across recreation through the instance state.
    */
   String trackTitle;
   String trackAlbum;
   String trackArtist;
   String trackYear;
   String trackShoutcast;
   String trackDescription;
   /**
    * Scroll offset of the dialog's description, captured in onSaveInstanceState and reapplied in
    * onPrepareDialog.
    */
   int trackInfoScrollY;
   boolean showingTrackInfo;
   /**
    * The item whose info is being fetched; non-null means dialog 3 is open or pending, and
    * onCreate treats a restored value as pending track info.
    */
   AudioItem trackInfoItem;
   /**
    * Running metadata task. It is cancelled when dialog 3 is cancelled or the activity is
    * destroyed.
    */
   TrackInfoTask infoTask;
   /**
    * Checked by hasNewHtml: a live stream whose uri equals this value skips the fetch and gets
    * empty metadata. It is volatile, so writes from other threads are visible here.
    */
   volatile String lastBadHtml;

   /**
    * Both colours start with the same value and are overwritten by applyThemeColors. Highlight
    * tints the active controls; normal tints the idle shuffle and repeat indicators.
    */
   private int highlightColor = -536870913;
   private int normalColor = -536870913;

   /**
    * Visibility applied on the next tick. It flips after each tick, so the current time alternates
    * between shown and hidden.
    */
   private boolean textBlinkVisible = false;
   /**
    * Blinks the current-time text while nothing is playing or a track is preparing; it is stopped
    * on play, on pause and in onDestroy.
    */
   private BlinkTimer textBlinker = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
            textBlinkVisible = !textBlinkVisible;
         }
      }
   });

   /**
    * Polls the service once a second to move the seek bar and the current time. It posts itself
    * again only while the service is playing, so a pause or stop ends the loop, and
    * refreshPlayerUi restarts it.
    */
   private Runnable progressRunnable = new Runnable() {
      @Override
      public void run() {
         if (audioService == null) return;
         if (progressBar == null) return;
         int position = audioService.getCurrentPosition();
         // A position of -1 means the service has none, so the text shows "0:00" instead of
         // formatting -1.
         if (position != -1) {
            progressBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
         } else {
            progressBar.setProgress(position);
            setCurrentTime("0:00");
         }
         if (audioService.isPlaying()) {
            progressBar.postDelayed(progressRunnable, 1000);
         }
      }
   };

   /**
    * Called once the player service is bound. It reconciles this screen's playlist with the
    * service's, refreshes the controls and may start the pending autoplay.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         ServiceBinder binder = (ServiceBinder) service;
         audioService = (AudioService) binder.serviceRef.get();
         serviceBound = true;

         // Runs first, so the controls show the service's real state before any new track is
         // started.
         refreshPlayerUi();

         // A paused track of this playlist should show a steady time rather than the blinking one
         // set by refreshPlayerUi.
         if (audioService != null
            && isPlayingThisPlaylist()
            && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (textBlinker != null) {
               textBlinker.stop();
            }
         }

         // If the service has no playlist, it gets this one without autostart. If it already holds
         // a matching playlist, this screen adopts the service's instance, so the list shows its
         // live index. A different playlist in the service is left untouched.
         if (playlist != null && audioService != null) {
            Playlist albumPlaylist = audioService.getPlaylist();
            if (albumPlaylist == null || albumPlaylist.size() == 0) {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoStart(false);
            } else if (playlist.matches(albumPlaylist)) {
               playlist = albumPlaylist;
               audioService.startIndex = 0;
               audioService.setAutoStart(false);
               PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(albumPlaylist);
               }
            }
            // The service counts as free only when it is stopped, or paused on another playlist.
            // Example: service playing another list gives false and nothing is interrupted;
            // service paused on another list gives true and the autoplay takes over.
            boolean canStart = audioService.isStopped()
               || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
            // An explicit autoplay index takes precedence over the default start at track 0. Both
            // flags are cleared even when the service was busy, so neither fires a second time.
            if (autoPlayTrack >= 0) {
               if (canStart) {
                  playTrack(autoPlayTrack);
               }
               autoPlayTrack = -1;
               startPlaylistLoad = false;
            } else if (startPlaylistLoad) {
               if (canStart) {
                  playTrack(0);
               }
               startPlaylistLoad = false;
            }
         }

         // Shows the saved modes, which take precedence over those of either playlist.
         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0) {
         serviceBound = false;
      }
   };

   /**
    * Once bound, the cache service loads the shared cache file and then merges in this activity's
    * old cache file, which mergeAndDelete removes.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         ServiceBinder binder = (ServiceBinder) service;
         cacheService = (AudioCacheService) binder.serviceRef.get();
         cacheServiceBound = true;
         cacheService.load("audio_cache.dat");
         cacheService.mergeAndDelete("Audio71292_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0) {
         cacheServiceBound = false;
         loadTask = null;
      }
   };

   /**
    * Format a title and artist/album/year for sharing.
    * <pre>
    * Some examples:
    * "title"
    * "title (artist, album, year)"
    * "title (artist, album)
    * "title (artist, year)
    * "title (artist)
    * "title (album, year)
    * "title (album)
    * "title (year)
    * </pre>
    * Without a title the file name is used. Streams get their file name appended.
    *
    * @param item The audio item to format.
    * @return The formatted "listening to" text.
    */
   private String buildNowPlayingText(AudioItem item) {
      // Stays empty for a null item or one with neither title nor uri, so only the bare
      // listening_to text is returned.
      String title = "";
      if (item != null) {
         if (item.title != null && item.title.length() > 0) {
            title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean artistFound = (artist != null && artist.length() > 0);
            boolean albumFound = (album != null && album.length() > 0);
            boolean yearFound = (year != null && year.length() > 0);
            // Extras are joined in the order artist, album, year. Example: title "T", artist "A",
            // no album, year "1999" gives "T (A, 1999)".
            if (artistFound || albumFound || yearFound) {
               title += " (";
               if (artistFound) {
                  title += artist;
                  if (albumFound) {
                     title += ", " + album;
                  }
                  if (yearFound) {
                     title += ", " + year;
                  }
               } else if (albumFound) {
                  title += album;
                  if (yearFound) {
                     title += ", " + year;
                  }
               } else if (yearFound) {
                  title += year;
               }
               title += ")";
            }
            // Remote items get their uri after a space, but only on this branch, so an untitled
            // item shows its uri just once.
            if (item.isRemote()) {
               if (title.length() > 0) {
                  title += " ";
               }
               title += item.uri;
            }
         } else if (item.uri != null && item.uri.length() > 0) {
            title = item.uri;
         }
      }
      return getString(R.string.listening_to, title);
   }

   /**
    * Checks permission to set ringtone and notifications sounds
    *
    * @param type 1 for ringtone, 2 for notification sound or 3 for alarm sound
    * @param index the position of the track in the list
    */
   private void checkPermissionAndSetRingtone(final int type, final int index) {
      // Stored before any check, so the asynchronous permission callbacks know which track and
      // which sound type to set.
      pendingPermissionType = type;
      pendingPermissionTrack = index;
      // Only storage permission is checked here; callers have already checked that system settings
      // may be written.
      if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         // When a rationale is due, the request is sent only after the user confirms. The pending
         // type is reused as the request code so that onRequestPermissionsResult reaches the
         // matching case.
         if (ActivityCompat.shouldShowRequestPermissionRationale(
            this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String message = getString(R.string.file_save_permission_request);
            showConfirmDialog(message, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(
                           Audio71292.this,
                           new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                           pendingPermissionType);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     // Cancel, or any other button, drops the pending request so a later result
                     // cannot act on it.
                     default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingPermissionType = -1;
                  pendingPermissionTrack = -1;
               }
            });
         } else {
            // The request code is the sound type (1 to 3), read back in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
               new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
               type);
         }
      } else {
         // With permission already held, the type is mapped to the RingtoneManager constant. Any
         // type other than 1 to 3 does nothing, but the pending values are still cleared.
         switch (type) {
            case 1:
               setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               setAsRingtone(index, RingtoneManager.TYPE_ALARM);
               break;
         }
         pendingPermissionType = -1;
         pendingPermissionTrack = -1;
      }
   }

   /** Asks the user to allow changing system settings, needed to set sounds. */
   private void requestWriteSettingsPermission(int type, int index) {
      // Kept so that onActivityResult can resume the flow once the user comes back from the system
      // settings screen.
      pendingPermissionType = type;
      pendingPermissionTrack = index;
      showConfirmDialog(getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                     // Opens the system screen that allows this package to change settings. Its
                     // result comes back with request code 50, where canWriteSettings is checked
                     // again and the result code is ignored.
                     Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                     intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                     startActivityForResult(intent, 50);
                     break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                     pendingPermissionType = -1;
                     pendingPermissionTrack = -1;
                     break;
               }
            }
         }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               pendingPermissionType = -1;
               pendingPermissionTrack = -1;
            }
         });
   }

   /**
    * Both buttons share one listener, which tells them apart by the which argument. Dismissing the
    * dialog goes to the cancel listener instead.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * False whenever the service or the playlist is missing; otherwise the result comes from
    * Playlist.matches against the service's current playlist.
    */
   private boolean isPlayingThisPlaylist() {
      if (audioService != null && playlist != null) {
         return playlist.matches(audioService.getPlaylist());
      }
      return false;
   }

   /**
    * Asks the playlist manager to load the saved JSON playlist, passing the maximum age in
    * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
    */
   private void loadPlaylist(long maxAgeLimit) {
      Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71292.PlaylistManager.action.LOAD", null,
         this, Audio71292_PlaylistManager.class);
      intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
         "Audio71292_playlist.json");
      intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeLimit);
      startService(intent);
   }

   /**
    * setAsRingtone needs mounted external storage before it does anything else.
    */
   private static boolean isExternalStorageMounted() {
      boolean mounted = false;
      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state)) {
         mounted = true;
      }
      return mounted;
   }

   /**
    * False when the cache service is not bound or the path is empty. Otherwise the file at the
    * path resolved by the cache service must exist.
    */
   private boolean isFileCached(String path) {
      return cacheService != null && path != null && path.length() > 0
         && new File(cacheService.getFilePath(path)).exists();
   }

   /**
    * Receives the result of a metadata fetch. It clears the task state at once, then posts the
    * dialog change to uiHandler: dialog 3 is removed and dialog 2 is shown with the new fields.
    */
   void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
      infoTask = null;
      trackInfoItem = null;
      if (uiHandler != null) {
         uiHandler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(3);
               String desc = "";
               // The identity check against TrackMetadata.empty() tells a real result apart from
               // the shared empty result used when nothing could be read.
               if (metadata != null && metadata != TrackMetadata.empty()) {
                  String br = System.getProperty("line.separator");
                  // A non-empty stream title is appended to the item title after two line
                  // separators.
                  trackTitle = (metadata.getStreamTitle().length() > 0 ?
                     item.title + br + br + metadata.getStreamTitle() : item.title);
                  // Builds the stream status block, one line each for online state, listeners,
                  // peak, maximum and bitrate.
                  desc = getString(metadata.online != 0 ?
                     R.string.metadata_status_online : R.string.metadata_status_offline)
                     + br + getString(R.string.metadata_current_listeners,
                     metadata.currentListeners, metadata.uniqueListeners)
                     + br + getString(R.string.metadata_peak_listeners,
                     metadata.peakListeners) + br
                     + getString(R.string.metadata_max_listeners,
                     metadata.maxListeners) + br
                     + getString(R.string.metadata_bitrate, metadata.bitrate);
               } else {
                  trackTitle = item.title;
               }
               trackShoutcast = desc;
               // Artist, album and year are cleared, so only the title, the stream status and the
               // description sections show.
               trackArtist = "";
               trackAlbum = "";
               trackYear = "";
               trackDescription = item.description;
               // A new dialog starts at the top instead of a stale scroll offset.
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               hasNewHtml(item.uri);
            }
         });
      }
   }

   /**
    * SEQUENTIAL and any other mode reset the icon and use the idle tint. SHUFFLE only switches the
    * tint to the highlight colour.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         switch (mode) {
            case SEQUENTIAL:
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               shuffleButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Sets the mode on this screen's playlist and on the service's. When the service holds the very
    * same (matching) playlist, it is shuffled once only. The mode is then saved and the toast
    * shown.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      Playlist playlist = (audioService != null) ? audioService.getPlaylist() : null;
      if (playlist != null) {
         playlist.shuffleMode = mode;
         // Example: if the service plays another list, that list is shuffled separately; if it
         // plays this one, the shuffle done above already applies.
         if (mode == Playlist.ShuffleMode.SHUFFLE
            && (this.playlist == null || !playlist.matches(this.playlist))) {
            playlist.shuffle();
         }
      }
      updateShuffleIndicator(mode);
      SharedPreferences sp = getPrefs();
      if (sp != null) {
         SharedPreferences.Editor ed = sp.edit();
         if (ed != null) {
            // Saved under PLAYLIST_MODE and written with commit, so getShuffleMode reads the new
            // value right away.
            ed.putString("PLAYLIST_MODE", mode.name());
            ed.commit();
         }
      }
      // Menu callers pass null, so only the indicator button shows a toast.
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * Updates the appearance of the repeat indicator image, icon and color.
    *
    * @param mode Either {@code ALL_TRACKS}, {@code ONE_TRACK} or {@code OFF}.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      // ONE_TRACK switches to the repeat-one icon. OFF and any other mode use the idle tint, while
      // ONE_TRACK and ALL_TRACKS use the highlight tint.
      ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatIcon != null) {
         switch (mode) {
            case OFF:
               repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatIcon.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               repeatIcon.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Applies the mode to the service first, then to this playlist, then stores it under
    * REPEAT_MODE, so getRepeatMode returns it from then on.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
      updateRepeatIndicator(mode);
      SharedPreferences sp = getPrefs();
      if (sp != null) {
         SharedPreferences.Editor ed = sp.edit();
         if (ed != null) {
            ed.putString("REPEAT_MODE", mode.name());
            ed.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * Brings the cache service's records back in line with the files on disk and with the service's
    * playback. It runs off the main thread and returns whether any record changed, and
    * onPostExecute then redraws the list. Its activity field is dereferenced without a check, so
    * it must be set before execute.
    */
   final class CacheSyncTask extends AsyncTask<Object,Void,Object> {
      Audio71292 activity = null;
      @Override
      protected Object doInBackground(Object[] params) {
         // Without a playlist or a bound cache service there is nothing to reconcile, and false
         // means no redraw.
         if (activity.playlist == null || activity.cacheService == null) {
            return Boolean.valueOf(false);
         }
         boolean flushNeeded = false;
         // When caching is disabled, every record is treated as having no file, so the download
         // flags are cleared.
         boolean networkAllowed = CacheSettings.isCacheEnabled();
         boolean autodownload = CacheSettings.isAutoDownloadEnabled();
         if (activity.audioService != null) {
            boolean playlistMatches = activity.playlist.matches(activity.audioService.getPlaylist());
            // The current item is only taken from the service when it plays this playlist;
            // otherwise the comparison uses AudioItem.empty().
            AudioItem currentItem = (playlistMatches ?
               activity.audioService.getCurrentItem() : AudioItem.empty());
            final int count = activity.playlist.size();
            // The loop checks isCancelled before each item, so a cancel from onStop ends the work
            // early.
            for (int i = 0; i < count && !isCancelled(); i++) {
               AudioItem item = activity.playlist.getItem(i);
               if (item != null) {
                  String filename = item.uri;
                  boolean isCurrentTrack = item.isSameAs(currentItem);
                  if (activity.cacheService.contains(filename)) {
                     CacheItem cacheItem = activity.cacheService.getItem(filename);
                     // A record marked downloaded whose file has gone (or caching is off) loses
                     // its flag.
                     if (cacheItem.downloaded) {
                        boolean downloaded = (networkAllowed && activity.isFileCached(cacheItem.fileName));
                        if (!downloaded) {
                           activity.cacheService.setDownloaded(filename, false);
                           flushNeeded = true;
                        }
                     } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        boolean downloaded = (networkAllowed && activity.isFileCached(cacheItem.fileName));
                        if (downloaded) {
                           activity.cacheService.setDownloaded(filename, true);
                           flushNeeded = true;
                        } else {
                           activity.cacheService.setStatus(filename, CacheItem.CacheState.NONE);
                           flushNeeded = true;
                        }
                     }
                     CacheItem.CacheState state = cacheItem.state;
                     // With auto-download on, a queued entry starts downloading, but only when it
                     // is downloadable and not a live stream.
                     if (autodownload && state == CacheItem.CacheState.QUEUED) {
                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                           activity.cacheService.downloadSimple(item.uri);
                        }
                     } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                        if (!playlistMatches || !isCurrentTrack) {
                           activity.cacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                           flushNeeded = true;
                        }
                     }
                  }
                  // The current track takes its state from the service: STREAMING or PLAYING while
                  // playing, PAUSED while paused. When stopped it is left as it is.
                  if (playlistMatches && isCurrentTrack) {
                     if (activity.audioService.isPlaying()) {
                        if (activity.audioService.isStreaming()) {
                           activity.cacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
                        } else {
                           activity.cacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
                        }
                        flushNeeded = true;
                     } else if (activity.audioService.isPaused()) {
                        activity.cacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
                        flushNeeded = true;
                     }
                  }
               }
            }
         } else {
            // Without the service only the download states are checked.
            int count = activity.playlist.size();
            for (int i = 0; i < count && !isCancelled(); i++) {
               AudioItem item = activity.playlist.getItem(i);
               if (item != null) {
                  String filename = item.uri;
                  if (activity.cacheService.contains(filename)) {
                     CacheItem cacheItem = activity.cacheService.getItem(filename);
                     if (cacheItem.downloaded) {
                        boolean downloaded = (networkAllowed && activity.isFileCached(cacheItem.fileName));
                        if (!downloaded) {
                           activity.cacheService.setDownloaded(filename, false);
                           flushNeeded = true;
                        }
                     } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        boolean downloaded = (networkAllowed && activity.isFileCached(cacheItem.fileName));
                        if (downloaded) {
                           activity.cacheService.setDownloaded(filename, true);
                        } else {
                           activity.cacheService.setStatus(filename, CacheItem.CacheState.NONE);
                        }
                        // In this branch every DOWNLOADED record counts as a change, whichever way
                        // it was resolved.
                        flushNeeded = true;
                     }
                  }
               }
            }
         }
         return Boolean.valueOf(flushNeeded);
      }

      @Override
      protected void onPostExecute(Object result) {
         // Runs on the main thread. Nothing is redrawn when the task was cancelled or nothing
         // changed.
         Boolean changed = (Boolean) result;
         if (!isCancelled() && changed.booleanValue()) {
            if (activity.recyclerView != null) {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }

      @Override
      protected void onCancelled() {
         // Do nothing when cancelled.
      }
   }

   /**
    * Named preferences that hold PLAYLIST_MODE and REPEAT_MODE. They are separate from the
    * activity-private preferences that saveListPosition uses.
    */
   private SharedPreferences getPrefs() {
      return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
   }

   private boolean canWriteSettings() {
      // Before API 23 there is no runtime settings permission, so writing is assumed to be
      // allowed.
      return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
   }

   private boolean hasTelephony() {
      TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
      // A null manager counts as telephony present. Devices without a phone type lose the ringtone
      // entry and get a refusal from setAsRingtone.
      return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   private static String eventKey() {
      // Always returns "audio_event".
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Turns a RingtoneManager type into its display name for the error toasts. Any other value
    * throws IllegalArgumentException.
    */
   private String getRingtoneTypeName(int type) {
      int resid = 0;
      switch (type) {
         case RingtoneManager.TYPE_RINGTONE:
            resid = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            resid = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            resid = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
      }
      return getString(resid);
   }

   private void setTrackTitle(String title) {
      // statusText is recorded even when the view is missing, so the text is still saved and
      // restored.
      statusText = title;
      if (titleView == null) {
         titleView = (TextView) findViewById(R.id.track_title);
      }
      if (titleView != null) {
         titleView.setText(title);
      }
   }

   private void setTotalTime(String time) {
      // The view is looked up lazily, and again after onStop clears the cached references.
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(time);
      }
   }

   private void setCurrentTime(String time) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(time);
      }
   }

   /**
    * A saved mode wins. getSavedShuffleMode returns null only when getPrefs does, and a missing
    * key yields SEQUENTIAL, so the playlist and service fallbacks apply only in that case.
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
    * Same precedence as getShuffleMode: saved value, then this playlist, then the service, then
    * OFF.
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
   /**
    * Returns the saved repeat mode.
    * @return repeat mode as {@code RepeatMode} or {@code null}.
    */
   private Playlist.RepeatMode getSavedRepeatMode() {
      Playlist.RepeatMode mode = null;
      SharedPreferences sp = getPrefs();
      if (sp != null) {
         // A missing key yields OFF. A stored string that is not a constant name makes valueOf
         // throw IllegalArgumentException.
         mode = Playlist.RepeatMode.valueOf(sp.getString(
            "REPEAT_MODE",
            Playlist.RepeatMode.OFF.name()));
      }
      return mode;
   }

   /**
    * Returns the saved mode to shuffle the playlist.
    * @return shuffle mode as {@code ShuffleMode} or {@code null}.
    */
   private Playlist.ShuffleMode getSavedShuffleMode() {
      Playlist.ShuffleMode mode = null;
      SharedPreferences sp = getPrefs();
      if (sp != null) {
         // A missing key yields SEQUENTIAL; valueOf throws on an unknown stored name.
         mode = Playlist.ShuffleMode.valueOf(sp.getString(
            "PLAYLIST_MODE",
            Playlist.ShuffleMode.SEQUENTIAL.name()));
      }
      return mode;
   }

   /**
    * A fontColor of -1 means no colour was given, so the highlight comes from the toolbar theme;
    * when that theme attribute is missing, the highlight keeps its old value. The idle colour is
    * the theme's inactive variant of the highlight, or the highlight itself. Both colours are then
    * applied to the controls.
    */
   private void applyThemeColors(int fontColor) {
      if (fontColor == -1) {
         int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (themeAttr != 0) {
            fontColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeAttr));
            highlightColor = fontColor;
         }
      } else {
         highlightColor = fontColor;
      }
      // Starts equal to the highlight, so without a toolbar theme the indicators look the same as
      // the other controls.
      normalColor = highlightColor;

      int themeParamId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeParamId != 0) {
         normalColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeParamId),
            highlightColor);
      }
      ImageView playButton = (ImageView) findViewById(R.id.play);
      if (playButton != null) {
         playButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pauseButton = (ImageView) findViewById(R.id.pause);
      if (pauseButton != null) {
         pauseButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
      }
      TextView titleView = (TextView) findViewById(R.id.track_title);
      if (titleView != null) {
         titleView.setTextColor(highlightColor);
      }
      TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
      if (timeCurrentView != null) {
         timeCurrentView.setTextColor(highlightColor);
      }
      ImageView prevButton = (ImageView) findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView nextButton = (ImageView) findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffleIcon != null) {
         shuffleIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatIcon != null) {
         repeatIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
      }
      TextView timeTotalView = (TextView) findViewById(R.id.time_total);
      if (timeTotalView != null) {
         timeTotalView.setTextColor(highlightColor);
      }
   }

   /**
    * Checks in order: storage mounted, a playlist, a valid index, not a live stream, and telephony
    * when the type is the ringtone. Only then does it start SetRingtoneService with the item, the
    * folder and the type. Each failure shows its own toast.
    */
   private void setAsRingtone(int position, int type) {
      if (isExternalStorageMounted()) {
         if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
               item = playlist.getItem(position);
            }
            if (item != null) {
               if (item.type.isLiveStream()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                     getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                  return;
               }
               // Devices without telephony cannot set a ringtone, but notification and alarm
               // sounds still go through.
               if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                     Toast.LENGTH_LONG).show();
                  return;
               }
               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", type);
               startService(intent);
            } else {
               Toast.makeText(this,
                  R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this,
               R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Null or empty text is ignored. Otherwise the shared toast is reused so a new message replaces
    * the old one.
    */
   private void showToast(String text) {
      if (text != null && text.length() > 0) {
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
    * Moves this playlist's current index first, so the list can mark the track even if playback
    * cannot start. The item is read from the adapter at the same position. Playback starts only
    * when both the item and the service exist.
    */
   private void playTrack(int position) {
      if (playlist != null) {
         playlist.setCurrentIndex(position);
      }
      AudioItem audioItem = null;
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
         audioItem = (AudioItem) adapter.getItem(position);
      }
      if (audioItem != null && audioService != null) {
         // The service gets this playlist without autostart; the TRACK_INDEX extra of the start
         // intent chooses the track.
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoStart(false);
         Intent startIntent = new Intent(audioService.getPlayAction(),
            null, this, audioService.getClass());
         startIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", position);
         // Starting the service as well as binding keeps it running after onStop unbinds.
         startService(startIntent);
         // Dropping the cached title view makes refreshPlayerUi set the now-playing title again,
         // because its condition tests titleView == null.
         titleView = null;
         // When not bound yet, the bind is requested and onServiceConnected refreshes the
         // controls; otherwise they are refreshed here.
         if (!serviceBound) {
            serviceStartRequested = true;
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
         } else {
            refreshPlayerUi();
         }
      }
   }

   /**
    * Does nothing until the current-time view has been found. The view is made visible so the
    * blinking starts from a shown state.
    */
   private void startBlinking() {
      if (textBlinker != null && currentTimeView != null) {
         textBlinker.start();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   @Override
   public void onItemClick(int index) {
      // Negative positions, such as no position, are ignored.
      if (index < 0) return;
      playTrack(index);
      eventKey();
      getActivityTitleForAnalytics();
   }

   /**
    * The group id stands for the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
    * info) and the item id carries the track index. onContextItemSelected reads both back. Invalid
    * indexes get no menu entries.
    */
   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int viewId) {
      if (playlist != null && playlist.isValidIndex(viewId)) {
         AudioItem item = playlist.getItem(viewId);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, viewId, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // The ringtone entry also needs telephony, matching the refusal in setAsRingtone.
         if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, viewId, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationEnabled) {
            menu.add(2, viewId, 0,
               R.string.audio_context_menu_notification_sound);
         }
         if (alarmEnabled) {
            menu.add(3, viewId, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareEnabled) {
            menu.add(4, viewId, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Stores the first fully visible row (0 when none is fully visible), plus the playback state
    * and current track when there is a playlist. The activity-private preferences are used and
    * written with commit.
    */
   private void saveListPosition() {
      if (layoutManager != null) {
         int position = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (position == -1) {
            position = 0;
         }
         SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
         if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
               ed.putInt("listIndex", position);
               if (playlist != null) {
                  ed.putString("playerState", playlist.playbackState.name());
                  ed.putInt("currentTrack", playlist.getCurrentIndex());
               }
               ed.commit();
            }
         }
      }
   }

   /**
    * Scrolls back to the row saved by saveListPosition, or to 0 when none was saved.
    */
   private void restoreListPosition() {
      SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
      if (sp != null) {
         int pos = sp.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(pos);
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {

      }
   }

   /**
    * Mirrors broadcasts from the player service on the controls. Every broadcast is ignored unless
    * the service is playing this playlist, so another screen's playlist cannot change this one.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!isPlayingThisPlaylist()) return;
         if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
            String s = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
            intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            // The STATE extra must be the name of a PlaybackState constant; valueOf throws on any
            // other name.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
            switch (state) {
               // Preparing: show the title, show the pause button, blink the time and reset the
               // progress until playback begins.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  startBlinking();
                  if (progressBar != null) {
                     progressBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  break;
               // Playing: a full refresh sets the duration and starts the progress poller, and the
               // time stops blinking and stays visible.
               case Playing:
                  refreshPlayerUi();
                  updatePlayPauseButtons(true);
                  if (textBlinker != null) {
                     textBlinker.stop();
                  }
                  if (currentTimeView != null) {
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  break;
               case Paused:
                  updatePlayPauseButtons(false);
                  if (textBlinker != null) {
                     textBlinker.stop();
                  }
                  break;
               case Stopped:
                  // Stopped: the seek bar may have been cleared by onStop, so it is looked up
                  // again before being reset.
                  if (progressBar == null) {
                     progressBar = (SeekBar) findViewById(R.id.seekbar);
                  }
                  if (progressBar != null) {
                     progressBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  updatePlayPauseButtons(false);
                  startBlinking();
                  // The title is blanked unless it already shows the no_track text.
                  if (statusText != null) {
                     if (!statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                     }
                  }
                  break;
               default:
                  break;
            }
            // After each state change the list is redrawn so the rows show the current track's
            // state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
            if (progressBar != null) {
               int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
               progressBar.setProgress(position);
               setCurrentTime(TimeFormatter.format(position));
            }
         } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
            if (text == null || text.length() == 0) {
               text = getString(R.string.no_track);
            } else if (audioService != null) {
               if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                  if (statusText != null) {
                     if (!statusText.equals(getString(R.string.no_track))) {
                        text = "";
                     }
                  }
               }
            }
            setTrackTitle(text);
         } else if (!"com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)
            && "com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
            String error = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
            if (error != null) {
               setTrackTitle(error);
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
    * Handles the playlist manager's results. Load and expand results replace this screen's
    * playlist and push it to the service. When loading fails, expansion starts. An expansion error
    * stops the refresh animation.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.pridetia.quranaudiolengkap30juz.Audio71292.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // The service's playlist is replaced only when the service exists and either has no
            // playlist or already holds a matching one. Example: with the service playing another
            // list, the flag is false and that playback is untouched.
            boolean shouldUpdateServicePlaylist = true;
            if (audioService == null
               || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
               shouldUpdateServicePlaylist = false;
            }
            // The saved modes are read before the swap and stamped onto the new playlist, so the
            // user's choices override whatever the file stored.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // The manager hands its result over through a static slot rather than through the
            // intent.
            Playlist loadedPlaylist = Audio71292_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               // The service's current index is synced first, then the list is rebound, which may
               // also start the pending autoplay.
               refreshServicePlaylist(playlist);
               refreshList();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               // Writes the loaded playlist back through the manager.
               savePlaylist();
               // Being true implies audioService is non-null, because the check above sets false
               // when it is null.
               if (shouldUpdateServicePlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
               refreshPlayerUi();
               if (audioService != null && isPlayingThisPlaylist()) {
                  if (audioService.getState() == AudioService.PlaybackState.Paused) {
                     if (textBlinker != null) {
                        textBlinker.stop();
                     }
                  }
               }
            }
         } else if ("com.pridetia.quranaudiolengkap30juz.Audio71292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable saved playlist, so it is rebuilt from the resource arrays.
            expandPlaylist();
         } else if ("com.pridetia.quranaudiolengkap30juz.Audio71292.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same handling as a load, without saving here, because the expand request already
            // asked the manager to save afterwards.
            boolean shouldUpdateServicePlaylist = true;
            if (audioService == null
               || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
               shouldUpdateServicePlaylist = false;
            }
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist expandedPlaylist = Audio71292_PlaylistManager.getCurrentPlaylist();
            if (expandedPlaylist != null) {
               playlist = expandedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               refreshServicePlaylist(playlist);
               refreshList();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               if (shouldUpdateServicePlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }
            stopRefreshAnimation();
         } else if ("com.pridetia.quranaudiolengkap30juz.Audio71292.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         } else if ("com.pridetia.quranaudiolengkap30juz.Audio71292.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
            if (status != null) {
               PlaylistStatus s = PlaylistStatus.valueOf(status);
               switch (s) {
                  case ERROR_EXPANDING:
                     stopRefreshAnimation();
                     break;
               }
            }
         }
      }
   }

   /**
    * Publishes this playlist in the manager's static slot before starting the service, so the
    * manager saves this instance to the JSON file.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71292.PlaylistManager.action.SAVE",
         null, this, Audio71292_PlaylistManager.class);
      intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
         "Audio71292_playlist.json");
      Audio71292_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Hands refreshPlaylist to the service and carries over the service's playback state. When the
    * service holds a different but matching playlist, the current track is found again in the
    * refreshed list. A service playlist that does not match is left alone.
    */
   private void refreshServicePlaylist(Playlist refreshPlaylist) {
      if (audioService != null && refreshPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.prepare();
            // The equality test uses the playlist field, not the parameter. Callers pass the
            // field, so both are the same object.
            if (!servicePlaylist.isEqualTo(playlist)) {
               if (!servicePlaylist.matches(refreshPlaylist)) {
                  return;
               }
               int index = servicePlaylist.getCurrentIndex();
               // Only look the track up again if the service's current track
               // differs from the current track of its playlist.
               if (index == -1
                  || !AudioItem.areSame(servicePlaylist.getItem(index),
                  audioService.getCurrentItem())) {
                  AudioItem item = audioService.getCurrentItem();
                  if (item != null) {
                     // A lookup by item is tried first, then one by uri. Example: when a refreshed
                     // item differs only in title, the uri still finds it. An index of -1 leaves
                     // the current index as it was.
                     index = refreshPlaylist.indexOf(item);
                     if (index == -1) {
                        index = refreshPlaylist.indexOfUri(item.uri);
                     }
                  } else {
                     index = -1;
                  }
               }
               if (refreshPlaylist.isValidIndex(index)) {
                  refreshPlaylist.setCurrentIndex(index);
               }
            }
            // The new playlist records whether the service is playing, paused or stopped.
            refreshPlaylist.playbackState = audioService.getState();
         }
         audioService.setPlaylist(refreshPlaylist);
         audioService.startIndex = 0;
      }
   }

   /**
    * Publishes an empty playlist built with the fixed id, the saved modes and this class as owner.
    * It then asks the manager to fill it from the four resource arrays and save the result, and
    * starts the refresh animation until the EXPANDED or ERROR broadcast arrives.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71292.PlaylistManager.action.EXPAND",
         null, getApplicationContext(), Audio71292_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.id = "Audio71292/playlist_496147_504518_71292";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.ownerClassName = getClass().getName();
      Audio71292_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID",
         R.array.Audio71292_track_files);
      intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID",
         R.array.Audio71292_track_titles);
      intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
         R.array.Audio71292_track_descriptions);
      intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
         R.array.Audio71292_track_types);
      intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
         "Audio71292_playlist.json");
      intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      startRefreshAnimation();
   }

   private void startRefreshAnimation() {
      // With the menu present, the refresh item's action view is expanded as the animation and no
      // pending start is kept.
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         progressActive = false;
      } else {
         // Can't start refresh animation until menu items created.
         progressActive = true;
      }
   }

   private void stopRefreshAnimation() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      progressActive = false;
   }

   /**
    * Creates the adapter on the first call and only swaps its playlist afterwards. It then
    * restores the scroll position. When the service is connected, it also runs the one-shot
    * autoplay that onServiceConnected would otherwise run.
    */
   private void refreshList() {
      if (recyclerView == null) return;
      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
            R.layout.audio_list_row_audio71292));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }
      restoreListPosition();
      if (playlist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
            // Starts only when the service is stopped or paused on another playlist, so current
            // playback is never cut off.
            if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         } else {
            // Nothing is pending, so startPlaylistLoad stays as it is.
            if (!startPlaylistLoad) {
               return;
            }
            boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
               playTrack(0);
            }
         }
         // Cleared once a playlist and a service were both present, whether or not a track
         // started.
         startPlaylistLoad = false;
      }
   }

   /**
    * The seek bar is looked up again on every call. When the service plays this playlist, the bar,
    * times and title follow the service. Otherwise the controls fall back to the idle state:
    * disabled bar, "0:00", no_track title and blinking time.
    */
   private void refreshPlayerUi() {
      progressBar = (SeekBar) findViewById(R.id.seekbar);
      if (progressBar != null) {
         if (audioService != null && isPlayingThisPlaylist()) {
            progressBar.setEnabled(true);
            if (audioService.hasTrack()) {
               progressBar.setMax(audioService.getDuration());
               // The now-playing title is set only when the title is missing or shows no_track, so
               // status text such as an error message stays.
               if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               int position = audioService.getCurrentPosition();
               if (position != -1) {
                  progressBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
               } else {
                  progressBar.setProgress(0);
                  setCurrentTime("0:00");
               }
               int duration = audioService.getDuration();
               if (duration != -1) {
                  setTotalTime(TimeFormatter.format(duration));
               } else {
                  setTotalTime("0:00");
               }
               // Starts the once-a-second poller; it stops by itself when playback stops.
               if (audioService.isPlaying()) {
                  progressBar.postDelayed(progressRunnable, 1000);
               }
            } else {
               progressBar.setProgress(0);
            }
            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  // Only drags by the user seek, and only when this playlist is playing; the time
                  // label follows the thumb either way.
                  if (fromUser && audioService != null) {
                     if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                     }
                     setCurrentTime(TimeFormatter.format(progress));
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar) {

               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar) {

               }
            });
            updatePlayPauseButtons(audioService.isPlaying());
         } else {
            progressBar.setEnabled(false);
            progressBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            startBlinking();
            // The list is redrawn so no row still shows a playing state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Shows exactly one of play and pause. Pause appears only when playback is running and it is
    * this playlist that plays.
    */
   private void updatePlayPauseButtons(boolean isPlaying) {
      boolean playingThisPlaylist = (isPlaying && isPlayingThisPlaylist());
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (playingThisPlaylist) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (playingThisPlaylist) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio71292_activity_title);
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

   /**
    * Delegates to the shared helper with the "material" key.
    */
   @Override
   protected boolean isParentReachable() {
      return activityHelper.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode) {
         // Request 50 comes back from the system write-settings screen. The permission is checked
         // again rather than the result code, and the storage step resumes only when a track is
         // still pending.
         case 50:
            if (canWriteSettings()) {
               if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                  checkPermissionAndSetRingtone(pendingPermissionType, pendingPermissionTrack);
               }
            } else {
               pendingPermissionType = -1;
               pendingPermissionTrack = -1;
            }
            break;
      }
      // Every other request code goes to the parent class.
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onClick(View v) {
      if (v == null) {
         return;
      }
      int viewId = v.getId();
      // Play hands this playlist to the service and starts at its current index (0 without a
      // playlist). This also takes over a service that was playing another playlist.
      if (viewId == R.id.play) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            Intent intent = new Intent(audioService.getPlayAction(),
               null, this, audioService.getClass());
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX",
               playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            startService(intent);
            eventKey();
            getActivityTitleForAnalytics();
         }
      } else if (viewId == R.id.pause) {
         if (audioService != null) {
            startService(new Intent(audioService.getPauseAction(),
               null, this, audioService.getClass()));
         }
      }  else if (viewId == R.id.stop) {
         if (audioService != null) {
            startService(new Intent(audioService.getStopAction(),
               null, this, audioService.getClass()));
         }
      } else if (viewId == R.id.prev) {
         // When this playlist is playing, the service changes track. Otherwise only the current
         // index of this playlist moves and the list is redrawn, with no playback.
         if (isPlayingThisPlaylist()) {
            startService(new Intent(audioService.getPreviousAction(),
               null, this, audioService.getClass()));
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
         if (isPlayingThisPlaylist()) {
            startService(new Intent(audioService.getNextAction(),
               null, this, audioService.getClass()));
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
      } else if (viewId == R.id.indicator_shuffle) {
         // Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new mode.
         if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
      } else if (viewId == R.id.indicator_repeat) {
         // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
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
         }
      }
   }

   @Override
   public boolean onContextItemSelected(final MenuItem item) {
      // The item id carries the track index set in onCreateItemContextMenu; -1 goes to the parent
      // class.
      int index = item.getItemId();
      if (index == -1) return super.onContextItemSelected(item);
      switch (item.getGroupId()) {
         // Groups 1 to 3 set a sound. When settings may already be written, storage permission is
         // checked next; otherwise the write-settings permission is requested first, and
         // onActivityResult resumes.
         case 1:
            if (ringtoneEnabled) {
               if (canWriteSettings()) {
                  checkPermissionAndSetRingtone(1, index);
               } else {
                  requestWriteSettingsPermission(1, index);
               }
            }
            break;
         case 2:
            if (notificationEnabled) {
               if (canWriteSettings()) {
                  checkPermissionAndSetRingtone(2, index);
               } else {
                  requestWriteSettingsPermission(2, index);
               }
            }
            break;
         case 3:
            if (alarmEnabled) {
               if (canWriteSettings()) {
                  checkPermissionAndSetRingtone(3, index);
               } else {
                  requestWriteSettingsPermission(3, index);
               }
            }
            break;
         case 4:
            if (shareEnabled) {
               Intent intent = null;
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null) {
                     String text = buildNowPlayingText(audioItem);
                     // Shares the item text; an empty result falls back to the app name.
                     if (text.length() == 0) {
                        text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                     }
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, text);
                  } else {
                     Toast.makeText(this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this,
                     R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (intent != null) {
                  startActivity(intent);
               }
            }
            break;
         case 6:
            // Remembers the item and opens the progress dialog. onPrepareDialog for id 3 then
            // starts the metadata fetch.
            if (playlist != null) {
               AudioItem selectedItem = playlist.getItem(index);
               if (selectedItem != null) {
                  trackInfoItem = selectedItem;
                  showDialog(3);
               }
            }
            break;
         case 11:
            // Download the track and play it once it is cached.
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                  // Each PendingIntent gets its own request code from IdGenerator. Pending intents
                  // that differ only in extras would otherwise be treated as one and reuse the old
                  // extras.
                  int downloadId = IdGenerator.next();
                  Playlist p = playlist;
                  String title = audioItem.title;
                  // The play intent carries the index, the playlist id, the manager's action
                  // prefix, the title and a pending load intent for the saved playlist. The cache
                  // service fires it once the download completes.
                  Intent startIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY",
                     null, this, AudioService.class);
                  startIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", index);
                  startIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                  if (p != null) {
                     startIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", p.id);
                  }
                  startIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",
                     Audio71292_PlaylistManager.getActionPrefix());
                  if (title != null && !title.isEmpty()) {
                     startIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
                  }
                  Intent loadIntent = Audio71292_PlaylistManager.createLoadIntent(this,
                     "Audio71292_playlist.json");
                  startIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
                     PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                  PendingIntent pendingOperation = PendingIntent.getService(this, downloadId, startIntent, 0);
                  if (pendingOperation != null) {
                     // With the cache service bound, the download is requested directly. Otherwise
                     // a DOWNLOAD intent with AUTOPLAY set starts the cache service with the same
                     // pending intent.
                     if (cacheService != null) {
                        cacheService.download(audioItem.uri, false, true, pendingOperation);
                     } else {
                        Intent cacheIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                           null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", pendingOperation);
                        startService(cacheIntent);
                     }
                     eventKey();
                     getActivityTitleForAnalytics();
                  } else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         case 12:
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                  // Downloads without autoplay; live streams and non-downloadable items are
                  // skipped.
                  if (cacheService != null) {
                     cacheService.downloadSimple(audioItem.uri);
                  } else {
                     Intent cacheIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                     cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                     cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                     startService(cacheIntent);
                  }
               }
            }
            break;
         case 13:
            if (playlist != null && cacheService != null) {
               AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null) {
                  cacheService.cancelDownload(audioItem.uri);
               }
            }
            break;
         case 14:
         case 15:
            playTrack(index);
            eventKey();
            getActivityTitleForAnalytics();
            break;
         case 16:
            if (audioService != null && this.playlist != null) {
               // Only act if this playlist is playing and the index is still valid.
               boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
               boolean currentIndex = playlist.isCurrentIndex(index);
               if (playingThisPlaylist && currentIndex) {
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);
                  Intent stopIntent = new Intent(audioService.getPauseAction(),
                     null, this, audioService.getClass());
                  startService(stopIntent);
               }
            }
            break;
         case 17:
            if (audioService != null && this.playlist != null) {
               boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
               boolean currentIndex = playlist.isCurrentIndex(index);
               if (playingThisPlaylist && currentIndex) {
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);
                  Intent stopIntent = new Intent(audioService.getStopAction(),
                     null, this, audioService.getClass());
                  startService(stopIntent);
               }
            }
            break;
         case 18:
            // Rewind the track to its start.
            if (audioService != null && this.playlist != null) {
               boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
               boolean currentIndex = playlist.isCurrentIndex(index);
               if (playingThisPlaylist && currentIndex) {
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);
                  // Rewinding the current track also resets its stored cache progress. Another
                  // track has only its stored progress reset.
                  audioService.seekTo(0);
                  if (cacheService != null) {
                     String filename = playlist.getUri(index);
                     cacheService.setProgress2(filename, 0);
                  }
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else if (cacheService != null) {
                  String filename = playlist.getUri(index);
                  cacheService.setProgress2(filename, 0);
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         case 19:
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null) {
                  // Deletes the cached copy, either through the bound cache service or through a
                  // DELETE intent.
                  if (cacheService != null) {
                     cacheService.delete(audioItem.uri);
                  } else {
                     Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                     startService(intent);
                  }
               }
            }
            break;
         default:
            return super.onContextItemSelected(item);
      }
      // Every handled group returns true, even when its checks stopped it from doing anything.
      return true;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      broadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Audio71292_activity_title);

      // The music controls are inflated from the stub before any of their buttons are looked up.
      ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
      if (viewStub != null) {
         viewStub.setLayoutResource(R.layout.music_controls);
         viewStub.setInflatedId(View.NO_ID);
         View inflatedView = viewStub.inflate();
         if (inflatedView == null) {
            viewStub.setVisibility(View.GONE);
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

      // The layout must contain the recycler, because it is used without a null check.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (appNameResId == -1) {
         appNameResId = AppInfo.getAppNameResId(this);
      }

      // Whether track info was shown or being fetched before a restart.
      boolean trackInfoPending = false;
      // Restores the track info dialog state, the status text and the refresh flags kept by
      // onSaveInstanceState.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         trackInfoPending = showingTrackInfo;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (trackInfoItem != null) {
            // A fetch that was running before recreation counts as pending track info too.
            trackInfoPending = true;
         }
         trackTitle = savedInstanceState.getString("TrackInfoTitle");
         trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackArtist = savedInstanceState.getString("TrackInfoArtist");
         trackYear = savedInstanceState.getString("TrackInfoYear");
         trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      boolean fromService = false;
      Intent intent = getIntent();
      if (intent != null) {
         // Autoplay and the default start apply only on a fresh creation, so a rotation never
         // restarts playback. Starting from the notification also skips the default start.
         autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
         fromService = intent.getBooleanExtra("fromNotification", false);
      }
      startPlaylistLoad = (savedInstanceState == null && !fromService);
      // While the manager is still busy, for example after a rotation, no second request is sent.
      // Its broadcast will deliver the playlist, and the flags are recomputed only on a fresh
      // creation.
      if (Audio71292_PlaylistManager.isLoadingOrExpanding(this)) {
         // If the playlist is loading or expanding, then adjust the UI.
         if (savedInstanceState == null) {
            playlistExpandable = refreshNeeded = Playlist.isExpandable(this,
               R.array.Audio71292_track_types, R.array.Audio71292_track_files);
         }
         if (Audio71292_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
         }
      } else if (playlistExpandable = Playlist.isExpandable(this, R.array.Audio71292_track_types, R.array.Audio71292_track_files)) {
         refreshNeeded = true;
         loadPlaylist(!showingTrackInfo && !trackInfoPending ? CACHE_EXPIRATION_MS : 0L);
      } else {
         // Playlists that need no expanding are built from the resource arrays right here and
         // shown without the manager.
         Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
         expander.id = "Audio71292/playlist_496147_504518_71292";
         Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio71292_track_files,
            R.array.Audio71292_track_titles, R.array.Audio71292_track_descriptions,
            R.array.Audio71292_track_types);
         trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
         trackExpander.shuffleMode = getShuffleMode();
         trackExpander.repeatMode = getRepeatMode();
         trackExpander.ownerClassName = getClass().getName();
         playlist = trackExpander.build();

         refreshList();
      }
      // Makes the volume keys adjust the music stream on this screen.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }
      // -1 means no toolbar font colour yet, so colours come from the theme until
      // onToolbarSwatchReady supplies one.
      applyThemeColors(-1);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch (id) {
         // The inflated view is kept in trackInfoView, so onPrepareDialog can fill it each time
         // the dialog is shown.
         case 2:   // track info
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
               .setTitle(R.string.audio_context_menu_track_info)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                     // Clearing the flag stops the dialog from being shown again after recreation.
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  public void onCancel(DialogInterface dialog) {
                     showingTrackInfo = false;
                  }
               })
               .create();
            break;
         case 3:   // progress while reading track info
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  // Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
                  // builds and prepares a new one.
                  if (infoTask != null) {
                     infoTask.cancel(true);
                     infoTask = null;
                     trackInfoItem = null;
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

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // The share item is forced into the toolbar with its icon, or removed when sharing is off.
      if (shareMenuEnabled) {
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

      // The refresh item is kept only for expandable playlists; an animation requested earlier
      // starts now that the item exists.
      if (refreshNeeded) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressActive) {
            startRefreshAnimation();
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
      AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   @Override
   public void onDestroy() {
      // Stops any metadata fetch so its callback finds no task, and releases the service
      // reference.
      if (infoTask != null) {
         infoTask.cancel(true);
         infoTask = null;
      }
      trackInfoItem = null;
      audioService = null;
      if (textBlinker != null) {
         textBlinker.stop();
      }
      super.onDestroy();
   }

   @Override
   protected void onToolbarSwatchReady(int color, int fontColor) {
      // -1 means no toolbar colour, so the controls keep their background; the font colour is
      // applied in either case.
      if (color != -1) {
         toolbarColor = color;
         LinearLayout logoLayout = (LinearLayout) findViewById(R.id.music_controls);
         if (logoLayout != null) {
            logoLayout.setBackgroundColor(toolbarColor);
         }
      }
      applyThemeColors(fontColor);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      switch (item.getItemId()) {
         case R.id.share:
            String status = "";
            // Shares the service's now-playing text plus the uri for remote items. Without a track
            // in the service, this playlist's current item is used, and the app name is the last
            // fallback.
            if (audioService != null && audioService.hasTrack()) {
               String s = audioService.getNowPlayingText();
               if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track))) {
                  status = getString(R.string.listening_to, s);
               }
               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.isRemote()) {
                  if (status.length() > 0) {
                     status += " ";
                  }
                  status += currentItem.uri;
               }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
               status = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (status.length() == 0) {
               status = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, status);
            startActivity(intent);
            handled = true;
            break;
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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
         case R.id.refresh:
            // The scroll position is saved first, so the list returns there when the expanded
            // playlist arrives.
            saveListPosition();
            expandPlaylist();
            eventKey();
            getActivityTitleForAnalytics();
            handled = true;
            break;
         case R.id.stop:
            if (audioService != null) {
               Intent stopIntent = new Intent(audioService.getStopAction(),
                  null, this, audioService.getClass());
               startService(stopIntent);
            }
            handled = true;
            break;
         case R.id.goto_current_track:
            // Always shows the no_current_track message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
      }
      return handled || super.onOptionsItemSelected(item);
   }

   @Override
   public void onPause() {
      super.onPause();
      // Saves the scroll position and the playback snapshot each time the activity leaves the
      // foreground.
      saveListPosition();
      retainedInstance = false;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == 2) {
         // Fills dialog 2 from the track fields. Each optional section shows its heading, line and
         // text only when the text is non-empty, and an empty title gets a placeholder string.
         if (showingTrackInfo && trackInfoView != null) {
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
               titleView.setText(trackTitle != null && trackTitle.length() > 0 ?
                  trackTitle : getString(R.string.track_has_no_title));
            }
            View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
            View artistBorder = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist != null && trackArtist.length() > 0) {
               if (artistTitle != null) {
                  artistTitle.setVisibility(View.VISIBLE);
               }
               if (artistBorder != null) {
                  artistBorder.setVisibility(View.VISIBLE);
               }
               if (artistText != null) {
                  artistText.setText(trackArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if (artistTitle != null) {
                  artistTitle.setVisibility(View.GONE);
               }
               if (artistBorder != null) {
                  artistBorder.setVisibility(View.GONE);
               }
               if (artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }

            View albumTitle = trackInfoView.findViewById(R.id.album_heading);
            View albumBorder = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
               if (albumTitle != null) {
                  albumTitle.setVisibility(View.VISIBLE);
               }
               if (albumBorder != null) {
                  albumBorder.setVisibility(View.VISIBLE);
               }
               if (albumText != null) {
                  albumText.setText(trackAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
               if (albumTitle != null) {
                  albumTitle.setVisibility(View.GONE);
               }
               if (albumBorder != null) {
                  albumBorder.setVisibility(View.GONE);
               }
               if (albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }

            View yearTitle = trackInfoView.findViewById(R.id.year_heading);
            View yearBorder = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
               if (yearTitle != null) {
                  yearTitle.setVisibility(View.VISIBLE);
               }
               if (yearBorder != null) {
                  yearBorder.setVisibility(View.VISIBLE);
               }
               if (yearText != null) {
                  yearText.setText(trackYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            } else {
               if (yearTitle != null) {
                  yearTitle.setVisibility(View.GONE);
               }
               if (yearBorder != null) {
                  yearBorder.setVisibility(View.GONE);
               }
               if (yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }

            View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastBorder = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
               if (shoutcastTitle != null) {
                  shoutcastTitle.setVisibility(View.VISIBLE);
               }
               if (shoutcastBorder != null) {
                  shoutcastBorder.setVisibility(View.VISIBLE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setText(trackShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            } else {
               if (shoutcastTitle != null) {
                  shoutcastTitle.setVisibility(View.GONE);
               }
               if (shoutcastBorder != null) {
                  shoutcastBorder.setVisibility(View.GONE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }

            View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
            View descriptionBorder = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
               if (descriptionTitle != null) {
                  descriptionTitle.setVisibility(View.VISIBLE);
               }
               if (descriptionBorder != null) {
                  descriptionBorder.setVisibility(View.VISIBLE);
               }
               if (descriptionText != null) {
                  descriptionText.setText(trackDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     // Restore the scroll position saved across orientation changes.
                     scrollView.post(new Runnable() {
                        public void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (descriptionTitle != null) {
                  descriptionTitle.setVisibility(View.GONE);
               }
               if (descriptionBorder != null) {
                  descriptionBorder.setVisibility(View.GONE);
               }
               if (descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
      } else if (id == 3) {
         // Dialog 3 starts the fetch that fits the item. Live streams get stream status unless
         // their uri is the remembered one. Bundled assets are read from a file descriptor. Any
         // other file is read by uri. Each path ends in showTrackInfo.
         final AudioItem item = trackInfoItem;
         if (item != null) {
            if (item.type.isLiveStream()) {
               if (hasNewHtml(item.uri)) {
                  trackInfoItem = item;
                  StreamInfoTask.TrackListener streamListener = new Audio71292MetadataListener(this, item);
                  StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                  infoTask = streamTask;
                  streamTask.execute(new String[]{item.uri});
               } else {
                  showTrackInfo(item, TrackMetadata.empty());
               }
            } else {
               trackInfoItem = item;
               TrackInfoCallback listener = new Audio71292TrackInfoLoadedCallback(this, item);
               if (item.isAsset()) {
                  AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                  this.infoTask = assetTask;
                  try {
                     String filename = item.uri;
                     String folder = playlist != null ? playlist.folder : null;
                     // Assets of a playlist that has a folder are opened at folder + "/" + uri;
                     // for example folder "a" and uri "b.mp3" open "a/b.mp3".
                     if (folder != null && !"".equals(folder)) {
                        filename = folder + "/" + filename;
                     }
                     assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                  } catch (IOException e) {
                     e.printStackTrace();
                     infoTask = null;
                     trackInfoItem = null;
                     if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                           @Override
                           public void run() {
                              showTrackInfo(item, TrackMetadata.empty());
                           }
                        });
                     }
                  }
               } else {
                  FileMetadataTask fileTask = new FileMetadataTask(listener);
                  this.infoTask = fileTask;
                  fileTask.execute(new String[]{item.uri});
               }
            }
         } else {
            // With no item to fetch, the progress dialog is removed on the next loop pass.
            if (uiHandler != null) {
               uiHandler.post(new Runnable() {
                  @Override
                  public void run() {
                     removeDialog(3);
                  }
               });
            }
         }
      }
   }

   /**
    * True for any non-null uri other than the remembered one.
    */
   private boolean hasNewHtml(String url) {
      return (url != null && !url.equals(lastBadHtml));
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Checks the submenu entries that match the current shuffle and repeat modes, with OFF also
      // covering unknown modes.
      MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
      if (menuItem != null) {
         SubMenu subMenu = menuItem.getSubMenu();
         if (subMenu != null) {
            menuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
               R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (menuItem != null) {
               menuItem.setChecked(true);
            }
         }
      }
      menuItem = menu.findItem(R.id.repeat_mode);
      if (menuItem != null) {
         SubMenu subMenu = menuItem.getSubMenu();
         if (subMenu != null) {
            Playlist.RepeatMode mode = getRepeatMode();
            int itemId;
            switch (mode) {
               case ONE_TRACK:
                  itemId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  itemId = R.id.repeat_mode_all;
                  break;
               case OFF:
               default:
                  itemId = R.id.repeat_mode_off;
                  break;
            }
            menuItem = subMenu.findItem(itemId);
            if (menuItem != null) {
               menuItem.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // The request code is the sound type from checkPermissionAndSetRingtone. A denied or empty
      // result does nothing.
      switch (requestCode) {
         case 1: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case 2: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case 3: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         }
      }
      // The pending values are cleared for every request code, including the ones passed to the
      // parent class.
      pendingPermissionType = -1;
      pendingPermissionTrack = -1;
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // Expandable playlists are synced again on return: an expanded status triggers another
      // expansion, and a saved one triggers a load with the 24-hour age.
      if (playlistExpandable) {
         AdHelper.reset();
         PlaylistStatus status = Audio71292_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(CACHE_EXPIRATION_MS);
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
      // Marks that the activity is being recreated by a configuration change.
      retainedInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (trackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", trackInfoItem);
      }
      // The key names must stay the same as those read back in onCreate.
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The dialog's scroll offset is read only while the dialog is shown, so a stale value is
      // never saved.
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackTitle);
      outState.putString("TrackInfoAlbum", trackAlbum);
      outState.putString("TrackInfoArtist", trackArtist);
      outState.putString("TrackInfoYear", trackYear);
      outState.putString("TrackInfoShoutcast", trackShoutcast);
      outState.putString("TrackInfoDescription", trackDescription);
      outState.putBoolean("StartProgressWhenActionReady", progressActive);
      outState.putBoolean("NeedRefreshAction", refreshNeeded);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   public void onStart() {
      super.onStart();
      playerType = PodcastPreferences.getPlayerType(this);
      // Binds with the START action and BIND_AUTO_CREATE, unless a bind already exists or is
      // pending.
      if (!serviceBound && !serviceStartRequested) {
         serviceStartRequested = true;
         Intent startIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START",
            null, this, AudioService.class);
         startIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
         bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      // Registers the player, ringtone and playlist receivers; the null checks keep each one from
      // being registered twice.
      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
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
      if (ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }
      if (playlistReceiver == null) {
         IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71292.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71292.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71292.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71292.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }
      // Runs before the bind completes, so the controls may show the idle state until
      // onServiceConnected refreshes them.
      refreshPlayerUi();
   }

   @Override
   public void onStop() {
      super.onStop();
      // Saves an expandable playlist unless the manager is already saving or expanding.
      if (playlistExpandable && !Audio71292_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }
      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }
      // Unbinding resets both flags, so the next onStart binds again.
      if (serviceBound) {
         unbindService(playerConnection);
         serviceBound = false;
         serviceStartRequested = false;
      }
      if (audioServiceReceiver != null) {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (ringtoneReceiver != null) {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null) {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      // Cached views are dropped and looked up again when next needed; stopping the animation also
      // clears any pending start.
      titleView = null;
      progressBar = null;
      stopRefreshAnimation();
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      // Supplies the layout that holds the recycler, the music controls stub and the ad container.
      setContentView(R.layout.audio_main);
   }
}

/*
 * Runs one audio list screen. It builds a playlist from resources, or gets one from
 * Audio71227_PlaylistManager, shows it in a RecyclerView, and drives playback through a bound
 * AudioService; cache work goes to AudioCacheService, directly once its connection has delivered
 * it and otherwise as Intents. Playback commands are sent as Intents through startService. The
 * service's state comes back two ways: getter calls after binding, and local broadcasts that
 * AudioServiceReceiver turns into seek bar, title and button updates. Playlist loads and
 * expansions are answered by broadcasts that PlaylistManagerReceiver uses to swap in a new
 * playlist, sync it to the service and redraw the list. Binding and receiver registration happen
 * in onStart and are undone in onStop, so broadcast-driven updates only arrive between those two
 * calls.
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
import android.content.pm.PackageManager;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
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

public class Audio71227 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   /**
    * The list shown on screen. It is replaced by the service's own instance when the two match on
    * connect, and by the manager's playlist after a load or an expansion, so it may be the same
    * object the service holds.
    */
   private Playlist playlist;
   /**
    * -1 means not yet resolved. onCreate fills it once from AppInfo, and it names the app in share
    * text when there is no track text to share.
    */
   int appNameResId = -1;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private LocalBroadcastManager broadcastManager;
   /**
    * Stays null until cacheConnection delivers the service; every user checks for null and falls
    * back to sending an Intent to AudioCacheService where there is one.
    */
   private AudioCacheService audioCacheService;
   private boolean cacheBound;
   private CacheSession currentCacheItem;
   /**
    * Records a refresh that started before the options menu existed. onCreateOptionsMenu then
    * expands the refresh action view. The flag is saved across recreation under
    * StartProgressWhenActionReady.
    */
   private boolean startProgressWhenReady;
   private MenuItem refreshMenuItem;
   /**
    * Whether the options menu keeps its refresh item. It is set only for expandable playlists;
    * without it the item is removed and refreshMenuItem is left null.
    */
   private boolean needRefresh;
   /**
    * True when the track resources describe a playlist that the manager must expand. It gates
    * saving in onStop and reloading in onRestart.
    */
   private boolean playlistExpandable;
   /**
    * One static checker shared by all instances, consulted by isParentReachable.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
   /**
    * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
    * cleared again in onPause.
    */
   private boolean configChanging;
   private int textColor = -536870913;
   /**
    * iconColor is the dimmed tint for indicators in their off state; textColor tints active
    * controls. updateRepeatIndicator and updateShuffleIndicator pick between the two by mode.
    */
   private int iconColor = -536870913;
   private int toolbarColor;
   /**
    * These six strings are the contents of the track-info dialog (id 2). They are filled just
    * before showDialog(2), read in onPrepareDialog, and saved in onSaveInstanceState so the dialog
    * can be rebuilt after recreation.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   private AudioServiceReceiver audioServiceReceiver;
   private AudioService audioService;
   /**
    * serviceBound is set only in the connection callback. serviceBinding is set as soon as
    * bindService is called. onStart tests both so that a bind already in flight is not repeated.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   /**
    * Refreshed from PodcastPreferences on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   private PlaylistManagerReceiver playlistManagerReceiver;
   /**
    * Static, so the value is shared by every instance of the screen.
    */
   private static boolean enabledByDefault = true;
   private SetRingtoneReceiver setRingtoneReceiver;
   private String statusText;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * A single Toast that showToast reuses, so quick mode changes replace the text rather than
    * queue several toasts.
    */
   private Toast toast = null;
   /**
    * These five flags gate the context-menu entries and the share action. Each action handler
    * checks its flag again, so an entry added earlier cannot act once its flag is off.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareMenuEnabled = true;
   /**
    * -1 means no request is pending. The code is 1, 2 or 3 (ringtone, notification, alarm),
    * matching the context-menu group ids, and the item is the playlist index. Both are kept across
    * the system permission prompt and the settings screen so the result callbacks know what to
    * apply.
    */
   private int pendingPermissionCode = -1;
   private int pendingPermissionItem = -1;
   /**
    * The visibility that the next blink tick applies; it flips after each tick.
    */
   private boolean blinkOn = false;
   /**
    * Created with the Activity on the main thread, so the runnables it posts run on the main
    * thread, including those posted from fetch callbacks.
    */
   private final Handler mainHandler = new Handler();
   /**
    * Display rotation recorded in onCreate.
    */
   private int lastRotation = -1;
   /**
    * Track index requested by the launching Intent's AutoPlayTrack extra; -1 means none. It is
    * consumed once, by whichever of refreshAdapter or the service connection sees both a playlist
    * and a service first.
    */
   private int autoPlayTrack = -1;
   /**
    * Requests that the first track play once the playlist and service are both ready. It is set
    * only on a fresh start that did not come from a notification.
    */
   private boolean autoPlayPending;
   /**
    * True while the track-info dialog is up. It is saved so the dialog reopens after recreation
    * and cleared by the dialog's OK and cancel handlers.
    */
   boolean showingTrackInfo;
   private View trackInfoView;
   /**
    * Vertical scroll of the description in the track-info dialog. It is captured in
    * onSaveInstanceState and reapplied in onPrepareDialog.
    */
   int trackInfoScrollY;
   /**
    * The running metadata fetch, if any. It is cancelled when progress dialog 3 is cancelled and
    * in onDestroy.
    */
   TrackInfoTask trackInfoTask;
   /**
    * volatile, so a write made on another thread is seen by the main thread. It holds the uri of
    * the last stream whose metadata fetch failed with a content-type or bad-HTML code, and
    * isTrackChanged uses it to skip querying that stream again.
    */
   volatile String lastBadHtml;
   /**
    * The item whose info progress dialog 3 is waiting for. Fetch callbacks compare its uri against
    * their own and drop results when it has been cleared or replaced.
    */
   AudioItem pendingTrackItem;
   /**
    * The cache reconciliation task, cancelled in onStop.
    */
   private TrackCacheTask cacheTask;
   private ServiceConnection serviceConnection;
   private ServiceConnection cacheConnection;
   /**
    * Ticks the current-time blink while playback is paused.
    */
   private BlinkTimer progressBlinker;
   /**
    * One-second position poll, scheduled on the seek bar.
    */
   private Runnable progressRunnable;

   /**
    * Creates the two service connections and the two UI runnables once per instance. The same
    * objects are reused for every bind and every reschedule, which keeps unbindService and
    * postDelayed working on one callback each.
    */
   public Audio71227() {
      serviceConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // serviceRef.get() can yield null. That is why each step below tests audioService
            // again before use.
            Audio71227.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio71227.this.serviceBound = true;
            // Refreshes the controls from the service before the playlist sync below, so the seek
            // bar and buttons show the service's state as soon as it connects.
            Audio71227.this.updateControls();
            // Restarts the paused blink on reconnect. Otherwise blinking only starts when a Paused
            // broadcast arrives, and a pause that happened while this screen was stopped would
            // show a steady label.
            if (Audio71227.this.audioService != null && Audio71227.this.isPlayingCurrentPlaylist()) {
               if (Audio71227.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio71227.this.progressBlinker != null) {
                  Audio71227.this.progressBlinker.start();
               }
            }
            if (Audio71227.this.playlist != null && Audio71227.this.audioService != null) {
               final Playlist servicePlaylist = Audio71227.this.audioService.getPlaylist();
               // A service with no playlist, or an empty one, receives this screen's playlist from
               // the start with autostart off, so binding alone never starts playback.
               if (servicePlaylist == null || servicePlaylist.size() == 0) {
                  Audio71227.this.audioService.setPlaylist(Audio71227.this.playlist);
                  Audio71227.this.audioService.startIndex = 0;
                  Audio71227.this.audioService.setAutoStart(false);
               }
               else if (Audio71227.this.playlist.matches(servicePlaylist)) {
                  Audio71227.this.playlist = servicePlaylist;
                  Audio71227.this.audioService.startIndex = 0;
                  Audio71227.this.audioService.setAutoStart(false);
                  final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio71227.this.recyclerView.getAdapter();
                  if (playlistAdapter != null) {
                     playlistAdapter.setPlaylist(servicePlaylist);
                  }
               }
               // A specific track from the intent wins over the first-track default. Both flags
               // are cleared so the deferred play happens only once.
               // As in refreshAdapter, a deferred play fires only when the service is stopped, or
               // paused on a different playlist.
               final boolean canAutoPlay = Audio71227.this.audioService.isStopped() || (Audio71227.this.audioService.isPaused() && !Audio71227.this.playlist.matches(Audio71227.this.audioService.getPlaylist()));
               // Example: autoPlayTrack 3 with the service stopped plays index 3. The same request
               // while the service plays this playlist plays nothing, and the request is dropped
               // either way.
               if (Audio71227.this.autoPlayTrack >= 0) {
                  if (canAutoPlay) {
                     Audio71227.this.playTrack(Audio71227.this.autoPlayTrack);
                  }
                  Audio71227.this.autoPlayTrack = -1;
                  Audio71227.this.autoPlayPending = false;
               }
               else if (Audio71227.this.autoPlayPending) {
                  if (canAutoPlay) {
                     Audio71227.this.playTrack(0);
                  }
                  Audio71227.this.autoPlayPending = false;
               }
            }
            // The indicators are redrawn after the sync, because the playlist consulted by the
            // mode getters may have just changed.
            Audio71227.this.updateShuffleIndicator(Audio71227.this.getShuffleMode());
            Audio71227.this.updateRepeatIndicator(Audio71227.this.getRepeatMode());
         }

         @Override
         public final void onServiceDisconnected(final ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Audio71227.this.serviceBound = false;
         }
      };
      cacheConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // The same ServiceBinder pattern as the audio connection. The cache service is then
            // told to read the shared cache file and to fold in the per-screen file through
            // mergeAndDelete.
            Audio71227.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio71227.this.cacheBound = true;
            Audio71227.this.audioCacheService.load("audio_cache.dat");
            Audio71227.this.audioCacheService.mergeAndDelete("Audio71227_cache.dat");
         }

         @Override
         public final void onServiceDisconnected(final ComponentName componentName) {
            Audio71227.this.cacheBound = false;
            // The cache entry being tracked is dropped together with the connection it came from.
            Audio71227.this.currentCacheItem = null;
         }
      };
      // Each tick alternates the current-time label between VISIBLE and INVISIBLE.
      // INVISIBLE keeps the label's space, so the controls row does not shift. It is started when
      // playback pauses and stopped by resetProgressBlink.
      progressBlinker = new BlinkTimer(new Runnable() {
         @Override
         public final void run() {
            // currentTimeView is filled lazily by setCurrentTimeText, so ticks before the first
            // time update do nothing.
            if (Audio71227.this.currentTimeView != null) {
               int visibility;
               // Starting from blinkOn false, the ticks give INVISIBLE, VISIBLE, INVISIBLE and so
               // on; the flag is flipped after each tick.
               if (Audio71227.this.blinkOn) {
                  visibility = View.VISIBLE;
               }
               else {
                  visibility = View.INVISIBLE;
               }
               Audio71227.this.currentTimeView.setVisibility(visibility);
               Audio71227.this.blinkOn = !Audio71227.this.blinkOn;
            }
         }
      });
      // Polls the service position once a second. It reschedules itself only while isPlaying is
      // true, so a pause or a stop ends the loop without any explicit removal.
      progressRunnable = new Runnable() {
         @Override
         public final void run() {
            if (Audio71227.this.audioService != null && Audio71227.this.seekBar != null) {
               final int position = Audio71227.this.audioService.getCurrentPosition();
               // -1 means the position is unknown. The bar is handed that value as is, but the
               // label shows 0:00 instead of formatting it.
               if (position != -1) {
                  Audio71227.this.seekBar.setProgress(position);
                  Audio71227.this.setCurrentTimeText(TimeFormatter.format(position));
               }
               else {
                  Audio71227.this.seekBar.setProgress(position);
                  Audio71227.this.setCurrentTimeText("0:00");
               }
               if (Audio71227.this.audioService.isPlaying()) {
                  // Posting on the seek bar ties the next run to that view. updateControls starts
                  // the loop, and each run schedules at most one more.
                  Audio71227.this.seekBar.postDelayed(Audio71227.this.progressRunnable, 1000L);
               }
            }
         }
      };
   }

   /**
    * Builds the listening_to text for an item. A titled item gives "T (Artist, Album, Year)",
    * leaving out empty parts: title T, no artist, album A and year Y give "T (A, Y)". A remote
    * item also gets its uri after a space. An untitled item uses only its uri, and a null item an
    * empty string; both are still wrapped by R.string.listening_to.
    */
   private String buildTrackDescription(final AudioItem audioItem) {
      String trackText = "";
      if (audioItem != null) {
         final String title = audioItem.title;
         // A missing or empty title takes the uri branch, so artist, album and year are not
         // consulted at all.
         if (title == null || title.length() <= 0) {
            final String uri = audioItem.uri;
            if (uri != null && uri.length() > 0) {
               trackText = audioItem.uri;
            }
         }
         else {
            final String artist = audioItem.artist;
            final String album = audioItem.album;
            final String year = audioItem.year;
            final boolean hasArtist = artist != null && artist.length() > 0;
            final boolean hasAlbum = album != null && album.length() > 0;
            final boolean hasYear = year != null && year.length() > 0;
            String description = title;
            // The parentheses appear only when at least one of the three parts is non-empty. Each
            // part after the first is preceded by ", ".
            if (hasArtist || hasAlbum || hasYear) {
               String s = title + " (";
               if (hasArtist) {
                  s = s + artist;
                  if (hasAlbum) {
                     s = s + ", " + album;
                  }
                  if (hasYear) {
                     s = s + ", " + year;
                  }
               }
               else if (hasAlbum) {
                  s = s + album;
                  if (hasYear) {
                     s = s + ", " + year;
                  }
               }
               else if (hasYear) {
                  s = s + year;
               }
               description = s + ")";
            }
            // Remote items carry their uri in the text, joined by one space, so the uri travels
            // with the title.
            if (audioItem.isRemote()) {
               String withSpace = description;
               if (description.length() > 0) {
                  withSpace = description + " ";
               }
               description = withSpace + audioItem.uri;
            }
            trackText = description;
         }
      }
      // trackText may be empty here; the format string is applied anyway, so the result is not
      // empty as long as the resource has text.
      return this.getString(R.string.listening_to, trackText);
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      // The screen title string, reused as the analytics title.
      return this.getString(R.string.Audio71227_activity_title);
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
      // Parent activity class names come from a string-array resource.
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      // Delegates to the shared static checker with the "material" key.
      return Audio71227.parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Row taps land here from PlaylistAdapter. Negative positions are ignored; any other position
    * goes to playTrack, which also needs an adapter item at that index.
    */
   @Override
   public final void onItemClick(final int position) {
      if (position < 0) {
         return;
      }
      this.playTrack(position);
      sendAnalyticsEvent();
      this.getActivityTitleForAnalytics();
   }

   /**
    * Adds one entry per enabled action. The group id encodes the action (1 ringtone, 2
    * notification, 3 alarm, 4 share, 6 track info) and the item id carries the track position,
    * which onContextItemSelected reads back.
    */
   @Override
   public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
      if (this.playlist != null && this.playlist.isValidIndex(position)) {
         final AudioItem item = this.playlist.getItem(position);
         if (item != null) {
            // Track info is offered only when the item resolves; otherwise the header falls back
            // to a generic title and the other entries still follow.
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
         }
         else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // The ringtone entry also needs a phone, so a device whose phone type is NONE never sees
         // it.
         if (this.ringtoneEnabled && this.isPhoneAvailable()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (this.notificationEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (this.alarmEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (this.shareEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
      // 50 is the request code that requestWriteSettingsPermission starts the system settings page
      // with. resultCode is not used; the grant is read back through canWriteSettings instead.
      if (requestCode == 50) {
         if (this.canWriteSettings()) {
            // After a grant, continues to the storage-permission step with the saved action and
            // item. If the setting is still off, the pending pair is cleared so no old request
            // lingers.
            if (this.pendingPermissionCode != -1 && this.pendingPermissionItem != -1) {
               this.handleStoragePermissionResult(this.pendingPermissionCode, this.pendingPermissionItem);
            }
         }
         else {
            this.pendingPermissionCode = -1;
            this.pendingPermissionItem = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onClick(final View view) {
      if (view == null) {
         return;
      }
      final int id = view.getId();
      // Play gives the whole playlist to the service and starts at the playlist's current index,
      // or at 0 when there is no playlist. PLAYER_TYPE 0 is the same value onStart binds with.
      if (id == R.id.play) {
         if (this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.startService(new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass()).putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0).putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0));
            sendAnalyticsEvent();
            this.getActivityTitleForAnalytics();
         }
      }
      else if (id == R.id.pause) {
         if (this.audioService != null) {
            // Pause and stop are Intents built from the service's own action strings and class, so
            // they go through onStartCommand rather than the binder.
            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
         }
      }
      else if (id == R.id.stop) {
         if (this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
         }
      }
      else if (id == R.id.prev) {
         // When the service plays this playlist, prev and next are sent to it. Otherwise they only
         // move this screen's selection and redraw the list, and nothing plays; with no playlist a
         // toast explains.
         if (this.isPlayingCurrentPlaylist()) {
            this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
         }
         else {
            if (this.playlist != null) {
               this.playlist.previous();
               final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
               return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if (id == R.id.next) {
         if (this.isPlayingCurrentPlaylist()) {
            this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
         }
         else {
            if (this.playlist != null) {
               // MANUAL marks this as a user step, as opposed to the end of a track.
               this.playlist.advance(Playlist.AdvanceReason.MANUAL);
               final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
               return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if (id == R.id.indicator_shuffle) {
         // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
         if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
         }
         else {
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
         }
      }
      else if (id == R.id.indicator_repeat) {
         // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming each new mode.
         switch (this.getRepeatMode()) {
            case OFF:{
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               break;
            }
            case ONE_TRACK:{
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               break;
            }
            case ALL_TRACKS:{
               this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
               break;
            }
         }
      }
   }

   @Override
   public boolean onContextItemSelected(final MenuItem menuItem) {
      final int itemId = menuItem.getItemId();
      // -1 carries no track position, so the superclass handles the item.
      if (itemId == -1) {
         return super.onContextItemSelected(menuItem);
      }
      switch (menuItem.getGroupId()) {
         // Groups 1 to 3 need WRITE_SETTINGS on API 23 and later before the storage step. Without
         // it, the user is sent through requestWriteSettingsPermission and the flow resumes in
         // onActivityResult with the same code and item.
         case 1: {
            if (this.ringtoneEnabled) {
               if (this.canWriteSettings()) {
                  this.handleStoragePermissionResult(1, itemId);
               }
               else {
                  this.requestWriteSettingsPermission(1, itemId);
               }
               break;
            }
            break;
         }
         case 2: {
            if (this.notificationEnabled) {
               if (this.canWriteSettings()) {
                  this.handleStoragePermissionResult(2, itemId);
               }
               else {
                  this.requestWriteSettingsPermission(2, itemId);
               }
               break;
            }
            break;
         }
         case 3: {
            if (this.alarmEnabled) {
               if (this.canWriteSettings()) {
                  this.handleStoragePermissionResult(3, itemId);
               }
               else {
                  this.requestWriteSettingsPermission(3, itemId);
               }
               break;
            }
            break;
         }
         // Shares the item's description as plain text through the system share sheet. A missing
         // playlist or item produces a toast and no Intent.
         case 4: {
            if (this.shareEnabled) {
               Intent intent = null;
               if (this.playlist != null) {
                  final AudioItem item = this.playlist.getItem(itemId);
                  if (item != null) {
                     String shareText = this.buildTrackDescription(item);
                     // An empty description is replaced by the listening_to text filled with the
                     // app name.
                     if (shareText.length() == 0) {
                        shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                     }
                     intent = new Intent().setAction("android.intent.action.SEND").setType("text/plain").putExtra("android.intent.extra.TEXT", shareText);
                  }
                  else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (intent != null) {
                  this.startActivity(intent);
               }
               break;
            }
            break;
         }
         default: {
            // A second switch handles the remaining group ids: 6 for track info, 11 to 19 for
            // cache and playback actions. Unknown groups go to the superclass.
            switch (menuItem.getGroupId()) {
               // Stores the item and opens progress dialog 3. onPrepareDialog for id 3 then starts
               // the actual fetch.
               case 6: {
                  if (this.playlist != null) {
                     final AudioItem infoItem = this.playlist.getItem(itemId);
                     if (infoItem != null) {
                        this.pendingTrackItem = infoItem;
                        this.showDialog(3);
                     }
                     break;
                  }
                  break;
               }
               // Download-then-play for a downloadable, non-live item. A PLAY intent naming the
               // track, playlist id, manager prefix and title is wrapped in a PendingIntent and
               // handed to the cache service as the autoplay action. A second PendingIntent
               // carries the manager's load request for the saved JSON playlist.
               case 11: {
                  if (this.playlist != null) {
                     final AudioItem playItem = this.playlist.getItem(itemId);
                     if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                        // IdGenerator.next gives each PendingIntent its own request code, so the
                        // two are not matched as the same PendingIntent.
                        final int requestCode = IdGenerator.next();
                        final Playlist playlist = this.playlist;
                        final String title = playItem.title;
                        final Intent action = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, this, AudioService.class);
                        action.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", itemId);
                        action.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                           action.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", playlist.id);
                        }
                        action.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX", Audio71227_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                           action.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio71227_PlaylistManager.createLoadIntent(this, "Audio71227_playlist.json");
                        action.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent service = PendingIntent.getService(this, requestCode, action, 0);
                        if (service != null) {
                           // With a cache service reference the call is direct. Otherwise the same
                           // request goes out as a DOWNLOAD intent with AUTOPLAY true and the
                           // PendingIntent attached.
                           if (this.audioCacheService != null) {
                              this.audioCacheService.download(playItem.uri, false, true, service);
                           }
                           else {
                              final Intent downloadIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                              downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", playItem.uri);
                              downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                              downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", service);
                              this.startService(downloadIntent);
                           }
                           sendAnalyticsEvent();
                           this.getActivityTitleForAnalytics();
                        }
                        else {
                           Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        break;
                     }
                     break;
                  }
                  break;
               }
               // Removes the item's cached copy, directly or through a DELETE intent when no
               // service reference is held.
               case 19: {
                  if (this.playlist != null) {
                     final AudioItem deleteItem = this.playlist.getItem(itemId);
                     if (deleteItem != null) {
                        if (this.audioCacheService != null) {
                           this.audioCacheService.delete(deleteItem.uri);
                        }
                        else {
                           final Intent deleteIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                           deleteIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", deleteItem.uri);
                           this.startService(deleteIntent);
                        }
                        break;
                     }
                     break;
                  }
                  break;
               }
               // Plain download with no autoplay, limited to downloadable, non-live items like the
               // autoplay path.
               case 12: {
                  if (this.playlist != null) {
                     final AudioItem downloadItem = this.playlist.getItem(itemId);
                     if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                           this.audioCacheService.downloadSimple(downloadItem.uri);
                        }
                        else {
                           final Intent downloadIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                           downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", downloadItem.uri);
                           downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                           this.startService(downloadIntent);
                        }
                        break;
                     }
                     break;
                  }
                  break;
               }
               // Cancel has no Intent fallback; without a cache service reference it does nothing.
               case 13: {
                  if (this.playlist != null && this.audioCacheService != null) {
                     final AudioItem cancelItem = this.playlist.getItem(itemId);
                     if (cancelItem != null) {
                        this.audioCacheService.cancelDownload(cancelItem.uri);
                     }
                     break;
                  }
                  break;
               }
               // Pause, and stop below, act only when the item is the current one in a playlist
               // matching the service's; for any other item they do nothing.
               case 16: {
                  boolean isCurrentTrack = false;
                  if (this.audioService != null && this.playlist != null) {
                     if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        isCurrentTrack = true;
                     }
                     if (isCurrentTrack) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        break;
                     }
                     break;
                  }
                  break;
               }
               case 17: {
                  boolean isCurrentTrack = false;
                  if (this.audioService != null && this.playlist != null) {
                     if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        isCurrentTrack = true;
                     }
                     if (isCurrentTrack) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        break;
                     }
                     break;
                  }
                  break;
               }
               // Both play groups start the item through playTrack.
               case 15:
               case 14: {
                  this.playTrack(itemId);
                  sendAnalyticsEvent();
                  this.getActivityTitleForAnalytics();
                  break;
               }
               // Restarts a track from zero. The current track seeks to 0 and its saved progress
               // is reset; for any other track only the saved progress is reset, which needs the
               // cache service. The list is redrawn only if something was reset.
               case 18: {
                  if (this.audioService != null && this.playlist != null) {
                     boolean changed = false;
                     if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                           this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                     }
                     else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        changed = true;
                     }
                     if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                           adapter.notifyDataSetChanged();
                        }
                        break;
                     }
                     break;
                  }
                  break;
               }
               default: {
                  return super.onContextItemSelected(menuItem);
               }
            }
            break;
         }
      }
      // Every handled group reaches this return, so the menu event counts as consumed even when a
      // check made it do nothing.
      return true;
   }

   @Override
   public void onCreate(final Bundle bundle) {
      super.onCreate(bundle);
      // Local broadcasts are received through this manager in onStart and unregistered through it
      // in onStop.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Audio71227_activity_title);
      // The controls layout is inflated into the stub. setInflatedId(NO_ID) lets the inflated root
      // keep its own id, which onToolbarSwatchReady later looks up as music_controls.
      final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
      if (viewStub != null) {
         viewStub.setLayoutResource(R.layout.music_controls);
         viewStub.setInflatedId(View.NO_ID);
         if (viewStub.inflate() == null) {
            viewStub.setVisibility(View.GONE);
         }
      }
      // The play and pause buttons are cached in fields for updatePlayPauseButtons. The other
      // buttons are only given this activity as their click listener.
      if (this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }
      if (this.playButton != null) {
         this.playButton.setOnClickListener((View.OnClickListener)this);
      }
      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }
      if (this.pauseButton != null) {
         this.pauseButton.setOnClickListener((View.OnClickListener)this);
      }
      final ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
      if (imageButton != null) {
         imageButton.setOnClickListener((View.OnClickListener)this);
      }
      final ImageButton imageButton2 = (ImageButton)this.findViewById(R.id.next);
      if (imageButton2 != null) {
         imageButton2.setOnClickListener((View.OnClickListener)this);
      }
      final ImageButton imageButton3 = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if (imageButton3 != null) {
         imageButton3.setOnClickListener((View.OnClickListener)this);
      }
      final ImageButton imageButton4 = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if (imageButton4 != null) {
         imageButton4.setOnClickListener((View.OnClickListener)this);
      }
      // recyclerView must exist in the layout, because later code uses it without a null check.
      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager((RecyclerView.LayoutManager)this.layoutManager);
      // Resolved only once; the field keeps -1 until then.
      if (this.appNameResId == -1) {
         this.appNameResId = AppInfo.getAppNameResId(this);
      }
      boolean showDialog = false;
      // On recreation the dialog state, track-info strings, title text and refresh flags come back
      // under the keys written in onSaveInstanceState.
      if (bundle != null) {
         final boolean booleanValue = bundle.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = booleanValue;
         showDialog = booleanValue;
         this.lastBadHtml = bundle.getString("LastBad7Html");
         this.pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
         // A non-null pending item means progress dialog 3 was open mid-fetch. showDialog then
         // turns the one-day cache age off for the load below.
         if (this.pendingTrackItem != null) {
            showDialog = true;
         }
         this.trackInfoTitle = bundle.getString("TrackInfoTitle");
         this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
         this.trackInfoArtist = bundle.getString("TrackInfoArtist");
         this.trackInfoYear = bundle.getString("TrackInfoYear");
         this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
         this.trackInfoDescription = bundle.getString("TrackInfoDescription");
         this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
         this.statusText = bundle.getString("StatusText");
         if (this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }
         this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
         this.needRefresh = bundle.getBoolean("NeedRefreshAction");
         this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
      }
      final Intent intent = this.getIntent();
      boolean fromNotification = false;
      if (intent != null) {
         // AutoPlayTrack is read only on a fresh start, so recreating the screen does not replay
         // the track.
         this.autoPlayTrack = (bundle == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
         fromNotification = intent.getBooleanExtra("fromNotification", false);
      }
      // On a fresh start not launched from a notification, the first track plays once both
      // playlist and service are ready, unless the service is already busy. See refreshAdapter and
      // the service connection.
      this.autoPlayPending = bundle == null && !fromNotification;
      // While the manager is loading or expanding, no new request is made; its broadcast will
      // deliver the playlist to PlaylistManagerReceiver.
      if (!Audio71227_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio71227_track_types, R.array.Audio71227_track_files);
         if (this.playlistExpandable) {
            this.needRefresh = true;
            // 86400000 ms is one day, so a saved playlist file up to a day old may be used. While
            // a track-info dialog is being restored, 0 is passed as the maximum age instead.
            final boolean useMaxAge = !this.showingTrackInfo && !showDialog;
            this.loadPlaylist(useMaxAge ? 86400000L : 0L);
         }
         else {
            // A non-expandable playlist is built synchronously from the four string-array
            // resources, with the saved modes and this class as owner, and shown at once.
            final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.id = "Audio71227/playlist_496147_504518_71227";
            final Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio71227_track_files, R.array.Audio71227_track_titles, R.array.Audio71227_track_descriptions, R.array.Audio71227_track_types);
            loaded.source = Playlist.PlaylistSource.AUTOMATIC;
            loaded.shuffleMode = this.getShuffleMode();
            loaded.repeatMode = this.getRepeatMode();
            loaded.ownerClassName = this.getClass().getName();
            this.playlist = loaded.build();
            this.refreshAdapter();
         }
      }
      else {
         // On a fresh start during a manager load the expandable flag is still computed, so the
         // refresh item appears. After recreation the restored flags stand.
         if (bundle == null) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio71227_track_types, R.array.Audio71227_track_files);
            this.needRefresh = this.playlistExpandable;
         }
         // An expansion already running shows the refresh progress right away.
         if (Audio71227_PlaylistManager.isExpanding(this)) {
            this.showRefreshButton();
         }
      }
      // With STREAM_MUSIC the volume keys control music volume on this screen.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      // Loads the ad into the content ad container; onDelayedAdLoad repeats this later.
      AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (defaultDisplay != null) {
         this.lastRotation = defaultDisplay.getRotation();
      }
      // -1 takes the text color from the toolbar theme.
      this.applyThemeColors(-1);
   }

   @Override
   protected Dialog onCreateDialog(final int id) {
      // Dialog 3 is an indeterminate progress shown while track info is fetched. Dialog 2 shows
      // the result view, whose fields onPrepareDialog fills each time it is shown.
      switch (id) {
         case 3: {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(final DialogInterface dialogInterface) {
                  // Cancelling stops the fetch and drops the pending item, so a late callback
                  // finds no match and shows nothing. removeDialog makes the next showDialog(3)
                  // build a fresh dialog.
                  if (Audio71227.this.trackInfoTask != null) {
                     Audio71227.this.trackInfoTask.cancel(true);
                     Audio71227.this.trackInfoTask = null;
                     Audio71227.this.pendingTrackItem = null;
                     Audio71227.this.removeDialog(3);
                  }
               }
            });
            return (Dialog)progressDialog;
         }
         case 2: {
            // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the views
            // inside it.
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(final DialogInterface dialogInterface, final int which) {
                  // Clearing the flag on OK or cancel keeps recreation from reopening a dismissed
                  // dialog.
                  Audio71227.this.showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(final DialogInterface dialogInterface) {
                  Audio71227.this.showingTrackInfo = false;
               }
            }).create();
         }
         default: {
            return super.onCreateDialog(id);
         }
      }
   }

   @Override
   public boolean onCreateOptionsMenu(final Menu menu) {
      final MenuInflater menuInflater = this.getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);
      // When sharing is enabled, the share item is pinned to the toolbar with its icon; otherwise
      // it is removed from the menu.
      if (this.shareMenuEnabled) {
         final MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
         }
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
         }
      }
      else {
         menu.removeItem(R.id.share);
      }
      // refreshMenuItem is kept only while the refresh item stays in the menu. A refresh that
      // began before the menu existed shows its progress now, through startProgressWhenReady.
      if (this.needRefresh) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if (this.startProgressWhenReady) {
            this.showRefreshButton();
         }
      }
      else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      // The superclass call takes the inflater and an extra false flag.
      return super.onCreateOptionsMenu(menuInflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      // Retries the content ad once the superclass allows a delayed load.
      AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }

   @Override
   public void onDestroy() {
      // The fetch is cancelled and the pending item dropped, so no callback opens a dialog after
      // destruction.
      if (this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }
      this.pendingTrackItem = null;
      // The service reference is dropped here, which onServiceDisconnected does not do.
      this.audioService = null;
      resetProgressBlink();
      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(final MenuItem menuItem) {
      boolean handled = false;
      switch (menuItem.getItemId()) {
         // Always reports that there is no current track.
         case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         }
         // The three repeat items act only with a playlist loaded and show no toast, because they
         // pass a null message.
         case R.id.repeat_mode_all: {
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
               break;
            }
            break;
         }
         case R.id.repeat_mode_single: {
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
               break;
            }
            break;
         }
         case R.id.repeat_mode_off: {
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
               break;
            }
            break;
         }
         // The shuffle items apply without a playlist check and without a toast.
         case R.id.shuffle_mode_on: {
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         }
         case R.id.shuffle_mode_off: {
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         }
         case R.id.refresh: {
            // Saves the scroll position first, so restoreListScroll can return there when the
            // expanded playlist arrives.
            this.saveListState();
            this.expandPlaylist();
            sendAnalyticsEvent();
            this.getActivityTitleForAnalytics();
            handled = true;
            break;
         }
         case R.id.share: {
            // Prefers the service's now-playing text, skipping the no_track placeholder, and
            // appends the uri for remote items. Without a service track it describes the
            // playlist's current item. Empty text falls back to the app name.
            String shareText = "";
            if (this.audioService != null && this.audioService.hasTrack()) {
               final String nowPlaying = this.audioService.getNowPlayingText();
               if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                  shareText = this.getString(R.string.listening_to, nowPlaying);
               }
               final AudioItem currentItem = this.audioService.getCurrentItem();
               if (currentItem != null && currentItem.isRemote()) {
                  String withSpace = shareText;
                  if (shareText.length() > 0) {
                     withSpace = shareText + " ";
                  }
                  shareText = withSpace + currentItem.uri;
               }
            }
            else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
               shareText = this.buildTrackDescription(this.playlist.getCurrentItem());
            }
            String text = shareText;
            if (shareText.length() == 0) {
               text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
            }
            final Intent shareIntent = new Intent().setAction("android.intent.action.SEND").setType("text/plain").putExtra("android.intent.extra.TEXT", text);
            this.startActivity(shareIntent);
            handled = true;
            break;
         }
         case R.id.stop: {
            if (this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            handled = true;
            break;
         }
      }
      // Unhandled items, and the shuffle items, also go to the superclass.
      return handled || super.onOptionsItemSelected(menuItem);
   }

   @Override
   public void onPause() {
      super.onPause();
      // Saves the scroll position and playback info on every pause, so restoreListScroll has a
      // value even after the process dies.
      this.saveListState();
      this.configChanging = false;
   }

   @Override
   protected void onPrepareDialog(final int id, final Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == 2) {
         // Each section is filled if its value is non-empty. Otherwise its heading, divider line
         // and text are all set to GONE.
         if (this.showingTrackInfo && this.trackInfoView != null) {
            // The title falls back to track_has_no_title when empty. Unlike the other fields, it
            // has no heading or line to hide.
            final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
               String title = this.getString(R.string.track_has_no_title);
               if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                  title = this.trackInfoTitle;
               }
               titleText.setText(title);
            }
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (artistText != null) {
                  artistText.setText(this.trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            }
            else {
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
            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if (albumText != null) {
                  albumText.setText(this.trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            }
            else {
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
            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if (yearText != null) {
                  yearText.setText(this.trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            }
            else {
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
            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setText(this.trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            }
            else {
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
            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if (descriptionText != null) {
                  descriptionText.setText(this.trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  // The scroll is posted so it runs after the dialog lays out its content; at
                  // prepare time the view has no size to scroll within.
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Audio71227.this.trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }
               if (descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
                  return;
               }
            }
         }
      }
      else if (id == 3) {
         // Starts the fetch that progress dialog 3 stands for. Live streams query stream metadata
         // unless the uri last failed, in which case empty metadata is shown at once. Other items
         // read their tags from the asset or file.
         final AudioItem pendingTrackItem = this.pendingTrackItem;
         if (pendingTrackItem != null) {
            if (pendingTrackItem.type.isLiveStream()) {
               if (this.isTrackChanged(pendingTrackItem.uri)) {
                  // The pending item stays set, so the callbacks below can check that it is still
                  // the one being waited for.
                  this.pendingTrackItem = pendingTrackItem;
                  final StreamInfoTask.TrackListener metadataFetchTaskCallback = new StreamInfoTask.TrackListener() {
                     @Override
                     public final void onMetadata(final TrackMetadata trackMetadata) {
                        final String uri = pendingTrackItem.uri;
                        // A result for an item that was cancelled or replaced is dropped.
                        if (Audio71227.this.pendingTrackItem != null && Audio71227.this.pendingTrackItem.uri.equals(uri)) {
                           Audio71227.this.showTrackInfo(Audio71227.this.pendingTrackItem, trackMetadata);
                        }
                     }

                     // Only codes -3 and -1 keep the uri in lastBadHtml.
                     @Override
                     public final void onError(final String uri, final int code) {
                        if (code == StreamInfoTask.ERROR_CONTENT_TYPE || code == StreamInfoTask.ERROR_BAD_HTML) {
                           Audio71227.this.lastBadHtml = uri;
                        }
                     }
                  };
                  (this.trackInfoTask = new StreamInfoTask(metadataFetchTaskCallback)).execute(new String[] { pendingTrackItem.uri });
               }
               else {
                  this.showTrackInfo(pendingTrackItem, TrackMetadata.empty());
               }
            }
            else {
               this.pendingTrackItem = pendingTrackItem;
               final TrackInfoCallback assetMetadataTaskCallback = new TrackInfoCallback() {
                  @Override
                  public final void onTrackInfo(final TrackInfo trackInfo) {
                     final String uri = pendingTrackItem.uri;
                     // Runs on the main thread: the file's tags fill artist, album and year.
                     if (Audio71227.this.pendingTrackItem != null && Audio71227.this.pendingTrackItem.uri.equals(uri)) {
                        final AudioItem item = Audio71227.this.pendingTrackItem;
                        Audio71227.this.trackInfoTask = null;
                        Audio71227.this.pendingTrackItem = null;
                        Audio71227.this.removeDialog(3);
                        Audio71227.this.trackInfoTitle = item.title;
                        Audio71227.this.trackInfoArtist = (trackInfo != null) ? trackInfo.artist : "";
                        Audio71227.this.trackInfoAlbum = (trackInfo != null) ? trackInfo.album : "";
                        Audio71227.this.trackInfoYear = (trackInfo != null) ? trackInfo.year : "";
                        Audio71227.this.trackInfoShoutcast = "";
                        Audio71227.this.trackInfoDescription = item.description;
                        Audio71227.this.trackInfoScrollY = 0;
                        Audio71227.this.showingTrackInfo = true;
                        Audio71227.this.showDialog(2);
                     }
                  }
               };
               // Assets live under the playlist folder when one is set. Folder "audio" and uri
               // "a.mp3" open "audio/a.mp3"; an empty or null folder opens the uri as given.
               if (pendingTrackItem.isAsset()) {
                  this.trackInfoTask = (TrackInfoTask)new AssetMetadataTask(assetMetadataTaskCallback);
                  try {
                     final String uri = pendingTrackItem.uri;
                     final String folder = (this.playlist != null) ? this.playlist.folder : null;
                     String path;
                     if (folder != null && !"".equals(folder)) {
                        path = folder + "/" + uri;
                     }
                     else {
                        path = uri;
                     }
                     ((AssetMetadataTask)this.trackInfoTask).execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                  }
                  catch (IOException ex) {
                     // If the asset cannot be opened, empty metadata is posted to the handler, so
                     // the dialog still opens with the item's own title and description.
                     ex.printStackTrace();
                     this.trackInfoTask = null;
                     this.pendingTrackItem = null;
                     if (this.mainHandler != null) {
                        this.mainHandler.post(new Runnable() {
                           @Override
                           public final void run() {
                              Audio71227.this.showTrackInfo(pendingTrackItem, TrackMetadata.empty());
                           }
                        });
                     }
                  }
               }
               else {
                  // Non-asset, non-live items are read by path through FileMetadataTask, with the
                  // same callback.
                  this.trackInfoTask = (TrackInfoTask)new FileMetadataTask(assetMetadataTaskCallback);
                  ((FileMetadataTask)this.trackInfoTask).execute(new String[] { pendingTrackItem.uri });
               }
            }
         }
         else if (this.mainHandler != null) {
            // With no pending item there is nothing to fetch, so the progress dialog is removed on
            // a later main-thread pass instead of inside onPrepareDialog.
            this.mainHandler.post(new Runnable() {
               @Override
               public final void run() {
                  Audio71227.this.removeDialog(3);
               }
            });
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(final Menu menu) {
      // Checks the submenu entries that match the current modes: one shuffle entry and one repeat
      // entry, with OFF as the default repeat entry.
      final MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null) {
         final SubMenu subMenu = item.getSubMenu();
         if (subMenu != null) {
            MenuItem shuffleModeItem;
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               shuffleModeItem = subMenu.findItem(R.id.shuffle_mode_off);
            }
            else {
               shuffleModeItem = subMenu.findItem(R.id.shuffle_mode_on);
            }
            if (shuffleModeItem != null) {
               shuffleModeItem.setChecked(true);
            }
         }
      }
      final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null) {
         final SubMenu repeatSubMenu = repeatItem.getSubMenu();
         if (repeatSubMenu != null) {
            int checkedId = R.id.repeat_mode_off;
            switch (this.getRepeatMode()) {
               case ONE_TRACK: {
                  checkedId = R.id.repeat_mode_single;
                  break;
               }
               case ALL_TRACKS: {
                  checkedId = R.id.repeat_mode_all;
                  break;
               }
               default: {
                  break;
               }
            }
            final MenuItem repeatModeItem = repeatSubMenu.findItem(checkedId);
            if (repeatModeItem != null) {
               repeatModeItem.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
      // Codes 1 to 3 are the context-menu action codes passed to requestPermissions. On a grant,
      // the saved item is set as the matching sound type. The pending fields are cleared in every
      // case, including codes handled by the superclass.
      switch (requestCode) {
         case 1: {
            // An empty results array, from an interrupted request, is treated as denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setAsSound(this.pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
               break;
            }
            break;
         }
         case 2: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setAsSound(this.pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
               break;
            }
            break;
         }
         case 3: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setAsSound(this.pendingPermissionItem, RingtoneManager.TYPE_ALARM);
               break;
            }
            break;
         }
         default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }
      this.pendingPermissionCode = -1;
      this.pendingPermissionItem = -1;
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // For expandable playlists, returning from the background fetches again: an EXPANDED status
      // triggers a new expansion, a SAVED one a load of the file if it is under a day old.
      if (this.playlistExpandable) {
         // The ad state is reset together with the playlist refresh.
         AdHelper.reset();
         final PlaylistStatus status = Audio71227_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(final Bundle bundle) {
      super.onRestoreInstanceState(bundle);
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Called during a configuration change; onPause clears the flag again.
      this.configChanging = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(final Bundle bundle) {
      super.onSaveInstanceState(bundle);
      // Keys here must match those read in onCreate. The pending item is stored only when set,
      // because onCreate treats any non-null value as an open progress dialog.
      if (this.pendingTrackItem != null) {
         bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
      }
      bundle.putString("LastBad7Html", this.lastBadHtml);
      bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if (this.showingTrackInfo && this.trackInfoView != null) {
         final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
         if (viewById != null) {
            // The scroll is read from the live view and also copied into trackInfoScrollY.
            bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY = viewById.getScrollY());
         }
      }
      bundle.putString("TrackInfoTitle", this.trackInfoTitle);
      bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
      bundle.putString("TrackInfoArtist", this.trackInfoArtist);
      bundle.putString("TrackInfoYear", this.trackInfoYear);
      bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      bundle.putString("TrackInfoDescription", this.trackInfoDescription);
      bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
      bundle.putBoolean("NeedRefreshAction", this.needRefresh);
      bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      bundle.putString("StatusText", this.statusText);
   }

   @Override
   public void onStart() {
      super.onStart();
      // The player type is read again on every start.
      this.playerType = PodcastPreferences.getPlayerType(this);
      // Binds once per start/stop cycle. The bind Intent carries the START action and player type
      // 0.
      if (!this.serviceBound && !this.serviceBinding) {
         this.serviceBinding = true;
         final Intent action = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this, AudioService.class);
         action.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
         this.bindService(action, this.serviceConnection, Context.BIND_AUTO_CREATE);
      }
      // Each receiver field doubles as a registered flag: null means not registered, so
      // registration and removal stay paired across onStart and onStop.
      if (this.audioServiceReceiver == null) {
         final IntentFilter intentFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
         intentFilter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new AudioServiceReceiver();
         if (this.audioServiceReceiver != null) {
            this.broadcastManager.registerReceiver((BroadcastReceiver)this.audioServiceReceiver, intentFilter);
         }
      }
      if (this.setRingtoneReceiver == null) {
         final IntentFilter intentFilter2 = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
         intentFilter2.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
         intentFilter2.addCategory("android.intent.category.DEFAULT");
         this.setRingtoneReceiver = new SetRingtoneReceiver();
         if (this.setRingtoneReceiver != null) {
            this.broadcastManager.registerReceiver((BroadcastReceiver)this.setRingtoneReceiver, intentFilter2);
         }
      }
      if (this.playlistManagerReceiver == null) {
         final IntentFilter intentFilter3 = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71227.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter3.addAction("com.pridetia.quranaudiolengkap30juz.Audio71227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter3.addAction("com.pridetia.quranaudiolengkap30juz.Audio71227.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter3.addAction("com.pridetia.quranaudiolengkap30juz.Audio71227.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter3.addAction("com.pridetia.quranaudiolengkap30juz.Audio71227.PlaylistManager.broadcast.ERROR");
         intentFilter3.addCategory("android.intent.category.DEFAULT");
         this.playlistManagerReceiver = new PlaylistManagerReceiver();
         if (this.playlistManagerReceiver != null) {
            this.broadcastManager.registerReceiver((BroadcastReceiver)this.playlistManagerReceiver, intentFilter3);
         }
      }
      // Shows the idle controls until the binding completes and the connection refreshes them.
      this.updateControls();
   }

   @Override
   public void onStop() {
      super.onStop();
      // Saves the playlist when it is expandable and the manager is neither saving nor expanding,
      // so no save overlaps a write that is already running.
      if (this.playlistExpandable && !Audio71227_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylistFile();
      }
      if (this.cacheTask != null) {
         this.cacheTask.cancel(true);
         this.cacheTask = null;
      }
      // Unbinds only after the connection was established; both flags are then cleared so the next
      // onStart binds again.
      if (this.serviceBound) {
         this.unbindService(this.serviceConnection);
         this.serviceBound = false;
         this.serviceBinding = false;
      }
      if (this.audioServiceReceiver != null) {
         this.broadcastManager.unregisterReceiver((BroadcastReceiver)this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }
      if (this.setRingtoneReceiver != null) {
         this.broadcastManager.unregisterReceiver((BroadcastReceiver)this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }
      if (this.playlistManagerReceiver != null) {
         this.broadcastManager.unregisterReceiver((BroadcastReceiver)this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }
      // The cached title view and seek bar are dropped, so the next updateControls or
      // setTrackTitle looks them up again.
      this.titleView = null;
      this.seekBar = null;
      // Collapses any refresh progress and clears startProgressWhenReady.
      this.hideRefreshButton();
   }

   @Override
   protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
      // -1 for toolbarColor means there is no swatch color. The controls background is then left
      // alone, but the text color is still applied.
      if (toolbarColor != -1) {
         this.toolbarColor = toolbarColor;
         final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
         if (linearLayout != null) {
            linearLayout.setBackgroundColor(this.toolbarColor);
         }
      }
      this.applyThemeColors(textColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   /**
    * The textColor argument sets the text color; -1 takes it from the toolbar theme. Icons get the theme's
    * secondary text color, which marks inactive indicators. Without the theme attribute, the field
    * defaults stay.
    */
   private void applyThemeColors(final int textColor) {
      if (textColor == -1) {
         final int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (themeRes != 0) {
            this.textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
         }
      }
      else {
         this.textColor = textColor;
      }
      // iconColor starts equal to textColor, so it has a value even when the theme attribute is
      // missing.
      this.iconColor = this.textColor;
      final int themeRes2 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeRes2 != 0) {
         this.iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes2), this.textColor);
      }
      // Play, pause, prev, next and the two time labels use textColor. Shuffle and repeat start
      // with iconColor, and their update methods recolor them by mode.
      final ImageView imageView = (ImageView)this.findViewById(R.id.play);
      if (imageView != null) {
         imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
      }
      final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
      if (imageView2 != null) {
         imageView2.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
      }
      final TextView textView = (TextView)this.findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(this.textColor);
      }
      final TextView textView2 = (TextView)this.findViewById(R.id.time_current);
      if (textView2 != null) {
         textView2.setTextColor(this.textColor);
      }
      final ImageView imageView3 = (ImageView)this.findViewById(R.id.prev);
      if (imageView3 != null) {
         imageView3.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
      }
      final ImageView imageView4 = (ImageView)this.findViewById(R.id.next);
      if (imageView4 != null) {
         imageView4.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
      }
      final ImageView imageView5 = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if (imageView5 != null) {
         imageView5.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
      }
      final ImageView imageView6 = (ImageView)this.findViewById(R.id.indicator_repeat);
      if (imageView6 != null) {
         imageView6.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
      }
      final TextView textView3 = (TextView)this.findViewById(R.id.time_total);
      if (textView3 != null) {
         textView3.setTextColor(this.textColor);
      }
   }

   private boolean canWriteSettings() {
      // Before API 23 (M), WRITE_SETTINGS is granted at install time, so no runtime check is
      // needed.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
         return true;
      }
      return Settings.System.canWrite(this);
   }

   /**
    * Builds the string "audio_event"; the empty append adds nothing.
    */
   private static String sendAnalyticsEvent() {
      final StringBuilder sb = new StringBuilder();
      sb.append("Audio".toLowerCase());
      sb.append("");
      sb.append("_event");
      return sb.toString();
   }

   /**
    * Asks the playlist manager to rebuild the playlist from resources. A playlist built from an
    * expander carrying only the id, modes and owner is placed in the manager's static slot first.
    * The EXPAND intent then names the four resource arrays and the JSON file to save to
    * afterwards. The result comes back as PLAYLIST_EXPANDED.
    */
   private void expandPlaylist() {
      final Intent action = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71227.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio71227_PlaylistManager.class);
      final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.id = "Audio71227/playlist_496147_504518_71227";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = this.getShuffleMode();
      expander.repeatMode = this.getRepeatMode();
      expander.ownerClassName = this.getClass().getName();
      Audio71227_PlaylistManager.setCurrentPlaylist(expander.build());
      action.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71227_track_files);
      action.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71227_track_titles);
      action.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71227_track_descriptions);
      action.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71227_track_types);
      action.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71227_playlist.json");
      action.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(action);
      // Shows progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
      this.showRefreshButton();
   }

   /**
    * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException, so
    * callers must pass one of the three types.
    */
   private String getSoundTypeName(final int type) {
      int nameResId = 0;
      switch (type) {
         default: {
            throw new IllegalArgumentException("Invalid type: " + type);
         }
         case RingtoneManager.TYPE_RINGTONE: {
            nameResId = R.string.ringtone;
            break;
         }
         case RingtoneManager.TYPE_NOTIFICATION: {
            nameResId = R.string.notification_sound;
            break;
         }
         case RingtoneManager.TYPE_ALARM: {
            nameResId = R.string.alarm_sound;
            break;
         }
      }
      return this.getString(nameResId);
   }

   /**
    * Second permission step for groups 1 to 3. It records the pending action, then needs
    * WRITE_EXTERNAL_STORAGE. If that is missing it asks, first through an explanation dialog when
    * Android suggests one, and the answer arrives in onRequestPermissionsResult with the action
    * code as the request code. If it is held, the sound is applied right away.
    */
   private void handleStoragePermissionResult(final int pendingPermissionCode, final int pendingPermissionItem) {
      this.pendingPermissionCode = pendingPermissionCode;
      this.pendingPermissionItem = pendingPermissionItem;
      if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(final DialogInterface dialogInterface, final int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:{
                        // Any other button or a cancel
                        // clears the pending request, so no stale item is acted on later.
                        ActivityCompat.requestPermissions(Audio71227.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio71227.this.pendingPermissionCode);
                        break;
                     }
                     default:{
                        Audio71227.this.pendingPermissionCode = -1;
                        Audio71227.this.pendingPermissionItem = -1;
                        break;
                     }
                     case DialogInterface.BUTTON_NEGATIVE:{
                        Audio71227.this.pendingPermissionCode = -1;
                        Audio71227.this.pendingPermissionItem = -1;
                        break;
                     }
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(final DialogInterface dialogInterface) {
                  Audio71227.this.pendingPermissionCode = -1;
                  Audio71227.this.pendingPermissionItem = -1;
               }
            });
            return;
         }
         ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionCode);
         return;
      }
      // Code 1 sets a ringtone, 2 a notification sound and 3 an alarm sound; any other code
      // applies nothing but still clears the pending pair.
      switch (pendingPermissionCode) {
         case 1: {
            this.setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
            break;
         }
         case 2: {
            this.setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
            break;
         }
         case 3: {
            this.setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
            break;
         }
      }
      this.pendingPermissionCode = -1;
      this.pendingPermissionItem = -1;
   }

   private static boolean isExternalStorageMounted() {
      // "mounted" is the value of Environment.MEDIA_MOUNTED.
      return "mounted".equals(Environment.getExternalStorageState());
   }

   private boolean isPhoneAvailable() {
      final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as having a phone. PHONE_TYPE_NONE is for example a
      // Wi-Fi-only tablet.
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   private boolean isPlayingCurrentPlaylist() {
      // True whenever the service holds a playlist that matches this screen's, whatever the
      // playback state. Controls use it to choose between service commands and changes to the
      // local list.
      return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
   }

   private boolean isTrackChanged(final String uri) {
      // False for a null uri or for the uri last stored in lastBadHtml. After a bad-HTML error on
      // stream U, isTrackChanged(U) is false and empty metadata is shown without a new request.
      return uri != null && !uri.equals(this.lastBadHtml);
   }

   private boolean cachedFileExists(final String fileName) {
      // True only when the cache service is known, the name is non-empty, and the service's path
      // for it exists on disk.
      return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
   }

   /**
    * Asks the manager to load the saved JSON playlist if it is no older than maxAgeMillis. The
    * reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
    */
   private void loadPlaylist(final long maxAgeMillis) {
      final Intent action = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71227.PlaylistManager.action.LOAD", null, this, Audio71227_PlaylistManager.class);
      action.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71227_playlist.json");
      action.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      this.startService(action);
   }

   /**
    * Selects the index locally, then asks the service to play it. That needs an adapter item at
    * the index and a service reference; otherwise only the selection changes.
    */
   private void playTrack(final int trackIndex) {
      if (this.playlist != null) {
         this.playlist.setCurrentIndex(trackIndex);
      }
      final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      AudioItem item;
      if (playlistAdapter != null) {
         item = (AudioItem)playlistAdapter.getItem(trackIndex);
      }
      else {
         item = null;
      }
      if (item != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startIndex = 0;
         this.audioService.setAutoStart(false);
         final Intent action = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         action.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", trackIndex);
         this.startService(action);
         // Clearing titleView lets the next update look the view up again and overwrite the title.
         this.titleView = null;
         // When not yet bound, the play Intent is also used to bind, and the connection callback
         // refreshes the controls. When already bound, they are refreshed here.
         if (!this.serviceBound) {
            this.serviceBinding = true;
            this.bindService(action, this.serviceConnection, Context.BIND_AUTO_CREATE);
            return;
         }
         this.updateControls();
      }
   }

   /**
    * Creates the adapter, or points the existing one at the current playlist, and scrolls to the
    * saved row. Then it runs any deferred autoplay if the service is known. For example,
    * autoPlayTrack 2 with the service paused on another playlist plays index 2; the same state
    * with a matching playlist leaves the pause alone.
    */
   private void refreshAdapter() {
      if (this.recyclerView == null) {
         return;
      }
      if (this.recyclerView.getAdapter() == null) {
         this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio71227));
      }
      else {
         final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
         if (playlistAdapter != null) {
            playlistAdapter.setPlaylist(this.playlist);
         }
      }
      this.restoreListScroll();
      if (this.playlist != null && this.audioService != null) {
         if (this.autoPlayTrack >= 0) {
            final boolean sameAsService = this.playlist.matches(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsService)) {
               this.playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
         }
         else {
            // With no track request and no pending first-track play, it returns before touching
            // either flag.
            if (!this.autoPlayPending) {
               return;
            }
            final boolean sameAsService2 = this.playlist.matches(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsService2)) {
               this.playTrack(0);
            }
         }
         this.autoPlayPending = false;
      }
   }

   /**
    * Records the pending action and explains the need. On OK it opens this package's page in the
    * system write-settings screen with request code 50, and onActivityResult resumes the flow.
    * Cancel or dismiss clears the pending pair.
    */
   private void requestWriteSettingsPermission(final int pendingPermissionCode, final int pendingPermissionItem) {
      this.pendingPermissionCode = pendingPermissionCode;
      this.pendingPermissionItem = pendingPermissionItem;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(final DialogInterface dialogInterface, final int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE: {
                  final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                  intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                  Audio71227.this.startActivityForResult(intent, 50);
                  break;
               }
               default: {
                  Audio71227.this.pendingPermissionCode = -1;
                  Audio71227.this.pendingPermissionItem = -1;
                  break;
               }
               case DialogInterface.BUTTON_NEGATIVE: {
                  Audio71227.this.pendingPermissionCode = -1;
                  Audio71227.this.pendingPermissionItem = -1;
                  break;
               }
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(final DialogInterface dialogInterface) {
            Audio71227.this.pendingPermissionCode = -1;
            Audio71227.this.pendingPermissionItem = -1;
         }
      });
   }

   private void resetProgressBlink() {
      if (this.progressBlinker != null && this.currentTimeView != null) {
         // Stops the blink and forces the label back to VISIBLE, so it is never left hidden
         // mid-blink.
         this.progressBlinker.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private void restoreListScroll() {
      // Reads the row index that saveListState stored in this activity's private preferences; 0
      // when none is stored.
      final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
         final int listIndex = preferences.getInt("listIndex", 0);
         if (this.layoutManager != null) {
            this.layoutManager.scrollToPosition(listIndex);
         }
      }
   }

   private void savePlaylistFile() {
      final Intent action = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71227.PlaylistManager.action.SAVE", null, this, Audio71227_PlaylistManager.class);
      action.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71227_playlist.json");
      // The playlist is handed over through the manager's static slot, because the SAVE intent
      // carries only the file name.
      Audio71227_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(action);
   }

   private void saveListState() {
      final LinearLayoutManager layoutManager = this.layoutManager;
      if (layoutManager != null) {
         int firstVisible;
         // -1 means no row is fully visible, for example with an empty list, and is stored as 0.
         if ((firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
            firstVisible = 0;
         }
         final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
         if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
               edit.putInt("listIndex", firstVisible);
               if (this.playlist != null) {
                  // The playback state is stored by enum name, together with the current index.
                  edit.putString("playerState", this.playlist.playbackState.name());
                  edit.putInt("currentTrack", this.playlist.getCurrentIndex());
               }
               // commit writes to disk before returning, so the values are stored by the time
               // onPause finishes.
               edit.commit();
            }
         }
      }
   }

   /**
    * soundType is 1, 2 or 4. External storage must be mounted and
    * the item must not be a live stream. A ringtone additionally needs a phone radio.
    * SetRingtoneService reports back with RINGTONE_SET or ERROR.
    */
   private void setAsSound(final int trackIndex, final int soundType) {
      if (!isExternalStorageMounted()) {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
         return;
      }
      if (this.playlist != null) {
         AudioItem item = null;
         // An out-of-range index leaves item null and leads to the could-not-get-item toast.
         if (this.playlist.isValidIndex(trackIndex)) {
            item = this.playlist.getItem(trackIndex);
         }
         if (item != null) {
            if (item.type.isLiveStream()) {
               Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
               return;
            }
            if (!this.isPhoneAvailable() && soundType == RingtoneManager.TYPE_RINGTONE) {
               Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else {
               // The item itself, the playlist folder and the RingtoneManager type travel in the
               // Intent's extras.
               final Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
               intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", soundType);
               this.startService(intent);
            }
         }
         else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         }
      }
      else {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
   }

   private void setCurrentTimeText(final String text) {
      // The view is looked up on first use and cached, so it works even before updateControls has
      // run.
      if (this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
      }
      if (this.currentTimeView != null) {
         this.currentTimeView.setText(text);
      }
   }

   /**
    * Applies the mode to the service, the playlist and the indicator, then stores it under
    * REPEAT_MODE, which getRepeatMode reads first. A null or empty message shows no toast; the
    * menu paths pass null.
    */
   private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
      if (this.audioService != null) {
         this.audioService.setRepeatMode(repeatMode);
      }
      if (this.playlist != null) {
         this.playlist.repeatMode = repeatMode;
      }
      this.updateRepeatIndicator(repeatMode);
      final SharedPreferences preferences = this.getPreferences2();
      if (preferences != null) {
         final SharedPreferences.Editor edit = preferences.edit();
         if (edit != null) {
            edit.putString("REPEAT_MODE", repeatMode.name());
            edit.commit();
         }
      }
      if (message != null && message.length() > 0) {
         this.showToast(message);
      }
   }

   /**
    * Sets the mode on this screen's playlist and reshuffles it when shuffle turns on. The
    * service's playlist gets the mode too, but is reshuffled separately only when this screen has
    * no playlist or isEqualTo reports the two differ; otherwise the single shuffle above is relied
    * on. The mode is stored under PLAYLIST_MODE.
    */
   private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
      boolean reshuffle = false;
      if (this.playlist != null) {
         this.playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }
      Playlist servicePlaylist = null;
      if (this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      }
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            if (this.playlist == null) {
               reshuffle = true;
            }
            else if (!servicePlaylist.isEqualTo(this.playlist)) {
               reshuffle = true;
            }
            if (reshuffle) {
               servicePlaylist.shuffle();
            }
         }
      }
      this.updateShuffleIndicator(shuffleMode);
      final SharedPreferences preferences = this.getPreferences2();
      if (preferences != null) {
         final SharedPreferences.Editor edit = preferences.edit();
         if (edit != null) {
            edit.putString("PLAYLIST_MODE", shuffleMode.name());
            edit.commit();
         }
      }
      if (message != null && message.length() > 0) {
         this.showToast(message);
      }
   }

   private void setTotalTimeText(final String text) {
      if (this.totalTimeView == null) {
         this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
      }
      if (this.totalTimeView != null) {
         this.totalTimeView.setText(text);
      }
   }

   private void setTrackTitle(final String statusText) {
      // statusText keeps the last title even when the view is missing. It is saved, restored, and
      // compared with no_track to decide whether a later update may overwrite it.
      this.statusText = statusText;
      if (this.titleView == null) {
         this.titleView = (TextView)this.findViewById(R.id.track_title);
      }
      if (this.titleView != null) {
         this.titleView.setText(statusText);
      }
   }

   private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
      // Both buttons share one listener, which tells them apart by the which argument.
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
   }

   private void showRefreshButton() {
      // Expanding the refresh item's action view shows progress. If the menu is not built yet,
      // startProgressWhenReady records the request so onCreateOptionsMenu can show it.
      boolean startWhenReady = true;
      if (this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
         startWhenReady = false;
      }
      this.startProgressWhenReady = startWhenReady;
   }

   private void hideRefreshButton() {
      // Collapses the action view if the item exists, and always drops any deferred request.
      if (this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
      }
      this.startProgressWhenReady = false;
   }

   private void showToast(final String message) {
      if (message != null && message.length() > 0) {
         if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }
   }

   /**
    * Called from fetch callbacks. The fields are cleared at once, and the UI work is posted to the
    * main handler. With real metadata, the stream title goes below the item title after a blank
    * line, and the status block lists online state, listeners, peak, maximum and bitrate. With
    * empty metadata, only the title and description appear.
    */
   void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
      this.trackInfoTask = null;
      this.pendingTrackItem = null;
      if (this.mainHandler != null) {
         this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
               Audio71227.this.removeDialog(3);
               String trackInfoShoutcast;
               if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                  // The platform line separator splits the title from the stream title and each
                  // status line from the next.
                  final String property = System.getProperty("line.separator");
                  if (trackMetadata.getStreamTitle().length() > 0) {
                     Audio71227.this.trackInfoTitle = audioItem.title + property + property + trackMetadata.getStreamTitle();
                  }
                  else {
                     Audio71227.this.trackInfoTitle = audioItem.title;
                  }
                  // A non-zero online value shows as online. Artist, album and year are set to ""
                  // below, so their sections stay hidden.
                  trackInfoShoutcast = Audio71227.this.getString((trackMetadata.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                  trackInfoShoutcast = trackInfoShoutcast + property + Audio71227.this.getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners);
                  trackInfoShoutcast = trackInfoShoutcast + property + Audio71227.this.getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners);
                  trackInfoShoutcast = trackInfoShoutcast + property + Audio71227.this.getString(R.string.metadata_max_listeners, trackMetadata.maxListeners);
                  trackInfoShoutcast = trackInfoShoutcast + property + Audio71227.this.getString(R.string.metadata_bitrate, trackMetadata.bitrate);
               }
               else {
                  Audio71227.this.trackInfoTitle = audioItem.title;
                  trackInfoShoutcast = "";
               }
               Audio71227.this.trackInfoShoutcast = trackInfoShoutcast;
               Audio71227.this.trackInfoArtist = "";
               Audio71227.this.trackInfoAlbum = "";
               Audio71227.this.trackInfoYear = "";
               Audio71227.this.trackInfoDescription = audioItem.description;
               Audio71227.this.trackInfoScrollY = 0;
               Audio71227.this.showingTrackInfo = true;
               Audio71227.this.showDialog(2);
               isTrackChanged(audioItem.uri);
            }
         });
      }
   }

   // Hands the given playlist to the audio service, keeping the service's current track when both describe the same playlist.
   private void syncServicePlaylist(final Playlist newPlaylist) {
      if (this.audioService != null && newPlaylist != null) {
         final Playlist servicePlaylist = this.audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.prepare();
            // If the service's playlist isEqualTo this screen's, no index is carried over.
            // Otherwise only a matching playlist has its index carried, and a non-matching one
            // makes this method return without touching the service.
            if (!servicePlaylist.isEqualTo(this.playlist)) {
               if (!servicePlaylist.matches(newPlaylist)) {
                  return;
               }
               // The service's index is kept if it points at the item being played. Otherwise the
               // item is looked up in the new playlist with indexOf, then by uri. For example, if
               // the service plays uri U and the new list holds U at 5, index 5 becomes current.
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  final AudioItem currentItem = this.audioService.getCurrentItem();
                  if (currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1) {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  }
                  else {
                     index = -1;
                  }
               }
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // The new playlist takes over the service's playback state before it replaces the old
            // playlist in the service.
            newPlaylist.playbackState = this.audioService.getState();
         }
         this.audioService.setPlaylist(newPlaylist);
         this.audioService.startIndex = 0;
      }
   }

   /**
    * Rebuilds the controls from the service. When no service is bound, or it holds another
    * playlist, everything resets to an idle look. Otherwise the seek bar gets duration and
    * position, the title is filled in, and polling starts if the service plays. The seek listener
    * is replaced on every call.
    */
   private void updateControls() {
      // The seek bar is looked up again on each call, because onStop clears the field.
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if (this.seekBar == null) {
         return;
      }
      if (this.audioService == null || !this.isPlayingCurrentPlaylist()) {
         this.seekBar.setEnabled(false);
         this.seekBar.setProgress(0);
         this.updatePlayPauseButtons(false);
         this.setCurrentTimeText("0:00");
         this.setTotalTimeText("0:00");
         this.setTrackTitle(this.getString(R.string.no_track));
         this.resetProgressBlink();
         final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
      else {
         this.seekBar.setEnabled(true);
         if (this.audioService.hasTrack()) {
            this.seekBar.setMax(this.audioService.getDuration());
            // The title is replaced only when nothing useful is shown, so an error message set by
            // the ERROR broadcast survives a refresh.
            if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
               this.setTrackTitle(this.audioService.getNowPlayingText());
            }
            int millis = this.audioService.getCurrentPosition();
            String text;
            if (millis != -1) {
               this.seekBar.setProgress(millis);
               text = TimeFormatter.format(millis);
            }
            else {
               this.seekBar.setProgress(0);
               text = "0:00";
            }
            this.setCurrentTimeText(text);
            // A duration of -1 means unknown and shows as 0:00.
            millis = this.audioService.getDuration();
            String text2;
            if (millis != -1) {
               text2 = TimeFormatter.format(millis);
            }
            else {
               text2 = "0:00";
            }
            this.setTotalTimeText(text2);
            if (this.audioService.isPlaying()) {
               this.seekBar.postDelayed(this.progressRunnable, 1000L);
            }
         }
         else {
            this.seekBar.setProgress(0);
         }
         this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
               // setProgress calls from code fire this listener too, so only user drags seek. The
               // service is asked to seek only when it plays this playlist, but the label follows
               // the drag either way.
               if (fromUser && Audio71227.this.audioService != null) {
                  if (Audio71227.this.isPlayingCurrentPlaylist()) {
                     Audio71227.this.audioService.seekTo(progress);
                  }
                  Audio71227.this.setCurrentTimeText(TimeFormatter.format(progress));
               }
            }

            @Override
            public final void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(final SeekBar seekBar) {
            }
         });
         this.updatePlayPauseButtons(this.audioService.isPlaying());
      }
   }

   private void updatePlayPauseButtons(final boolean playing) {
      // Exactly one of the two buttons is visible. Pause shows only while playing this playlist,
      // so playback of another playlist still offers play here.
      final boolean showPause = playing && this.isPlayingCurrentPlaylist();
      if (this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }
      if (this.playButton != null) {
         if (showPause) {
            this.playButton.setVisibility(View.GONE);
         }
         else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }
      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }
      if (this.pauseButton != null) {
         if (showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * OFF shows the plain repeat icon in iconColor, ONE_TRACK the repeat-one icon in textColor, and
    * ALL_TRACKS the plain icon in textColor.
    */
   private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
      final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
      if (imageView != null) {
         int color = 0;
         switch (repeatMode) {
            case OFF: {
               imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = this.iconColor;
               break;
            }
            case ONE_TRACK: {
               imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = this.textColor;
               break;
            }
            case ALL_TRACKS: {
               imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               color = this.textColor;
               break;
            }
            default: {
               imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
               return;
            }
         }
         imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * SEQUENTIAL restores the shuffle icon in iconColor. SHUFFLE keeps the current drawable and
    * only changes its tint to textColor.
    */
   private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
      final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if (imageButton != null) {
         int color = 0;
         switch (shuffleMode) {
            case SEQUENTIAL: {
               imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = this.iconColor;
               break;
            }
            case SHUFFLE: {
               color = this.textColor;
               break;
            }
            default: {
               imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               imageButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
               return;
            }
         }
         imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   private SharedPreferences getPreferences2() {
      // A named file rather than getPreferences, which is tied to the activity class; the mode
      // keys REPEAT_MODE and PLAYLIST_MODE live here.
      return this.getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
   }

   private Playlist.RepeatMode getRepeatMode() {
      // The saved preference wins. The playlist, service and OFF fallbacks apply only when
      // loadRepeatMode returns null, which happens only if no preferences object is returned.
      Playlist.RepeatMode loadRepeatMode = this.loadRepeatMode();
      if (loadRepeatMode == null) {
         if (this.playlist != null) {
            loadRepeatMode = this.playlist.repeatMode;
         }
         else if (this.audioService != null) {
            loadRepeatMode = this.audioService.getRepeatMode();
         }
         else {
            loadRepeatMode = Playlist.RepeatMode.OFF;
         }
      }
      return loadRepeatMode;
   }

   private Playlist.ShuffleMode getShuffleMode() {
      // The same order as getRepeatMode: saved preference, then playlist, then service, then
      // SEQUENTIAL.
      Playlist.ShuffleMode loadShuffleMode = this.loadShuffleMode();
      if (loadShuffleMode == null) {
         if (this.playlist != null) {
            loadShuffleMode = this.playlist.shuffleMode;
         }
         else if (this.audioService != null) {
            loadShuffleMode = this.audioService.getShuffleMode();
         }
         else {
            loadShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return loadShuffleMode;
   }

   private Playlist.RepeatMode loadRepeatMode() {
      final SharedPreferences preferences = this.getPreferences2();
      Playlist.RepeatMode repeatMode = null;
      if (preferences != null) {
         // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
         // constant; an absent key yields OFF.
         repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }
      return repeatMode;
   }

   private Playlist.ShuffleMode loadShuffleMode() {
      final SharedPreferences preferences = this.getPreferences2();
      Playlist.ShuffleMode shuffleMode = null;
      if (preferences != null) {
         // An absent key yields SEQUENTIAL; a stored name that is not a constant makes valueOf
         // throw.
         shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }
      return shuffleMode;
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(final Context context, final Intent intent) {
         final String action = intent.getAction();
         if (!"com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Turns the service's local broadcasts into control updates. Every event is ignored unless the
    * service holds this screen's playlist, so playback from another screen never changes these
    * controls.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(final Context context, final Intent intent) {
         final String action = intent.getAction();
         if (!Audio71227.this.isPlayingCurrentPlaylist()) {
            return;
         }
         if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
            final String state = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
            intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            // The state arrives as an enum name, and valueOf turns it back into the constant.
            switch (AudioService.PlaybackState.valueOf(state)) {
               // Stopped resets the bar, the time, the buttons and the blink. The title is blanked
               // unless it already shows the no_track placeholder.
               case Stopped: {
                  if (Audio71227.this.seekBar == null) {
                     Audio71227.this.seekBar = (SeekBar)Audio71227.this.findViewById(R.id.seekbar);
                  }
                  if (Audio71227.this.seekBar != null) {
                     Audio71227.this.seekBar.setProgress(0);
                  }
                  Audio71227.this.setCurrentTimeText("0:00");
                  Audio71227.this.updatePlayPauseButtons(false);
                  Audio71227.this.resetProgressBlink();
                  if (Audio71227.this.statusText != null && !Audio71227.this.statusText.equals(Audio71227.this.getString(R.string.no_track))) {
                     Audio71227.this.setTrackTitle("");
                     break;
                  }
                  break;
               }
               // Preparing already shows the pause button and the now-playing text, before any
               // position is known.
               case Preparing: {
                  if (Audio71227.this.audioService != null) {
                     Audio71227.this.setTrackTitle(Audio71227.this.audioService.getNowPlayingText());
                  }
                  Audio71227.this.updatePlayPauseButtons(true);
                  Audio71227.this.resetProgressBlink();
                  if (Audio71227.this.seekBar != null) {
                     Audio71227.this.seekBar.setProgress(0);
                  }
                  Audio71227.this.setCurrentTimeText("0:00");
                  break;
               }
               // Playing does a full refresh, which also restarts the one-second position poll.
               case Playing: {
                  Audio71227.this.updateControls();
                  Audio71227.this.updatePlayPauseButtons(true);
                  Audio71227.this.resetProgressBlink();
                  break;
               }
               // Paused starts the blink. The position poll ends by itself, because isPlaying is
               // now false.
               case Paused: {
                  Audio71227.this.updatePlayPauseButtons(false);
                  if (Audio71227.this.progressBlinker != null) {
                     Audio71227.this.progressBlinker.start();
                     break;
                  }
                  break;
               }
               default: {
                  break;
               }
            }
            // After every state change the list is redrawn, so its rows can show the new state.
            final RecyclerView.Adapter adapter = Audio71227.this.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
            if (Audio71227.this.seekBar != null) {
               final int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
               Audio71227.this.seekBar.setProgress(position);
               Audio71227.this.setCurrentTimeText(TimeFormatter.format(position));
            }
         }
         else {
            // Empty text shows the no_track placeholder. While stopped, new text is blanked
            // instead if a real title is already showing.
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String nowPlayingText = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
               if (nowPlayingText == null || nowPlayingText.length() == 0) {
                  nowPlayingText = Audio71227.this.getString(R.string.no_track);
               }
               else if (Audio71227.this.audioService != null && Audio71227.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio71227.this.statusText != null && !Audio71227.this.statusText.equals(Audio71227.this.getString(R.string.no_track))) {
                  nowPlayingText = "";
               }
               Audio71227.this.setTrackTitle(nowPlayingText);
               return;
            }
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)) {
               return;
            }
            // Errors replace the title text; a missing message leaves the title unchanged.
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
               final String errorMessage = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
               if (errorMessage != null) {
                  Audio71227.this.setTrackTitle(errorMessage);
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(final Context context, final Intent intent) {
      }
   }

   /**
    * Handles the playlist manager's replies. LOADED and EXPANDED both adopt the manager's current
    * playlist, reapply the saved modes, sync it to the service and refresh the list. LOADED also
    * saves it back and updates the controls, while EXPANDED hides the refresh progress. NOT_LOADED
    * leads to an expansion, and an ERROR_EXPANDING status hides the progress.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(final Context context, final Intent intent) {
         final String action = intent.getAction();
         if ("com.pridetia.quranaudiolengkap30juz.Audio71227.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before this.playlist is replaced, so it compares the service against the
            // old playlist. A service with no playlist, or one matching the old playlist, is given
            // the new one below.
            final boolean handToService = Audio71227.this.audioService != null && (Audio71227.this.audioService.getPlaylist() == null || Audio71227.this.audioService.getPlaylist().matches(Audio71227.this.playlist));
            final Playlist.RepeatMode repeatMode = Audio71227.this.getRepeatMode();
            final Playlist.ShuffleMode shuffleMode = Audio71227.this.getShuffleMode();
            final Playlist currentPlaylist = Audio71227_PlaylistManager.getCurrentPlaylist();
            // A null current playlist leaves everything unchanged, even after the manager reported
            // success.
            if (currentPlaylist != null) {
               Audio71227.this.playlist = currentPlaylist;
               Audio71227.this.playlist.repeatMode = repeatMode;
               Audio71227.this.playlist.shuffleMode = shuffleMode;
               Audio71227.this.syncServicePlaylist(Audio71227.this.playlist);
               Audio71227.this.refreshAdapter();
               Audio71227.this.updateShuffleIndicator(Audio71227.this.getShuffleMode());
               Audio71227.this.updateRepeatIndicator(Audio71227.this.getRepeatMode());
               // The loaded playlist is written back through the manager right away.
               Audio71227.this.savePlaylistFile();
               if (handToService) {
                  Audio71227.this.audioService.setPlaylist(Audio71227.this.playlist);
                  Audio71227.this.audioService.startIndex = 0;
               }
               Audio71227.this.updateControls();
               // The same paused-state blink restart as on service connect, because the playlist
               // match may only hold after the new playlist arrives.
               if (Audio71227.this.audioService != null && Audio71227.this.isPlayingCurrentPlaylist() && Audio71227.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio71227.this.progressBlinker != null) {
                  Audio71227.this.progressBlinker.start();
               }
            }
         }
         else if ("com.pridetia.quranaudiolengkap30juz.Audio71227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            Audio71227.this.expandPlaylist();
         }
         else if ("com.pridetia.quranaudiolengkap30juz.Audio71227.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same comparison as for LOADED, taken before this screen's playlist is replaced.
            final boolean handToService2 = Audio71227.this.audioService != null && (Audio71227.this.audioService.getPlaylist() == null || Audio71227.this.audioService.getPlaylist().matches(Audio71227.this.playlist));
            final Playlist.RepeatMode repeatMode2 = Audio71227.this.getRepeatMode();
            final Playlist.ShuffleMode shuffleMode2 = Audio71227.this.getShuffleMode();
            final Playlist currentPlaylist2 = Audio71227_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist2 != null) {
               Audio71227.this.playlist = currentPlaylist2;
               Audio71227.this.playlist.repeatMode = repeatMode2;
               Audio71227.this.playlist.shuffleMode = shuffleMode2;
               Audio71227.this.syncServicePlaylist(Audio71227.this.playlist);
               Audio71227.this.refreshAdapter();
               Audio71227.this.updateShuffleIndicator(Audio71227.this.getShuffleMode());
               Audio71227.this.updateRepeatIndicator(Audio71227.this.getRepeatMode());
               if (handToService2) {
                  Audio71227.this.audioService.setPlaylist(Audio71227.this.playlist);
                  Audio71227.this.audioService.startIndex = 0;
               }
            }
            // Progress is hidden even when no playlist came back, so the spinner does not stay up.
            Audio71227.this.hideRefreshButton();
         }
         else if ("com.pridetia.quranaudiolengkap30juz.Audio71227.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
         else if ("com.pridetia.quranaudiolengkap30juz.Audio71227.PlaylistManager.broadcast.ERROR".equals(action)) {
            final String status = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
            if (status != null) {
               // Only ERROR_EXPANDING is acted on; other error statuses are ignored.
               switch (PlaylistStatus.valueOf(status)) {
                  case ERROR_EXPANDING:
                     Audio71227.this.hideRefreshButton();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * Background pass that checks cache entries against the files on disk. A downloaded flag is
    * dropped when caching is off or the file is gone, and a DOWNLOADED state without the flag is
    * promoted or reset to NONE. With a service, queued items are started when auto-download is on,
    * and the PLAYING, STREAMING and PAUSED marks follow the service's current item. It returns
    * whether anything changed.
    */
   final class TrackCacheTask extends AsyncTask {
      /**
       * Must be set before execute; doInBackground reads the playlist and both services through
       * it.
       */
      Audio71227 activity;

      @Override
      protected final Object doInBackground(final Object[] params) {
         final Playlist playlist = this.activity.playlist;
         boolean changed = false;
         if (playlist != null && this.activity.audioCacheService != null) {
            final boolean useExternal = CacheSettings.isCacheEnabled();
            final boolean canDownload = CacheSettings.isAutoDownloadEnabled();
            if (this.activity.audioService != null) {
               final boolean isCurrentPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
               // Outside the current playlist, AudioItem.empty() stands in for the current item,
               // and the checks below pair isCurrentItem with isCurrentPlaylist.
               final AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
               final int size = this.activity.playlist.size();
               // The loop stops early once the task is cancelled, as onStop does.
               for (int i = 0; i < size && !this.isCancelled(); i++) {
                  final AudioItem item = this.activity.playlist.getItem(i);
                  if (item != null) {
                     final String uri = item.uri;
                     final boolean isCurrentItem = item.isSameAs(currentItem);
                     if (this.activity.audioCacheService.contains(uri)) {
                        final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                        if (cacheItem.downloaded) {
                           // A downloaded entry is kept only when caching is enabled and its file
                           // exists; a deleted file turns the flag off and counts as a change.
                           if (!(useExternal && this.activity.cachedFileExists(cacheItem.fileName))) {
                              this.activity.audioCacheService.setDownloaded(uri, false);
                              changed = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (useExternal && this.activity.cachedFileExists(cacheItem.fileName)) {
                              this.activity.audioCacheService.setDownloaded(uri, true);
                           }
                           else {
                              this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }
                        final CacheItem.CacheState state = cacheItem.state;
                        // Queued items start downloading only with auto-download on, and only if
                        // downloadable and not a live stream.
                        if (canDownload && state == CacheItem.CacheState.QUEUED) {
                           if (item.isDownloadable() && !item.type.isLiveStream()) {
                              this.activity.audioCacheService.downloadSimple(item.uri);
                           }
                        }
                        else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                           this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }
                     // The current item's mark follows the service: STREAMING or PLAYING while it
                     // plays, PAUSED when paused. In any other state the mark is left as is and
                     // the loop moves on.
                     if (isCurrentPlaylist && isCurrentItem) {
                        CacheItem.CacheState newState;
                        if (this.activity.audioService.isPlaying()) {
                           if (this.activity.audioService.isStreaming()) {
                              newState = CacheItem.CacheState.STREAMING;
                           }
                           else {
                              newState = CacheItem.CacheState.PLAYING;
                           }
                        }
                        else {
                           if (!this.activity.audioService.isPaused()) {
                              continue;
                           }
                           newState = CacheItem.CacheState.PAUSED;
                        }
                        this.activity.audioCacheService.setStatus(uri, newState);
                        changed = true;
                     }
                  }
               }
            }
            else {
               // Without a service only the file checks run; play-state marks and queued downloads
               // are left as they are.
               final int size = this.activity.playlist.size();
               for (int i = 0; i < size && !this.isCancelled(); i++) {
                  final AudioItem item = this.activity.playlist.getItem(i);
                  if (item != null) {
                     final String uri = item.uri;
                     if (this.activity.audioCacheService.contains(uri)) {
                        final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                        if (cacheItem.downloaded) {
                           if (useExternal && this.activity.cachedFileExists(cacheItem.fileName)) {
                              continue;
                           }
                           this.activity.audioCacheService.setDownloaded(uri, false);
                        }
                        else {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if (useExternal && this.activity.cachedFileExists(cacheItem.fileName)) {
                              this.activity.audioCacheService.setDownloaded(uri, true);
                           }
                           else {
                              this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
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

      @Override
      protected final void onPostExecute(final Object result) {
         final Boolean changed = (Boolean)result;
         // The list is redrawn only when something changed and the list view still exists.
         if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
            final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}

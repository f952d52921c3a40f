/*
 * Shows one audio playlist as a list with play, pause, previous, next, shuffle, repeat and seek
 * controls, and drives playback through a bound AudioService. The playlist is built directly from
 * four resource arrays or, when they need expanding, is loaded, expanded and saved by
 * Audio71252_PlaylistManager, which hands lists over through its static current-playlist slot and
 * reports by local broadcast. One receiver adopts each delivered playlist and passes it to the
 * service; another turns service broadcasts into control updates. Row context menus add track
 * info, ringtone and alarm setting behind permission checks, sharing and cache actions. onStart
 * binds and registers; onStop saves, unbinds and unregisters.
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
import android.graphics.Color;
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
 * The activity is its own click listener for the control buttons and its own row-click and
 * context-menu listener, because refreshList passes this three times when it creates the
 * PlaylistAdapter.
 */
public class Audio71252 extends AndromoActivity implements View.OnClickListener,
   PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
   /**
    * File name sent with every load, save and expand request to the playlist manager service, and
    * also used to build the reload intent handed to the audio service for download-and-play.
    */
   static final String playlistFile = "Audio71252_playlist.json";
   /**
    * Shared cache index that the cache service loads as soon as it connects.
    */
   static final String audioCacheFile = "audio_cache.dat";
   /**
    * Per-screen cache file that is merged into the shared cache index and then deleted each time
    * the cache service connects.
    */
   static final String screenCacheFile = "Audio71252_cache.dat";
   
   /**
    * Created in onCreate, before onStart registers the three receivers on it, and used again in
    * onStop to unregister them; registration and unregistration must go through the same instance.
    */
   LocalBroadcastManager broadcastManager;
   
   /**
    * Cancelled and set to null in onStop, so a running sync of cache flags does not keep touching
    * the list after the screen stops.
    */
   private CacheSyncTask cacheTask;
   
   // Parent Checker.
   private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
   private static boolean defaultFlag = true;
      
   // Playlist support.
   private Playlist playlist;
   /**
    * Last text written into the track title line. It is saved in instance state and compared with
    * the no_track string to decide whether a stop or a refresh may overwrite it.
    */
   private String statusText;
   
   /**
    * True only on a fresh launch that did not come from the notification. It is consumed, and
    * cleared, by whichever of onServiceConnected or refreshList first has both a playlist and a
    * service.
    */
   private boolean autoPlayOnStart;
   /**
    * Playlist index requested by the launching intent's AutoPlayTrack extra, or -1 for none. It is
    * read only when there is no saved state, so a rotation does not restart the track, and it
    * takes priority over autoPlayOnStart.
    */
   private int autoPlayTrack = -1;
   
   /**
    * Whether the track resources must go through the playlist manager rather than being built
    * directly; it decides between the load path and the direct path in onCreate and whether
    * onRestart and onStop talk to the manager.
    */
   private boolean playlistExpandable;
   /**
    * Keeps the refresh action in the options menu; onCreateOptionsMenu removes that item when this
    * is false.
    */
   private boolean needRefresh;
   /**
    * Remembers a request to show refresh progress that arrived before the options menu existed;
    * onCreateOptionsMenu acts on it once the refresh item is found.
    */
   private boolean progressPending;
   /**
    * The refresh menu item whose action view is expanded and collapsed as the progress indicator;
    * null when the menu is not built yet or the item was removed.
    */
   private MenuItem refreshItem;
   
   // Service(s) support.
   private AudioService audioService;
   /**
    * Refreshed from PodcastPreferences in every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * Set as soon as bindService is issued so a second onStart before the connection callback does
    * not bind again; cleared with serviceBound in onStop.
    */
   private boolean serviceStarted = false;
   /**
    * Set only in the connection callback, so between bindService and that callback audioService is
    * still null and every caller must check it.
    */
   private boolean serviceBound = false;
   
   /**
    * Null until the cache connection reports in. Context-menu cache actions fall back to starting
    * AudioCacheService with an intent when this is null.
    */
   private AudioCacheService cacheService;
   /**
    * Tracks the cache connection; cleared together with pendingCache on disconnect.
    */
   private boolean cacheBound;
   private CacheSession pendingCache;
   
   // Metadata dialog support.
   private View infoView;
   /**
    * True while the metadata dialog should show its content. onPrepareDialog fills dialog 2 only
    * when it is set, and dismissing the dialog by OK or cancel clears it.
    */
   boolean showingTrackInfo;
   /**
    * Track whose metadata is being fetched behind the progress dialog. It is parcelled into saved
    * state, and a restored non-null value makes onCreate treat the info dialog as open.
    */
   AudioItem pendingInfoItem;
   /**
    * Vertical scroll offset of the metadata dialog, read from the live view when state is saved
    * and reapplied by a posted scroll once the description is filled in.
    */
   int infoScrollY;
   /**
    * Cached metadata strings shown by dialog 2. They survive recreation through saved state so the
    * dialog can be rebuilt without fetching again; an empty or null value hides its whole section.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   /**
    * Multi-line listener and bitrate summary built by showTrackInfo for live streams; empty for
    * files and assets.
    */
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The metadata task that is running, if any; cancelling the progress dialog or destroying the
    * activity cancels it with interruption.
    */
   TrackInfoTask infoTask;
   /**
    * Uri that isNewHtml refuses, so a live stream equal to it shows its info from the item alone
    * instead of being fetched again. Marked volatile because it may be read and written from
    * different threads; it is restored from and saved to state under LastBad7Html.
    */
   volatile String lastBadHtml;
   
   // Report an event
   private static String getEventName()
   {
      // Builds the event name from the activity type: "Audio".toLowerCase() gives "audio", so the
      // result is always "audio_event". Callers in the click handlers discard the result.
      return "Audio".toLowerCase() + "_event";
   }
    
   // Request of URI for SET AS RINGTONE.
   private int pendingRequestCode = -1;
   /**
    * Despite its name this holds the playlist index of the track chosen for a sound, paired with
    * pendingRequestCode (1 ringtone, 2 notification, 3 alarm). Both are kept while a permission
    * dialog or the system settings screen is open and reset to -1 when the flow ends or is
    * declined.
    */
   private int pendingRingtoneType = -1;
   
   // Music controls.
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * Receivers are created and registered in onStart only when null, and unregistered and nulled
    * in onStop, so each is registered at most once per start.
    */
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * Play and pause buttons are cached once found; updatePlayPauseButtons shows exactly one of
    * them at a time.
    */
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Switches for the context-menu entries; each is checked both when the menu is built and when
    * an entry is chosen.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   /**
    * Controls whether the share menu item is pinned to the action bar with an icon or removed from
    * the menu.
    */
   private boolean showShareAction = true;
   /**
    * Looked up again by refreshPlaybackUi and resetSeekBar and cleared in onStop, because the view
    * hierarchy can change between starts.
    */
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   /**
    * Phase of the elapsed-time blink; each timer tick applies the current phase and then flips it.
    */
   private boolean blinkVisible = false;
   /**
    * Timer used while paused to make the elapsed time flash: every tick shows the time view if
    * blinkVisible was true and hides it otherwise, then flips the flag. startBlinking stops it and
    * leaves the view visible.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
      {
         @Override
         public void run()
         {
            if (currentTimeView != null)
            {
               if (blinkVisible) currentTimeView.setVisibility(TextView.VISIBLE);
               else currentTimeView.setVisibility(TextView.INVISIBLE);
               blinkVisible = !blinkVisible;
            }
         }
      });
   
   /**
    * Created on the main thread when the activity is constructed, so runnables posted to it from
    * metadata callbacks run on the UI thread where dialogs and toasts may be touched.
    */
   private final Handler handler = new Handler(); 
   
   // Toolbar support.
   int appNameResId = -1;
   /**
    * Default control colour: subtracting 0x20000000 from opaque white lowers the alpha byte from
    * 0xFF to 0xDF, about 87 percent opacity. It stays in use whenever no theme or swatch colour is
    * found.
    */
   private int activeColor = Color.WHITE - 0x20000000;
   /**
    * Colour for shuffle and repeat when those modes are off; applyToolbarColor recomputes it from
    * the active colour.
    */
   private int inactiveColor = Color.WHITE - 0x20000000;
   /**
    * Bar colour from the last swatch; it is also painted behind the music controls.
    */
   private int toolbarColor;
   
   /**
    * Set when the activity is retained for a configuration change and cleared in the next onPause.
    */
   private boolean configChanging;
   
   // Keys for settings.
   private static final String playlistModeKey = "PLAYLIST_MODE";
   /**
    * Both keys live in the prefs file from getPrefs and hold the enum name of the chosen mode.
    */
   private static final String repeatModeKey = "REPEAT_MODE";

   /**
    * Named private prefs file for shuffle and repeat modes. It is separate from getPreferences,
    * which the list-position code uses and whose file is scoped to this activity.
    */
   private SharedPreferences getPrefs()
   {
      SharedPreferences settings;
      settings = getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
      return settings;
   }
   
   // ServiceConnection objects.
   private ServiceConnection audioConnection = new ServiceConnection() 
   {
      // Runs on the main thread once binding completes. It stores the service, refreshes the
      // controls, reconciles playlists and then handles any pending autoplay; the order matters
      // because playTrack needs audioService set.
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) 
      {
         // The service is reached through a reference held by the binder, so the result may be
         // null; every later use in this method checks for that.
         audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
         serviceBound = true;

         // The controls are refreshed before the playlists are reconciled, so they first reflect
         // whatever the service already holds.
         refreshPlaybackUi();
         
         // When the service is paused on this playlist the elapsed time starts flashing at once,
         // matching what a Paused broadcast would do.
         if ((audioService != null) && (isPlaylistPlaying()))
         {
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Paused)
            {
               if (blinkTimer != null)
               {
                  blinkTimer.start();
               }
            }
         }
         
         if (playlist != null)
         {
            if (audioService != null)
            {
               Playlist currentPlaylist = audioService.getPlaylist();
               // A service with no playlist, or an empty one, simply takes this activity's list,
               // without autostart and with startIndex reset to 0.
               if ((currentPlaylist == null) || (currentPlaylist.size() == 0))
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);
               }
               else if (playlist.matches(currentPlaylist))
               {
                  // When the service already holds a matching list, the activity adopts the
                  // service's instance so the rows show the service's current track and state
                  // rather than a separate copy's.
                  playlist = currentPlaylist;
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);
                  
                  PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                  if (adapter != null) adapter.setPlaylist(currentPlaylist);
               }

               // A track named by the launching intent wins over autoplay from the top. Both flags
               // are cleared so playback starts only once per launch. As in the list refresh, it
               // starts only when the service is stopped, or paused on another playlist.
               boolean canAutoPlay = (audioService.isStopped()) || ((audioService.isPaused()) && (!playlist.matches(audioService.getPlaylist())));
               if (autoPlayTrack >= 0)
               {
                  if (canAutoPlay) playTrack(autoPlayTrack);
                  autoPlayTrack = -1;
                  autoPlayOnStart = false;
               }
               else if (autoPlayOnStart)
               {
                  if (canAutoPlay) playTrack(0);
                  autoPlayOnStart = false;
               }
            }
         }
         
         // Update indicators.
         updateShuffleIndicator(getShuffleMode());
         // Indicators read the saved modes, which the playlist handoff above does not change.
         updateRepeatIndicator(getRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName name) 
      {
         // Only the flag is cleared; audioService keeps its last reference, so code that reaches
         // the service after a disconnect still works against that object.
         serviceBound = false;
      }
   };
   
   /**
    * Connection for the cache service. On connect it keeps the service and prepares its index; on
    * disconnect it drops any pending cache session.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() 
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) 
      {
         cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
         cacheBound = true;
         
         // The shared index is loaded first and the screen's own cache file is merged into it
         // afterwards, so the merged entries land on the loaded data.
         cacheService.load(audioCacheFile);
         cacheService.mergeAndDelete(screenCacheFile);
      }

      @Override
      public void onServiceDisconnected(ComponentName name) 
      {
         cacheBound = false;
         // A cache session cannot continue without the service, so it is dropped here.
         pendingCache = null;
      }
   };
   
   /**
    * Asks the playlist manager service to load the saved playlist file, rejecting a copy older
    * than the given age in milliseconds. The answer arrives later as a PLAYLIST_LOADED or
    * PLAYLIST_NOT_LOADED broadcast, and the second one triggers expansion.
    */
   private void loadPlaylist(long maxAgeInMilliseconds)
   {
      Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71252.PlaylistManager.action.LOAD", null, this, Audio71252_PlaylistManager.class);
      intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", playlistFile);
      intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
      startService(intent);
   }
   
   /**
    * Publishes the current playlist in the manager's static slot before starting the SAVE request,
    * because the manager takes the list from that slot rather than from the intent; reversing the
    * two steps would hand it the previous list.
    */
   private void savePlaylist()
   {
      Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71252.PlaylistManager.action.SAVE", null, this, Audio71252_PlaylistManager.class);
      intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", playlistFile);
      Audio71252_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }
   
   /**
    * Starts a fresh expansion of the track resources. A template playlist carrying the id, source,
    * current shuffle and repeat modes and owner class goes into the manager's slot, and the intent
    * carries the four resource array ids and asks for a save afterwards. The result comes back as
    * PLAYLIST_EXPANDED, or as ERROR with status ERROR_EXPANDING, and both stop the progress
    * indicator started here.
    */
   private void expandPlaylist()
   {
      Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71252.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio71252_PlaylistManager.class);
      
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      
      // Same id as the directly built playlist in onCreate, so both paths produce lists with one
      // identity.
      expander.id = "Audio71252/playlist_496147_504518_71252";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;

      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      
      expander.ownerClassName = this.getClass().getName();
      
      Playlist templatePlaylist = expander.build();
      // Set before startService so the manager finds the template once it handles the intent.
      Audio71252_PlaylistManager.setCurrentPlaylist(templatePlaylist);
  
      intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71252_track_files);
      intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71252_track_titles);
      intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71252_track_descriptions);
      intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71252_track_types);
     
      intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", playlistFile);
      intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
  
      startService(intent);
      // If the options menu is not built yet this only records progressPending, and
      // onCreateOptionsMenu starts the indicator later.
      startRefreshProgress();
   }
   
   /**
    * Decides whether a live-stream uri should be fetched. Null is never fetched, and a uri equal
    * to lastBadHtml is refused; for example, with lastBadHtml set to a stream's uri, opening that
    * stream's info shows the item's own title and description without a network task.
    */
   private boolean isNewHtml(String html)
   {
      if (html == null) return false;

      if (html.equals(lastBadHtml)) return false;
      
      return true;
   }
   
   // Adapter support.
   protected RecyclerView recyclerView;
   /**
    * Kept so the list position can be saved from the first fully visible row and restored by
    * scrolling.
    */
   protected LinearLayoutManager layoutManager;
   /**
    * Display rotation captured in onCreate.
    */
   private int lastRotation = -1;

   
   @Override
   public String[] getParentClassNamesArray()
   {
      // Parent activity class names come from a string-array resource.
      return getResources().getStringArray(R.array.activity_000_classes);
   }
   
   /**
    * Sets up the controls and list, restores state from a recreate, decides about autoplay and
    * then obtains the playlist: either through the manager (load, or waiting on a load already
    * running) or by building it directly from resources. Binding to the audio service waits for
    * onStart.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      
      // Get a broadcast manager.
      broadcastManager = LocalBroadcastManager.getInstance(this);
      
      setToolbarTitle(R.string.Audio71252_activity_title);
      
      // The control bar is a ViewStub inflated here. With NO_ID the inflated root keeps whatever
      // id its own layout gives it, and later lookups of the bar depend on that id.
      ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
      if (musicControls != null)
      {
         musicControls.setLayoutResource(R.layout.music_controls);
         musicControls.setInflatedId(View.NO_ID);
         View stubView = musicControls.inflate();
         // If inflation yields no view the stub is hidden so it takes no space.
         if (stubView == null) musicControls.setVisibility(View.GONE);
      }
            
      // Set up music controls buttons.
      if (playButton == null)
      {      
         // Buttons are looked up only when not cached yet, and each listener is attached only if
         // the view exists, so a layout without a given control still works.
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) playButton.setOnClickListener(this);

      if (pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) pauseButton.setOnClickListener(this);
      
      ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
      if (prevButton != null) prevButton.setOnClickListener(this);
      
      ImageButton nextButton = (ImageButton)findViewById(R.id.next);
      if (nextButton != null) nextButton.setOnClickListener(this);
      
      ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) shuffleButton.setOnClickListener(this);
      
      ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
      if (repeatButton != null) repeatButton.setOnClickListener(this);
           
      // Set up list
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      // The recycler view is used without a null check here and in several handlers, so the layout
      // must contain R.id.recycler.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      
      // Store the theme color.
      if (appNameResId == -1) appNameResId = AppInfo.getAppNameResId(Audio71252.this);

      // Initialize flags.
      boolean wasShowingTrackInfo = false;

      if (savedInstanceState != null)
      {  
         // Reload the track info dialog if needed.
         wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         // Restoring keeps the dialog flag and uses it below to force a fresh playlist load.
         showingTrackInfo = wasShowingTrackInfo;
         
         // Retrieve the last HTML that was collected.
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         
         // Reload any pending track info.
         pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         // A pending fetch means the progress dialog was up when the activity was destroyed, so it
         // is treated like an open info dialog.
         if (pendingInfoItem != null) wasShowingTrackInfo = true;
         
         // Retrieve cached metadata.
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         
         // Restore play status.
         statusText = savedInstanceState.getString("StatusText");
         // The restored title is written back into the view at once, so the control bar is not
         // blank before the service connects.
         if (statusText != null) setTrackTitle(statusText);
         
         // Restore progress indicator
         progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         // These flags are restored only for the case where the manager is already loading,
         // because the branch below recomputes them otherwise.
         needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      
      // Check for track number on first start.
      boolean fromNotification = false;
      Intent intent = getIntent();
      if (intent != null)
      {
         // Read from the intent only on first creation; after a recreate it is -1 so a rotation
         // never replays the chosen track.
         autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
         fromNotification = intent.getBooleanExtra("fromNotification", false);
      }
      
      // Arrange to start playing the first track.
      autoPlayOnStart = ((savedInstanceState == null) && (!fromNotification));

      // Load track data.
      if (!Audio71252_PlaylistManager.isLoading(this))
      {
         // The manager is idle, so this path decides between the manager and a direct build.
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio71252_track_types, R.array.Audio71252_track_files);
         if (playlistExpandable)
         {
            needRefresh = true;
            
            // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. A saved playlist older
            // than this is not accepted by the load.
            long maxAgeInMilliseconds = 24 * 60 * 60 * 1000;   // 1 day
            if ((wasShowingTrackInfo) || (showingTrackInfo))
            {
               // An age of zero is used when the info dialog was showing, so the load does not
               // accept the saved copy as it stands.
               maxAgeInMilliseconds = 0;
            }

            loadPlaylist(maxAgeInMilliseconds);  
         }
         else
         {
            // Without expansion the playlist is built synchronously from the four resource arrays
            // and shown straight away; autoplay here waits for the service if it has not connected
            // yet.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            
            expander.id = "Audio71252/playlist_496147_504518_71252";

            Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio71252_track_files, R.array.Audio71252_track_titles, R.array.Audio71252_track_descriptions, R.array.Audio71252_track_types);
                
            trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
            
            trackExpander.shuffleMode = getShuffleMode();
            trackExpander.repeatMode = getRepeatMode();
            
            trackExpander.ownerClassName = this.getClass().getName();
            
            // The built playlist carries the current shuffle and repeat modes, which
            // getShuffleMode and getRepeatMode read from the saved preferences.
            playlist = trackExpander.build();

            refreshList();
         }
      }
      else
      {
         // A load is already under way, so no new request is sent. On a fresh launch the
         // expandable flags are recomputed; after a recreate the restored values stand.
         if (savedInstanceState == null)
         {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio71252_track_types, R.array.Audio71252_track_files);
            needRefresh = playlistExpandable;
         }

         if (Audio71252_PlaylistManager.isExpanding(this))
         {
            // If the manager is expanding rather than just loading, the progress indicator is
            // shown until the EXPANDED or ERROR broadcast arrives.
            startRefreshProgress();
         }
      }

      // Ensure the volume control is wired to the music stream.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      
      // Handle content layout.
      AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
      
      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
      {
         // Only the rotation at creation time is stored.
         lastRotation = display.getRotation();
      }
      
      // Minus one means "no swatch colour": applyToolbarColor then takes the primary colour of the
      // toolbar theme.
      applyToolbarColor(-1);
   }
   
   /**
    * Called with colours picked for the toolbar. A bar colour other than -1 is stored and painted
    * behind the control bar; the title text colour becomes the active colour of the controls.
    */
   @Override
   protected void onToolbarSwatchReady(int barColor, int titleTextColor)
   {
      // Minus one is the sentinel for "no colour". Opaque white, 0xFFFFFFFF, is also -1 as an int,
      // so it takes the same path.
      if (barColor != -1)
      {
         toolbarColor = barColor;
         LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
         if (musicControls != null)
         {
            musicControls.setBackgroundColor(toolbarColor);
         }
      }
      
      applyToolbarColor(titleTextColor);
   }
   
   /**
    * Resolves the active and inactive control colours and paints every control. Play, pause,
    * previous, next and both time and title texts use the active colour; shuffle and repeat start
    * with the inactive one and are repainted by their indicator methods when a mode is on.
    */
   private void applyToolbarColor(int newColor)
   {
      // Get the current theme's toolbar color.
      if (newColor == -1)
      {
         // A theme id of 0 means the attribute did not resolve; then activeColor keeps its earlier
         // value, which at first is the 87 percent white default.
         int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (themeId != 0)
         {
            newColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            activeColor = newColor;
         }
      }
      else activeColor = newColor;
      
      // The inactive colour falls back to the active one when the toolbar theme cannot be
      // resolved.
      inactiveColor = activeColor;
      int inactiveThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (inactiveThemeId != 0)
      {
         inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, inactiveThemeId), activeColor);
      }

      // Apply the colors to the music controls.
      ImageView playIndicator = (ImageView)findViewById(R.id.play);
      if (playIndicator != null) playIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      
      ImageView pauseIndicator = (ImageView)findViewById(R.id.pause);
      if (pauseIndicator != null) pauseIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      
      TextView trackTitle = (TextView)findViewById(R.id.track_title);
      if (trackTitle != null) trackTitle.setTextColor(activeColor);
      
      TextView timeCurrent = (TextView)findViewById(R.id.time_current);
      if (timeCurrent != null) timeCurrent.setTextColor(activeColor);
      
      ImageView prevIndicator = (ImageView)findViewById(R.id.prev);
      if (prevIndicator != null) prevIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

      ImageView nextIndicator = (ImageView)findViewById(R.id.next);
      if (nextIndicator != null) nextIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      
      ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null) shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      
      ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null) repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      
      TextView totalTime = (TextView)findViewById(R.id.time_total);
      if (totalTime != null) totalTime.setTextColor(activeColor);
   }
   
   @Override
   protected boolean getHandleCustomWindowColor()
   {
      // The base activity is told not to apply a custom window colour for this screen.
      return false;
   }
   
   @Override
   protected void setContentView()
   {
      // Called by the base activity during onCreate, so the layout exists before the view lookups
      // that follow super.onCreate.
      setContentView(R.layout.audio_main);
   }
   
   @Override
   protected boolean isParentReachable()
   {
      // Whether the parent screen can be reached is decided by the static helper with the
      // "material" argument.
      boolean isReachable = themeHelper.isReachable(this, "material");
      return isReachable;
   }
   
   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }
   
   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }
   
   /**
    * Leaving via the home button is given no special handling here.
    */
   @Override
   protected void onUserLeaveHint() 
   {
   }
   
   @Override
   protected String getActivityTitleForAnalytics()
   {
      // The analytics title is the activity title string.
      String titleForAnalytics = getString(R.string.Audio71252_activity_title);
      return titleForAnalytics;
   }
   
   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }
   
   @Override
   public void onResume()
   {
      // Nothing is resumed here; service binding and receiver registration happen in onStart.
      super.onResume();
   }
   
   @Override
   public void onPause()
   {
      // Saving on every pause means a later refreshList restores the list to where the user left
      // it.
      super.onPause();
      
      saveListPosition();
      
      // Cleared here and set only by onRetainCustomNonConfigurationInstance, which the platform
      // calls after this during a configuration change, so the flag is true only from that call
      // until the next pause.
      configChanging = false;
   }
   
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // The platform calls this while tearing down for a configuration change, which is when the
      // flag should read true.
      configChanging = true;
      return super.onRetainCustomNonConfigurationInstance();
   }
   
   /**
    * On returning to a stopped activity an expandable playlist is brought up to date from the
    * manager's status: an expanded list is expanded again, and a saved list is reloaded with a
    * one-day age limit. Other statuses leave the playlist as it is.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();
      
      if (playlistExpandable)
      {
         // Ads are reset before the playlist work starts.
         AdHelper.reset();
         
         // Update playlist status.
         PlaylistStatus status = Audio71252_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            loadPlaylist(24 * 60 * 60 * 1000);
         }
      }
   }
   
   /**
    * Refreshes the player type, binds the audio service unless a bind is already active or
    * pending, registers the three local receivers if they are not registered, and refreshes the
    * controls from whatever service state is already known.
    */
   @Override
   public void onStart()
   {
      super.onStart();
      
      // Initialize player type.
      playerType = PodcastPreferences.getPlayerType(this);

      // serviceStarted guards the gap between bindService and the connection callback, in which
      // serviceBound is still false.
      if ((!serviceBound) && (!serviceStarted))
      {
         serviceStarted = true;
         // The service is bound with auto-create but not started here, so it lives only while
         // bound unless something else starts it; playTrack and the buttons start it explicitly.
         Intent serviceIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this, AudioService.class);
         serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
         bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
      }
      
      if (audioServiceReceiver == null)
      {
         // Playback broadcasts handled by AudioServiceReceiver; the receiver itself drops those
         // that arrive while the service holds another playlist.
         IntentFilter actionBarFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
         actionBarFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
         actionBarFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
         actionBarFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
         actionBarFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
         actionBarFilter.addCategory(Intent.CATEGORY_DEFAULT);
         
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, actionBarFilter);
      }

      if (ringtoneReceiver == null)
      {
         // Result broadcasts from SetRingtoneService.
         IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
      
      if (playlistReceiver == null)
      {
         // Every outcome the playlist manager reports: loaded, not loaded, saved, expanded and
         // error.
         IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71252.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71252.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71252.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71252.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
      }
      
      // Runs even before the bind completes; with no service it disables the seek bar and shows
      // the no_track title.
      refreshPlaybackUi();
   }
   
   /**
    * Lazily finds and caches the elapsed-time view; onStop does not clear this cache.
    */
   private void setCurrentTimeText(String text)
   {
      if (currentTimeView == null)
      {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if (currentTimeView != null)
      {
         currentTimeView.setText(text);
      }
   }
   
   /**
    * Same lazy lookup for the total-time view.
    */
   private void setTotalTimeText(String text)
   {
      if (totalTimeView == null)
      {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }
      if (totalTimeView != null)
      {
         totalTimeView.setText(text);
      }
   }
   
   /**
    * Self-rescheduling tick that moves the seek bar and elapsed time once a second while the
    * service plays. It stops rescheduling as soon as the service reports not playing, or as soon
    * as the service or seek bar is missing; refreshPlaybackUi posts it again.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         if (audioService == null) return;
         if (seekBar == null) return;
         
         int position = audioService.getCurrentPosition();

         // A position of -1 means no position is known: the bar is given -1, which the progress
         // bar clamps to its minimum, and the text shows 0:00.
         if (position != -1)
         {
            seekBar.setProgress(position);
            String timeCurrent = TimeFormatter.format(position);
            setCurrentTimeText(timeCurrent);
         }
         else
         {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
         }
         
         if (audioService.isPlaying())
         {
            // One second between ticks, in milliseconds.
            int duration = 1000;
            seekBar.postDelayed(progressUpdater, duration);
         }
      }
   };
   
   /**
    * Builds the share text for a track. The title gets album, artist and year in parentheses, in
    * that order, skipping empty parts; for example title "Intro", album "Live", no artist and year
    * "2010" gives "Intro (Live, 2010)". A remote item gets a space and its uri appended. With no
    * title only the uri is used, and the text is then passed through the listening_to format
    * string, so even a null item yields that string.
    */
   private String getNowPlayingText(AudioItem item)
   {
      String nowPlaying = "";
      
      if (item != null)
      {
         String title = item.title;
         
         if ((title != null) && (title.length() > 0))
         {
            // Check to make sure album/artist is available.
            boolean hasAlbum;
            String album = item.album;
            if ((album != null) && (album.length() > 0)) hasAlbum = true;
            else hasAlbum = false;
            
            boolean hasArtist;
            String artist = item.artist;
            if ((artist != null) && (artist.length() > 0)) hasArtist = true;
            else hasArtist = false;
            
            boolean hasYear;
            String year = item.year;
            if ((year != null) && (year.length() > 0)) hasYear = true;
            else hasYear = false;

            if ((hasAlbum) || (hasArtist) || (hasYear))
            {
               // At least one part is present, so the parentheses are never empty.
               title += " (";
               
               if (hasAlbum)
               {
                  title += album;
                  // Artist follows album after a comma only when both exist; the year is added
                  // last after a comma.
                  if (hasArtist)
                  {
                     title += ", ";
                     title += artist;
                  }
                  
                  if (hasYear) title += ", " + year;
               }
               else if (hasArtist)
               {
                  title += artist;
                  
                  if (hasYear) title += ", " + year;
               }
               else if (hasYear)
               {
                  title += year;
               }
               
               title += ")";
            }
            
            nowPlaying = title;
            
            if (item.isRemote())
            { 
               // Add the URL.
               if (nowPlaying.length() > 0) nowPlaying += " ";
               // Only remote items get their uri, since a local path would be meaningless to
               // whoever receives the text.
               nowPlaying += item.uri;
            }
         }
         else
         {
            // A track with no title is named by its uri; an empty uri leaves the text empty before
            // formatting.
            String firstItem = item.uri;
            if ((firstItem != null) && (firstItem.length() > 0))
            {
               nowPlaying = item.uri;
            }
         }
      }
      
      return getString(R.string.listening_to, nowPlaying);
   }
   
   /**
    * Second step of setting a sound: storage write permission. The request code picks the sound
    * type (1 ringtone, 2 notification, 3 alarm) and type is the track index. With permission
    * granted the service starts at once and the pending pair is cleared; otherwise a permission
    * request is made, optionally after an explanation, and onRequestPermissionsResult continues
    * using the stored index.
    */
   private void setTrackSoundWithPermission(int requestCode, int type)
   {
      // Save both request and track index for later async operation.
      pendingRequestCode = requestCode;
      pendingRingtoneType = type;
      
      // Look for the required permission.
      int checkResult = ContextCompat.checkSelfPermission(
         this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      
      // If we do NOT have the permission, ask for it (explaining why if needed).
      // Otherwise set the sound.
      boolean hasPermission = checkResult == PackageManager.PERMISSION_GRANTED;
      // Codes other than 1, 2 or 3 do nothing but still clear the pending pair.
      if (hasPermission)
      {
         // Set the sound and clear pending data.
         switch (requestCode)
         {
            case 1:
               startSetRingtoneService(type, RingtoneManager.TYPE_RINGTONE);
               break;
               
            case 2:
               startSetRingtoneService(type, RingtoneManager.TYPE_NOTIFICATION);
               break;
               
            case 3:
               startSetRingtoneService(type, RingtoneManager.TYPE_ALARM);
               break;
            
            default:
               break;
         }
         
         pendingRequestCode = -1;
         pendingRingtoneType = -1;
      }
      else
      {
         // Check to see if we should inform the user before asking for
         // the permission again.
         boolean showMessage = ActivityCompat.shouldShowRequestPermissionRationale(
             this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
         
         // The platform reports that the user has declined before, so an explanation is shown
         // first and the request is only made if the user presses OK.
         if (showMessage)
         {
            // Create a message for the user.
            String message = getString(R.string.file_save_permission_request);
            
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int response)
               {
                  switch (response)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                        // The request code comes from the field, which holds the same value set on
                        // entry, so the permission result can be matched to the sound type.
                        ActivityCompat.requestPermissions(Audio71252.this,
                           new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                           pendingRequestCode);
                        break;
                        
                     case DialogInterface.BUTTON_NEGATIVE:
                        // Declining or any other button ends the flow by forgetting the pending
                        // request.
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                        
                     default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                  }
               }
            };
            
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  // Cancelling the dialog by back or an outside tap ends the flow the same way as
                  // Cancel.
                  pendingRequestCode = -1;
                  pendingRingtoneType = -1;
               }
            };
            
            showPermissionDialog(message, clickListener, cancelListener);
         }
         else
         {
            // No explanation is needed, so the platform dialog is shown directly with the sound
            // type as the request code.
            ActivityCompat.requestPermissions(Audio71252.this,
               new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
               requestCode);
         }
      }
   }
   
   /**
    * OK and Cancel share one click listener, which tells them apart by the button constant it
    * receives; the cancel listener covers dismissal without a button.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener)
   {
      new android.support.v7.app.AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, clickListener)
         .setNegativeButton(android.R.string.cancel, clickListener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }
   
   /**
    * From Android 6.0 (API 23) changing system sounds needs the special write-settings grant,
    * which canWrite reports; earlier versions grant it with the app, so the answer is always true
    * there.
    */
   private boolean canWriteSettings()
   {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         return Settings.System.canWrite(this);
      }
      return true;
   }
   
   /**
    * A device counts as having telephony unless the telephony manager exists and reports
    * PHONE_TYPE_NONE; a missing manager is treated as telephony present.
    */
   private boolean hasTelephony()
   {
      TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }
   
   /**
    * Maps a RingtoneManager type to its display label for error messages. Types other than
    * ringtone, notification and alarm throw IllegalArgumentException; the callers here pass only
    * those three.
    */
   private String getSetTypeLabel(int setType)
   {   
      // Format a message to be displayed on error.
      int labelId;
      switch (setType)
      {
         case RingtoneManager.TYPE_RINGTONE:
            labelId = R.string.ringtone;
            break;
            
         case RingtoneManager.TYPE_NOTIFICATION:
            labelId = R.string.notification_sound;
            break;
            
         case RingtoneManager.TYPE_ALARM:
            labelId = R.string.alarm_sound;
            break;
         
         default:
            throw new IllegalArgumentException("Invalid type: " + setType);
      }
      
      return getString(labelId);
   }
   
   /**
    * First step for ringtone, notification and alarm when the write-settings grant is missing: it
    * remembers the sound type and track index and asks whether to open the system screen. The
    * screen is opened for result with request code 50, and onActivityResult checks the grant again
    * and continues to the storage step.
    */
   private void requestWriteSettingsPermission(int requestCode, int type)
   {
      // Save both request and track index for later async operation.
      pendingRequestCode = requestCode;
      pendingRingtoneType = type;
      
      // Create a message for the user.
      String message = getString(R.string.write_settings_permission_request);
      
      // Ask the permission.
      DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int response)
         {
            switch (response)
            {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // The settings screen must be opened for this app's own package so the user
                  // grants the permission to it.
                  intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                  startActivityForResult(intent, 50);
                  break;
                  
               case DialogInterface.BUTTON_NEGATIVE:
                  pendingRequestCode = -1;
                  pendingRingtoneType = -1;
                  break;
                  
               default:
                  pendingRequestCode = -1;
                  pendingRingtoneType = -1;
                  break;
            }
         }
      };
      
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
      {
         @Override
         public void onCancel(DialogInterface dialog)
         {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
         }
      };
       
      showPermissionDialog(message, clickListener, cancelListener);
   }
   
   /**
    * Starts SetRingtoneService for the track at the given index after checking, in order, that
    * external storage is mounted, that there is a playlist, that the index is valid, that the
    * track is not a live stream and, for a ringtone only, that the device has telephony. Each
    * failed check shows a toast and starts nothing.
    */
   private void startSetRingtoneService(int index, int setType)
   {
      boolean externallyMounted = isExternalStorageMounted();
      if (externallyMounted)
      {
         if (playlist != null)
         {
            // Find the track.
            AudioItem item = null;
            if (playlist.isValidIndex(index))
            {
               item = playlist.getItem(index);
            }
            
            if (item != null)
            {
               // If this is a live stream, we can't set it.
               if (item.type.isLiveStream())
               {
                  // The message names the sound type through getSetTypeLabel, so setType must be
                  // one of the three ringtone types.
                  String thisMessage = getString(R.string.unable_to_set_live_stream,
                        getSetTypeLabel(setType));
                  Toast.makeText(this, thisMessage, Toast.LENGTH_LONG).show();
                  return;
               }
               
               // Without telephony, we can't set the ringtone.
               else if ((!hasTelephony()) && (setType == RingtoneManager.TYPE_RINGTONE))
               {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }
               
               else
               {
                  // Prepare the intent with needed data.
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  // The item, the playlist folder and the sound type travel in the intent; the
                  // service reports back through the RINGTONE_SET or ERROR broadcast.
                  intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", setType);

                  // Start the intent.
                  startService(intent);
               }
            }
            else
            {
               // An invalid index or a missing item lands here.
               Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist,
               Toast.LENGTH_LONG).show();
         }
      }
      else
      {    
         // We can't set the sound if external storage isn't available.
         String thisMessage = getString(R.string.unable_to_set_no_external_storage,
            getSetTypeLabel(setType));
         // The message again includes the type label, so setType must be valid even on this path.
         Toast.makeText(this, thisMessage, Toast.LENGTH_LONG).show();
      }
   }
   
   /**
    * Plays the track at an index of the adapter's list. It marks the index current in the
    * playlist, gets the item through the adapter, gives the whole playlist to the service and
    * sends the play action with the index. If the service is not bound yet it binds with the same
    * intent; otherwise the controls are refreshed at once. A missing adapter, item or service
    * makes it do nothing beyond setting the index.
    */
   private void playTrack(int index)
   {
      // Set the track index on the playlist.
      if (playlist != null) playlist.setCurrentIndex(index);
      
      AudioItem track = null;
      
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
      {
         // The item comes from the adapter, so the index must be a position in the list as
         // displayed.
         track = (AudioItem)adapter.getItem(index);
      }
      
      if (track != null)
      {
         if (audioService != null)
         {
            // Give the playlist to the service.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // Autostart is turned off because the play intent sent below starts the chosen track
            // explicitly.
            audioService.setAutoStart(false);
            
            // Start the audio service.
            Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
              
            service.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", index);
            
            startService(service);
            
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            if (!serviceBound)
            {
               serviceStarted = true;
               bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
               refreshPlaybackUi();
            }
         }
      }
   }
   
   @Override
   public final void onItemClick(int position)
   {
      // Negative positions, such as the -1 a RecyclerView reports for a row without a position,
      // are ignored.
      if (position >= 0)
      {
         // Play the track.
         playTrack(position);
         
         // The event name and analytics title are computed but their values are not used by this
         // method.
         getEventName();
         getActivityTitleForAnalytics();
      }
   }
   
   /**
    * Builds a row's context menu. The menu item id carries the track index and the group id
    * encodes the action, which onContextItemSelected decodes: 6 track info, 1 ringtone, 2
    * notification sound, 3 alarm sound, 4 share. Nothing is added for an invalid index or a
    * missing playlist.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int index)
   {
      // Check to make sure the track is available.
      boolean trackAvailable = false;
      if (playlist != null)
      {
         if (playlist.isValidIndex(index))
         {
            trackAvailable = true;
         }
      }
      
      // If the track is available, add menu items to the menu.
      if (trackAvailable)
      {
         // Set the title of the menu.
         AudioItem thisItem = playlist.getItem(index);
         if (thisItem != null)
         {
            // The header shows the track title; a null item falls back to a generic header and
            // gets no info entry.
            menu.setHeaderTitle(thisItem.title);
            
            // Add an item for track info.
            menu.add(6, index, 0,
               R.string.audio_context_menu_track_info);
         }
         else menu.setHeaderTitle(R.string.audio_context_menu_title);
         
         // Add menu items for the type of sound.
         if ((ringtoneEnabled) && (hasTelephony()))
         {
            // The ringtone entry also needs telephony, since startSetRingtoneService refuses
            // ringtones without it.
            menu.add(1, index, 0,
               R.string.audio_context_menu_ringtone);
         }
         
         if (notificationEnabled)
         {
            menu.add(2, index, 0,
               R.string.audio_context_menu_notification_sound);
         }
         
         if (alarmEnabled)
         {
            menu.add(3, index, 0,
               R.string.audio_context_menu_alarm_sound);
         }
         
         if (shareEnabled)
         {
            menu.add(4, index, 0,
               R.string.audio_context_menu_share);
         }
      }
   }
   
   /**
    * Dispatches a context-menu choice by group id, with the item id as the track index. An item id
    * of -1 or an unknown group goes to the base class; every handled group returns true even when
    * its checks make it do nothing.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      int contextMenuIndex = item.getItemId();
      if (contextMenuIndex == -1)
      {
         return super.onContextItemSelected(item);
      }
      
      AudioItem audioItem;
      Intent intent = null;
      
      switch (item.getGroupId())
      {
         // Track info.
         case 6:
            if (playlist != null)
            {  
               audioItem = playlist.getItem(contextMenuIndex);
               if (audioItem != null)
               {
                  // The item is stored for onPrepareDialog of dialog 3, which reads it to start
                  // the right metadata task.
                  pendingInfoItem = audioItem;

                  // This will call onPrepareDialog to get the data.
                  showDialog(3);
               }
            }
            
            break;
            
         // Ringtone.
         case 1:
            // Setting a sound is a two-step flow: first the write-settings grant, handled through
            // the system screen when missing, then the storage permission inside
            // setTrackSoundWithPermission.
            if (ringtoneEnabled)
            {
               if (canWriteSettings())
               {
                  setTrackSoundWithPermission(1, contextMenuIndex);
               }
               else
               {
                  // Otherwise request the needed permission.
                  requestWriteSettingsPermission(1, contextMenuIndex);
               }
            }
            
            break;
            
         // Notification sound.
         case 2:
            if (notificationEnabled)
            {
               boolean hasPermission = canWriteSettings();
               if (hasPermission)
               {
                  setTrackSoundWithPermission(2, contextMenuIndex);
               }
               else
               {
                  // Otherwise request the needed permission.
                  requestWriteSettingsPermission(2, contextMenuIndex);
               }
            }
            
            break;
            
         // Alarm sound.
         case 3:
            if (alarmEnabled)
            {
               if (canWriteSettings())
               {
                  setTrackSoundWithPermission(3, contextMenuIndex);
               }
               else
               {
                  // Otherwise request the needed permission.
                  requestWriteSettingsPermission(3, contextMenuIndex);
               }
            }
            
            break;
            
         // Share.
         case 4:
            // Shares the chosen row's text, which getNowPlayingText builds; the app-name fallback
            // applies only if that text is empty.
            if (shareEnabled)
            {
               intent = null;
               if (playlist != null)
               {
                  audioItem = playlist.getItem(contextMenuIndex);
                  if (audioItem != null)
                  {
                     String nowPlaying = getNowPlayingText(audioItem);
                     if (nowPlaying.length() == 0)
                     {
                        nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                     }
                     
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist,
                     Toast.LENGTH_LONG).show();
               }
               
               if (intent != null) startActivity(intent);
            }
            
            break;
            
         // Download and play.
         case 11:
            // Download and play: builds a pending PLAY intent for the service with the track
            // index, playlist id, manager action prefix, optional title and a pending reload
            // intent, and hands it to the cache service, which starts it once the file is ready.
            // Live streams and items that cannot be downloaded are skipped.
            if (playlist != null)
            {
               audioItem = playlist.getItem(contextMenuIndex);
               if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
               {
                  // Each PendingIntent gets a fresh request code from IdGenerator, because the
                  // platform would otherwise reuse an existing PendingIntent with the same code
                  // and an equal intent and drop the new extras.
                  int requestCode = IdGenerator.next();
                  
                  String title = audioItem.title;
                  
                  // Set up the service to start when ready.
                  Intent serviceIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, this, AudioService.class);
                  
                  serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", contextMenuIndex);
                  
                  serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                  if (playlist != null) serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", playlist.id);
                  serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX", Audio71252_PlaylistManager.getActionPrefix());
                  
                  if (title != null)
                  {
                     if (!title.isEmpty())
                     {
                        serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
                     }
                  }
                  
                  Intent loadIntent = Audio71252_PlaylistManager.createLoadIntent(this, playlistFile);
                  // The reload intent lets the service rebuild this playlist from the saved file
                  // even if the activity is gone by the time the download finishes.
                  serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
                     PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                  
                  PendingIntent service = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                  if (service != null)
                  {
                     // Start the download.
                     if (cacheService != null)
                     {
                        // With a bound cache service the download is requested directly with the
                        // pending play intent.
                        cacheService.download(audioItem.uri, false, true, service);
                     }
                     else
                     {
                        // Set up the intent.
                        Intent fileData = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        
                        fileData.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                        
                        fileData.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                        fileData.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", service);

                        startService(fileData);
                     }
                     
                     getEventName();
                     getActivityTitleForAnalytics();
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                        Toast.LENGTH_LONG).show();
                  }
               }
            }
            
            break;
            
         // Download.
         case 12:
            // Download without playing: the bound cache service is used when available, otherwise
            // a DOWNLOAD intent with autoplay off.
            if (playlist != null)
            {
               audioItem = playlist.getItem(contextMenuIndex);
               if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
               {
                  if (cacheService == null)
                  {
                     Intent fileData = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     fileData.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                     fileData.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                     
                     startService(fileData);
                  }
                  else
                  {
                     cacheService.downloadSimple(audioItem.uri);
                  }
               }
            }
            
            break;
            
         // Cancel download.
         case 13:
            // Cancelling needs the bound cache service; without it the choice does nothing.
            if (playlist != null)
            {
               if (cacheService != null)
               {
                  audioItem = playlist.getItem(contextMenuIndex);
                  if (audioItem != null)
                  {
                     cacheService.cancelDownload(audioItem.uri);
                  }
               }
            }
            
            break;
          
         // Play or resume.
         case 14:
         // Play and resume share one path; playTrack restarts from the service's saved position or
         // from the start, as the service decides.
         case 15:
            playTrack(contextMenuIndex);
            
            getEventName();
            getActivityTitleForAnalytics();
            
            break;
            
         // Pause.
         case 16:
            // Pause and stop apply only when the service holds this playlist and the chosen row is
            // its current track, so a menu on another row cannot pause what is playing.
            if ((audioService != null) && (playlist != null)
               && (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(contextMenuIndex)))
            {
               audioService.startIndex = 0;
               audioService.setAutoStart(false);
               
               intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               
               startService(intent);
            }
            
            break;
            
         // Stop.
         case 17:
            if ((audioService != null) && (playlist != null)
               && (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(contextMenuIndex)))
            {
               audioService.startIndex = 0;
               audioService.setAutoStart(false);
               
               intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            
            break;
            
         // Restart from the beginning.
         case 18:
            // Restart from the beginning: for the current track of the playing list it seeks to 0
            // and also zeroes the saved progress; for any other track it only zeroes the saved
            // progress, which needs the cache service. The list is redrawn only if one of these
            // happened.
            if ((audioService != null) && (playlist != null))
            {
               boolean updated = false;
               if ((playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(contextMenuIndex)))
               {
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);
                  
                  audioService.seekTo(0);
                  if (cacheService != null) cacheService.setProgress2(playlist.getUri(contextMenuIndex), 0);
                  
                  updated = true;
               }
               else if (cacheService != null)
               {
                  cacheService.setProgress2(playlist.getUri(contextMenuIndex), 0);
                  
                  updated = true;
               }
               
               if (updated)
               {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) adapter.notifyDataSetChanged();
               }
            }
            
            break;
            
         // Delete the download.
         case 19:
            // Deletes the cached copy, through the bound cache service or a DELETE intent when
            // unbound.
            if (playlist != null)
            {
               audioItem = playlist.getItem(contextMenuIndex);
               if (audioItem != null)
               {
                  if (cacheService == null)
                  {
                     Intent fileData = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     fileData.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                     
                     startService(fileData);
                  }
                  else cacheService.delete(audioItem.uri);
               }
            }
            
            break;
            
         default:
            return super.onContextItemSelected(item);
      }
      
      return true;
   }
   
   /**
    * Creates the two managed dialogs. Dialog 2 shows track metadata in an inflated view kept in
    * infoView for onPrepareDialog; dismissing it by OK or cancel clears showingTrackInfo. Dialog 3
    * is an indeterminate progress dialog whose cancel stops the fetch and removes the dialog, so
    * the next showDialog(3) builds a new one and prepares a new fetch.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog = null;
      
      // Distinguish by dialog ID.
      switch (id)
      {
         case 2:
            // Get the View.
            LayoutInflater inflater = LayoutInflater.from(this);
            // A fresh view is inflated each time the dialog is created, replacing the reference
            // onPrepareDialog fills.
            infoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
               .setTitle(R.string.audio_context_menu_track_info)
               .setView(infoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                  {
                     @Override
                     public void onClick(DialogInterface dialogInterface, int choice)
                     {
                        showingTrackInfo = false;
                     }
                  })
               .setOnCancelListener(new DialogInterface.OnCancelListener()
                  {
                     @Override
                     public void onCancel(DialogInterface dialogInterface)
                     {
                        showingTrackInfo = false;
                     }
                  })
               .create();
            
            break;
            
         case 3:
            // The progress dialog for downloading metadata.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  // The removal happens only when a task is running, so cancelling after the task
                  // has finished leaves the dialog for the normal path to remove.
                  if (infoTask != null)
                  {
                     infoTask.cancel(true);
                     infoTask = null;
                     pendingInfoItem = null;
                     removeDialog(3);
                  }
               }
            });
            
            dialog = progressDialog;
            
            break;
            
         default:
            dialog = super.onCreateDialog(id);
            break;
      }
      
      return dialog;
   }
   
   /**
    * Fills a managed dialog each time it is shown. For dialog 2 it copies the cached metadata into
    * the view, hiding the heading, line and text of any empty section. For dialog 3 it starts the
    * metadata fetch that fits the pending item, or posts an error when there is none.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);
      
      switch (id)
      {
         case 2:
            // Without the flag the view is left as it was, so a recreated dialog shows nothing new
            // until showTrackInfo sets it.
            if (showingTrackInfo)
            {
               if (infoView != null)
               {
                  // Show the track title.
                  TextView titleText = (TextView)infoView.findViewById(R.id.title_text);
                  if (titleText != null)
                  {
                     String title;
                     // An empty or null title is replaced by the track_has_no_title string rather
                     // than hidden.
                     if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                     {
                        title = trackInfoTitle;
                     }
                     else title = getString(R.string.track_has_no_title);
                     
                     titleText.setText(title);
                  }
                  
                  // The various info items may be available or not.
                  // Show or hide them as appropriate.
                  View artistHeading = infoView.findViewById(R.id.artist_heading);
                  View artistLine = infoView.findViewById(R.id.artist_line);
                  TextView artistText = (TextView)infoView.findViewById(R.id.artist_text);
                  // Each optional section follows the same rule: a non-empty value shows all three
                  // views, and null or empty hides all three.
                  if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                  {
                     if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                     if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                     if (artistText != null)
                     {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                     }
                  }
                  else
                  {
                     if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                     if (artistLine != null) artistLine.setVisibility(View.GONE);
                     if (artistText != null) artistText.setVisibility(View.GONE);
                  }
                  
                  View albumHeading = infoView.findViewById(R.id.album_heading);
                  View albumLine = infoView.findViewById(R.id.album_line);
                  TextView albumText = (TextView)infoView.findViewById(R.id.album_text);
                  if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                  {
                     if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                     if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                     if (albumText != null)
                     {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                     }
                  }
                  else
                  {
                     if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                     if (albumLine != null) albumLine.setVisibility(View.GONE);
                     if (albumText != null) albumText.setVisibility(View.GONE);
                  }
                  
                  View yearHeading = infoView.findViewById(R.id.year_heading);
                  View yearLine = infoView.findViewById(R.id.year_line);
                  TextView yearText = (TextView)infoView.findViewById(R.id.year_text);
                  if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                  {
                     if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                     if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                     if (yearText != null)
                     {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                     }
                  }
                  else
                  {
                     if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                     if (yearLine != null) yearLine.setVisibility(View.GONE);
                     if (yearText != null) yearText.setVisibility(View.GONE);
                  }
                  
                  View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                  View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                  TextView shoutcastText = (TextView)infoView.findViewById(R.id.shoutcast_text);
                  if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                  {
                     if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                     if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                     if (shoutcastText != null)
                     {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                     }
                  }
                  else
                  {
                     if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                     if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                     if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                  }
                  
                  View descriptionHeading = infoView.findViewById(R.id.description_heading);
                  View descriptionLine = infoView.findViewById(R.id.description_line);
                  TextView descriptionText = (TextView)infoView.findViewById(R.id.description_text);
                  if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                  {
                     if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                     if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                     if (descriptionText != null)
                     {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        
                        // Scroll to the right position.
                        final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                           // The scroll is posted because the new description has not been laid
                           // out yet; scrolling now would be limited by the old content height and
                           // could not reach the saved offset.
                           scrollView.post(new Runnable()
                           {
                              @Override
                              public void run()
                              {
                                 scrollView.scrollTo(0, infoScrollY);
                              }
                           });
                        }
                     }
                  }
                  else
                  {
                     if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                     if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                     if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                  }
               }
            }
            
            break;
            
         case 3:
            // The pending item chosen from the menu or restored from saved state decides the
            // fetch.
            AudioItem item = pendingInfoItem;
            if (item != null)
            {
               // A live stream whose last fetch failed is not fetched again. Its info is
               // shown from the item alone.
               if (item.type.isLiveStream())
               {
                  // Start the async task to pull data from the HTML,
                  // unless this HTML already failed.
                  if (isNewHtml(item.uri))
                  {
                     // A stream task reads metadata from the stream uri and reports to a listener
                     // bound to this activity and item.
                     pendingInfoItem = item;
                     
                     // The metadata listener is expected to call showTrackInfo, which clears the
                     // task and the pending item and swaps the progress dialog for the info
                     // dialog.
                     StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio71252MetadataListener(this, item));
                     
                     infoTask = streamInfoTask;
                     
                     // Start the task.
                     streamInfoTask.execute(new String[]{item.uri});
                  }
                  else
                  {
                     // Show the track info.
                     showTrackInfo(item, TrackMetadata.empty());
                  }
               }
               
               // Local asset or file.
               else
               {
                  // Files and assets go through a TrackInfoCallback instead of the stream
                  // listener.
                  pendingInfoItem = item;
                  
                  TrackInfoCallback trackMetadataListener = new Audio71252TrackInfoLoadedCallback(this, item);
                  
                  if (item.isAsset())
                  {
                     AssetMetadataTask assetMetadataTask = new AssetMetadataTask(trackMetadataListener);
                     infoTask = assetMetadataTask;
                     
                     try
                     {
                        String assetFile = item.uri;
                        // Asset paths are relative to the playlist folder; an empty or missing
                        // folder leaves the uri as the whole asset path.
                        String folder = (playlist != null) ? playlist.folder : null;
                        if ((folder != null) && (!"".equals(folder)))
                        {
                           assetFile = folder + "/" + assetFile;
                        }
                        
                        // openFd is done here on the UI thread, and only the descriptor is handed
                        // to the task; it throws IOException when the asset cannot be opened
                        // directly.
                        assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFile)});
                     }
                     catch (IOException ex)
                     {
                        ex.printStackTrace();
                        // The failed fetch is forgotten at once so no later step waits for it.
                        infoTask = null;
                        pendingInfoItem = null;
                        
                        if (handler != null)
                        {
                           final AudioItem _item = item;
                           
                           // Removal and the toast are posted rather than run here because this
                           // runs while the platform is still preparing that same dialog.
                           handler.post(new Runnable()
                           {
                              @Override
                              public void run()
                              {
                                 // Remove the dialog.
                                 removeDialog(3);

                                 // Show an error message.
                                 String message;
                                 if (_item != null)
                                 {
                                    message = getString(R.string.error_unable_to_acquire_file_metadata, _item.title);
                                 }
                                 else message = getString(R.string.error_unable_to_get_media_metadata);
                                 
                                 Toast.makeText(Audio71252.this, message, Toast.LENGTH_LONG).show();
                              }
                           });
                        }
                     }
                  }
                  else
                  {
                     FileMetadataTask fileMetadataTask = new FileMetadataTask(trackMetadataListener);
                     infoTask = fileMetadataTask;
                     
                     // Anything that is neither a stream nor an asset is treated as a file path or
                     // uri and read in the background.
                     fileMetadataTask.execute(new String[]{item.uri});
                  }
               }
            }
            else
            {
               // No pending item, for example after a cancelled fetch, closes the progress dialog
               // and shows an error.
               if (handler != null)
               {
                  handler.post(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        // Remove the dialog.
                        removeDialog(3);

                        // Show an error message.
                        String message = getString(R.string.error_unable_to_get_station_info);
                        Toast.makeText(Audio71252.this, message, Toast.LENGTH_LONG).show();
                     }
                  });
               }
            }
            
            break;
      }
   }
   
   /**
    * True only with a bound cache service, a non-empty file name and a file that exists at the
    * path the cache service gives for that name.
    */
   private boolean isCachedFileAvailable(String fileName)
   {
      return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
         && new File(cacheService.getFilePath(fileName)).exists();
   }
   
   /**
    * Background pass that brings the cache service's entries for this playlist in line with the
    * files on disk and the current playback state. The activity field must be assigned before
    * execute, since doInBackground reads everything through it. The result, a Boolean, says
    * whether any row changed; onPostExecute then redraws the list unless the task was cancelled.
    */
   final class CacheSyncTask extends AsyncTask
   {
      Audio71252 activity;

      @Override
      protected final Object doInBackground(Object[] params)
      {
         // Nothing happens without both a playlist and a bound cache service; the result is then
         // false.
         Playlist currentPlaylist = activity.playlist;
         boolean updateList = false;
         
         if ((currentPlaylist != null) && (activity.cacheService != null))
         {
            // Check to see if caching and downloading are enabled.
            boolean cachingEnabled = CacheSettings.isCacheEnabled();
            boolean downloadingEnabled = CacheSettings.isAutoDownloadEnabled();
            
            if (activity.audioService != null)
            {
               // The service's current item counts only when it holds this playlist; otherwise an
               // empty item stands in, so no row is treated as now playing.
               boolean isCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
               AudioItem info = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
               
               int itemCount = activity.playlist.size();
               // The loop checks isCancelled on each step so cancellation in onStop stops it
               // between items.
               for (int x = 0; (x < itemCount) && (!isCancelled()); x++)
               {
                  AudioItem item = activity.playlist.getItem(x);
                  if (item != null)
                  {
                     // Get item info.
                     String uri = item.uri;
                     boolean isNowPlaying = item.isSameAs(info);
                     
                     if (activity.cacheService.contains(uri))
                     {
                        CacheItem cacheItem = activity.cacheService.getItem(uri);
                        // A row marked downloaded stays so only while caching is enabled and its
                        // file exists; otherwise the flag is cleared.
                        if (cacheItem.downloaded)
                        {
                           // Clear the flag if the cached file is no longer usable.
                           if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)))
                           {
                              activity.cacheService.setDownloaded(uri, false);
                              updateList = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           // A DOWNLOADED state without the flag is turned into the flag when the
                           // file exists and caching is on, and reset to NONE otherwise; the list
                           // changes either way.
                           if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                           {
                              activity.cacheService.setDownloaded(uri, true);
                           }
                           else
                           {
                              activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           }
                           updateList = true;
                        }
                        
                        // Update playing status.
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // Queued items start downloading only when auto-download is on and the
                        // item is downloadable and not a live stream.
                        if (downloadingEnabled && (cacheState == CacheItem.CacheState.QUEUED))
                        {
                           if ((item.isDownloadable()) && (!item.type.isLiveStream()))
                           {
                              activity.cacheService.downloadSimple(item.uri);
                           }
                        }
                        else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                           && ((!isCurrent) || (!isNowPlaying)))
                        {
                           // A stale playing status; reset it.
                           activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                           // A row still marked playing or streaming that is not the service's
                           // current track of this playlist is reset to STOPPED.
                           updateList = true;
                        }
                     }
                     
                     // Update the status of the item that is now playing.
                     if (isCurrent && isNowPlaying)
                     {
                        // The current track is marked STREAMING or PLAYING while the service
                        // plays, PAUSED while paused, and left unchanged when stopped; the
                        // continue skips the list-changed flag in that last case.
                        if (activity.audioService.isPlaying())
                        {
                           if (activity.audioService.isStreaming()) activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                           else activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                        }
                        else
                        {
                           if (!activity.audioService.isPaused()) continue;
                           activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                        }
                        
                        updateList = true;
                     }
                  }
               }
            }
            else
            {
               // Without the audio service only the file checks run, with the same rules as above;
               // continue skips rows that need no change.
               int itemCount = activity.playlist.size();
               for (int x = 0; (x < itemCount) && (!isCancelled()); x++)
               {
                  AudioItem item = activity.playlist.getItem(x);
                  if (item != null)
                  {
                     String uri = item.uri;
                     if (activity.cacheService.contains(uri))
                     {
                        CacheItem cacheItem = activity.cacheService.getItem(uri);
                        if (cacheItem.downloaded)
                        {
                           if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) continue;
                           activity.cacheService.setDownloaded(uri, false);
                        }
                        else
                        {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                           if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                           {
                              activity.cacheService.setDownloaded(uri, true);
                           }
                           else
                           {
                              activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           }
                        }
                        updateList = true;
                     }
                  }
               }
            }
         }
         else if (activity.playlist != null)
         {
            AudioCacheService service = activity.cacheService;
         }
         
         // Boxed into a Boolean, which onPostExecute unboxes.
         return updateList;
      }
      
      @Override
      protected final void onPostExecute(Object updateList)
      {
         boolean _updateList = (Boolean)updateList;
         // A cancelled task never redraws, even if it changed entries before being cancelled.
         if ((!isCancelled()) && (_updateList))
         {
            if (activity.recyclerView != null)
            {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
               if (adapter != null) adapter.notifyDataSetChanged();
            }
         }
      }
      
      @Override
      protected final void onCancelled()
      {
      }
   }
   
   /**
    * Receives SetRingtoneService results; neither the success nor the error broadcast changes the
    * screen.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }
   
   // Hand a new playlist to the audio service, keeping the service's current track if it is in the new list.
   private void syncServicePlaylist(Playlist newPlaylist)
   {
      // Without a service or a new playlist nothing is handed over.
      if ((audioService != null) && (newPlaylist != null))
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null)
         {
            Playlist.prepare();
            
            // Callers assign the new list to the playlist field before calling, so this compares
            // the service's list with the one being handed over. When it is the same object, the
            // service's current index already fits and no remapping is done.
            if (!servicePlaylist.isEqualTo(playlist))
            {
               // If the service plays a different playlist it is left alone and keeps its own
               // list; the method returns before setPlaylist.
               if (!servicePlaylist.matches(newPlaylist)) return;
               
               int serviceCurrentTrack = servicePlaylist.getCurrentIndex();
               // The service's index is trusted only if the item at that index is still the item
               // it is playing; otherwise the playing item is searched in the new list by item and
               // then by uri. For example, a service at index 3 playing a track that is at index 5
               // of the new list ends with the new list's current index 5.
               if ((serviceCurrentTrack == -1)
                  || (!AudioItem.areSame(servicePlaylist.getItem(serviceCurrentTrack), audioService.getCurrentItem())))
               {
                  AudioItem localItem = audioService.getCurrentItem();
                  if (localItem != null)
                  {
                     serviceCurrentTrack = newPlaylist.indexOf(localItem);
                     if (serviceCurrentTrack == -1)
                     {
                        serviceCurrentTrack = newPlaylist.indexOfUri(localItem.uri);
                     }
                  }
                  else serviceCurrentTrack = -1;
               }
               
               // Use this track number in the new one.
               if (newPlaylist.isValidIndex(serviceCurrentTrack))
               {
                  // An index not found in the new list (-1) leaves the new list's own current
                  // index as it was.
                  newPlaylist.setCurrentIndex(serviceCurrentTrack);
               }
            }
            
            // Set the player state.
            newPlaylist.playbackState = audioService.getState();
         }
         
         // Give the playlist to the audio service.
         audioService.setPlaylist(newPlaylist);
         // startIndex is reset after every handoff, as in the other handoffs.
         audioService.startIndex = 0;
      }
   }
   
   /**
    * Handles the playlist manager's answers. LOADED and EXPANDED both adopt the list left in the
    * manager's static slot, keep the current shuffle and repeat modes, sync it to the service,
    * redraw and update the indicators; LOADED also saves it back and refreshes playback, EXPANDED
    * stops the refresh progress. NOT_LOADED starts an expansion, SAVED is ignored and ERROR stops
    * the progress only for ERROR_EXPANDING.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.pridetia.quranaudiolengkap30juz.Audio71252.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // changed is computed before the playlist field is replaced: it is true when a service
            // exists and has no playlist or one that matches the old list.
            boolean changed = true;
            if ((audioService == null)
               || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().matches(playlist))))
            {
               changed = false;
            }
            
            // Restore the current status.
            Playlist.RepeatMode savedRepeatMode = getRepeatMode();
            // The modes are read before the playlist field changes, because getShuffleMode and
            // getRepeatMode fall back to the current playlist.
            Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
            
            // Check to see if there was a playlist supplied.
            Playlist playlistSupplied = Audio71252_PlaylistManager.getCurrentPlaylist();
            // A null slot means there is nothing to adopt, and the screen keeps its current list.
            if (playlistSupplied != null)
            {
               playlist = playlistSupplied;
               
               // Restore any saved shuffle/repeat info.
               playlist.repeatMode = savedRepeatMode;
               playlist.shuffleMode = savedShuffleMode;
               
               syncServicePlaylist(playlist);
               
               // Update the list with the playlist.
               refreshList();
               
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               
               // The adopted list is written back through the manager's slot and SAVE action.
               savePlaylist();
               
               if (changed)
               {
                  // When the service was idle or already on this list it gets the new instance
                  // outright, replacing the copy syncServicePlaylist may have passed with remapped
                  // state.
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
               
               refreshPlaybackUi();
               
               // A paused service on this list starts the elapsed-time flashing, as after binding.
               if ((audioService != null) && (isPlaylistPlaying()))
               {
                  AudioService.PlaybackState state = audioService.getState();
                  if (state == AudioService.PlaybackState.Paused)
                  {
                     if (blinkTimer != null)
                     {
                        blinkTimer.start();
                     }
                  }
               }
            }
         }
         else if ("com.pridetia.quranaudiolengkap30juz.Audio71252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // No usable saved copy, so the track resources are expanded afresh.
            expandPlaylist();
         }
         else if ("com.pridetia.quranaudiolengkap30juz.Audio71252.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            boolean changed = true;
            if ((audioService == null)
               || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().matches(playlist))))
            {
               changed = false;
            }
            
            // Restore the current status.
            Playlist.RepeatMode savedRepeatMode = getRepeatMode();
            Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
            
            // Check to see if there was a playlist supplied.
            Playlist playlistSupplied = Audio71252_PlaylistManager.getCurrentPlaylist();
            if (playlistSupplied != null)
            {
               playlist = playlistSupplied;
               
               // Restore any saved shuffle/repeat info.
               playlist.repeatMode = savedRepeatMode;
               playlist.shuffleMode = savedShuffleMode;
               
               syncServicePlaylist(playlist);
               
               // Update the list with the playlist.
               refreshList();
               
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               
               if (changed)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }
            
            // Hide the progress indicator if needed.
            stopRefreshProgress();
         }
         else if (!"com.pridetia.quranaudiolengkap30juz.Audio71252.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
            && "com.pridetia.quranaudiolengkap30juz.Audio71252.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String status = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
            if (status != null)
            {
               // The status is parsed with valueOf, so it must be the exact name of a
               // PlaylistStatus constant; any other string throws IllegalArgumentException.
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
               switch (playlistStatus)
               {
                  case ERROR_EXPANDING:
                     stopRefreshProgress();
                     break;
                     
                  default:
                     break;
               }
            }
         }
      }
   }
   
   /**
    * Its onReceive ignores every broadcast.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }
   
   /**
    * Turns playback broadcasts into control updates. Every broadcast is dropped unless the service
    * holds this playlist. State changes update the buttons, title, seek bar and blink and then
    * redraw the rows; position changes move the bar; title changes update the title; errors show
    * their message as the title.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         
         // Only react to broadcasts about this playlist.
         if (!isPlaylistPlaying()) return;
         
         if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action))
         {
            String state = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
            intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            // The state extra is parsed with valueOf, so a missing extra throws
            // NullPointerException and an unknown name throws IllegalArgumentException.
            switch (AudioService.PlaybackState.valueOf(state))
            {
               case Preparing:
                  if (audioService != null)
                  {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  // Preparing already shows pause and resets the bar to 0:00, so the controls
                  // react before playback actually starts.
                  updatePlayPauseButtons(true);
                  startBlinking();
                  if (seekBar != null) seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
                  break;
                  
               case Stopped:
                  resetSeekBar();
                  updatePlayPauseButtons(false);
                  startBlinking();
                  // On stop the title is blanked unless it already shows the no_track text.
                  if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                  {
                     setTrackTitle("");
                  }
                  break;
                  
               case Playing:
                  // Playing gets a full refresh, which sets the bar's maximum, total time and the
                  // once-a-second updater.
                  refreshPlaybackUi();
                  updatePlayPauseButtons(true);
                  startBlinking();
                  break;
                  
               case Paused:
                  updatePlayPauseButtons(false);
                  // Paused leaves the time visible but flashing through the blink timer.
                  if (blinkTimer != null) blinkTimer.start();
                  break;
                  
               default:
                  break;
            }
            
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // Rows reflect each track's state, so any state change redraws the whole list.
            if (adapter != null) adapter.notifyDataSetChanged();
         }
         else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action))
         {
            if (seekBar != null)
            {
               // Position and text use the same millisecond value, defaulting to 0 when the extra
               // is missing.
               int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
         }
         else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String text = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
            if ((text != null) && (text.length() != 0))
            {
               // A non-empty text is blanked while the service is stopped and the title is not
               // no_track, matching the Stopped case above; empty or missing text shows no_track.
               if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                  && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
               {
                  text = "";
               }
            }
            else text = getString(R.string.no_track);
            
            setTrackTitle(text);
         }
         else if (!"com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)
            && "com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action))
         {
            // TRACK_CHANGED is ignored; an error message replaces the title only when present.
            String message = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
            if (message != null) setTrackTitle(message);
         }
      }
   }
   
   /**
    * Finds the seek bar if needed and returns it and the elapsed time to zero.
    */
   private void resetSeekBar()
   {
      if (seekBar == null)
      {
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      }
      if (seekBar != null) seekBar.setProgress(0);
      setCurrentTimeText("0:00");
   }
   
   /**
    * The text is stored even when the view cannot be found, so it is saved with the instance state
    * and shown after a recreate.
    */
   private void setTrackTitle(String text)
   {
      // Store the current status.
      statusText = text;
      
      // Show status in the UI.
      if (trackTitleView == null)
      {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      if (trackTitleView != null)
      {
         trackTitleView.setText(text);
      }
   }
      
   /**
    * Ticks the shuffle and repeat submenu entries that match the current modes each time the menu
    * is shown; any repeat mode other than single or all ticks the off entry.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // Check the appropriate item.
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null)
      {
         SubMenu subMenu = shuffleItem.getSubMenu();
         if (subMenu != null)
         {
            // SEQUENTIAL ticks "off"; any other shuffle mode ticks "on".
            int shuffleItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
               ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            
            MenuItem item = subMenu.findItem(shuffleItemId);
            if (item != null) item.setChecked(true);
         }
      }
      
      // Check the repeat item.
      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null)
      {
         SubMenu subMenu = repeatItem.getSubMenu();
         if (subMenu != null)
         {
            int repeatItemId;
            Playlist.RepeatMode mode = getRepeatMode();
            
            switch (mode)
            {
               case ONE_TRACK:
                  repeatItemId = R.id.repeat_mode_single;
                  break;
                  
               case ALL_TRACKS:
                  repeatItemId = R.id.repeat_mode_all;
                  break;
                  
               default:
                  repeatItemId = R.id.repeat_mode_off;
                  break;
            }
            
            MenuItem item = subMenu.findItem(repeatItemId);
            if (item != null) item.setChecked(true);
         }
      }
      
      return super.onPrepareOptionsMenu(menu);
   }
   
   /**
    * Inflates the options menu, pins the share item with its icon when sharing is shown, and keeps
    * the refresh item only while the playlist needs refreshing. A progress request made before the
    * menu existed is carried out here, now that the item can be found.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      // Inflate the menu items for use in the action bar.
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      
      if (showShareAction)
      {
         MenuItem item = menu.findItem(R.id.share);
         
         if (item != null)
         {
            // Pinning the item requires an icon, which is set just below.
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            
            if (item != null)
            {
               // Show the item as action.
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

               // The share action requires an icon to be visible.
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else menu.removeItem(R.id.share);
      
      // Set up the progress indicator action item if needed.
      if (needRefresh)
      {
         refreshItem = menu.findItem(R.id.refresh);
         // startRefreshProgress, now that refreshItem is set, expands the action view and clears
         // progressPending.
         if (progressPending) startRefreshProgress();
      }
      else
      {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }
      
      return super.onCreateOptionsMenu(inflater, menu, false);
   }
    
   /**
    * Handles the action-bar items. Share builds its text from the service's now-playing text when
    * it has a track, otherwise from the playlist's current item, otherwise from the app name.
    * Refresh saves the list position and re-expands the playlist. Items not marked handled are
    * passed on to the base class.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // Handle action items.
      boolean actionHandled = false;
      switch (item.getItemId())
      {
         case R.id.share:
         {
            // Calculate a default sharing message.
            String nowPlaying = "";
            // The service's text is used only when it is non-empty and not the no_track
            // placeholder; a remote current item adds its uri.
            if ((audioService != null) && (audioService.hasTrack()))
            {
               String trackTitle = audioService.getNowPlayingText();
               if (trackTitle != null)
               {
                  if (trackTitle.length() > 0)
                  {
                     if (!trackTitle.equals(getString(R.string.no_track)))
                     {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                     }
                  }
               }

               // Add the URL if this is a remote item.
               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null)
               {
                  if (currentItem.isRemote())
                  {
                     if (nowPlaying.length() > 0) nowPlaying += " ";
                     nowPlaying += currentItem.uri;
                  }
               }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
            {
               // With no service track, a playlist whose current index is not -1 supplies the
               // text.
               nowPlaying = getNowPlayingText(playlist.getCurrentItem());
            }
            
            if (nowPlaying.length() == 0)
            {
               nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
            }
            
            // Share what we're listening to.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);
            
            actionHandled = true;
            
            break;
         }
            
         case R.id.refresh:
            // The position is saved first because the expanded list will be shown through
            // refreshList, which restores it.
            saveListPosition();
            
            expandPlaylist();
            
            getEventName();
            getActivityTitleForAnalytics();
            
            actionHandled = true;
            
            break;

         case R.id.goto_current_track:
            // This item only shows a toast.
            Toast.makeText(this, R.string.no_current_track,
               Toast.LENGTH_LONG).show();
            
            actionHandled = true;
            
            break;
            
         // The shuffle items leave actionHandled false, so the base class also receives them.
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
            
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
            
         case R.id.repeat_mode_all:
            // Repeat items count as handled only when there is a playlist; otherwise the base
            // class gets them.
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               actionHandled = true;
            }
            else actionHandled = false;
            
            break;
            
         case R.id.repeat_mode_off:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               actionHandled = true;
            }
            else actionHandled = false;
            
            break;
           
         case R.id.repeat_mode_single:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               actionHandled = true;
            }
            else actionHandled = false;
            
            break;
            
         case R.id.stop:
            if (audioService != null)
            {
               // Stop goes to the service as an intent with its stop action; without a service
               // nothing is sent.
               Intent thisIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(thisIntent);
            }
            
            actionHandled = true;
            
            break;
            
         default:
            break;
      }
      
      if (!actionHandled) actionHandled = super.onOptionsItemSelected(item);
      
      return actionHandled;
   }
   
   /**
    * All restoring is done in onCreate from the same bundle; nothing extra happens here.
    */
   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }
   
   /**
    * Saves everything onCreate restores, under the same keys: the pending info item, the last
    * refused uri, the dialog flag, scroll offset, metadata strings, progress and refresh flags and
    * the title text.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      
      if (pendingInfoItem != null)
      {
         // Save the item.
         outState.putParcelable("GettingTrackInfo", pendingInfoItem);
      }
      
      // Save the last HTML that failed.
      outState.putString("LastBad7Html", lastBadHtml);

      // Save the flag to show track metadata.
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      
      // And the scroll position of the track metadata.
      if (showingTrackInfo)
      {
         // The scroll offset is read from the live view only while the dialog is shown; otherwise
         // the key is left out and onCreate falls back to 0.
         if (infoView != null)
         {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
               infoScrollY = scrollView.getScrollY();
               outState.putInt("TrackInfoScrollY", infoScrollY);
            }
         }
      }
      
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      
      outState.putBoolean("StartProgressWhenActionReady", progressPending);
      outState.putBoolean("NeedRefreshAction", needRefresh);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      
      // And any status text.
      outState.putString("StatusText", statusText);
   }
   
   /**
    * Scrolls to the row saved by saveListPosition, defaulting to the top.
    */
   private void restoreListPosition()
   {
      // getPreferences uses a file private to this activity, separate from the named file for
      // shuffle and repeat.
      SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
      if (settings != null)
      {   
         int index = settings.getInt("listIndex", 0);
         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(index);
         }
      }
   }
   
   /**
    * Stores the first fully visible row, and the playlist's playback state name and current index,
    * in the activity's own preferences.
    */
   private void saveListPosition()
   {
      if (layoutManager != null)
      {
         // Get the index of the top item on the screen.
         int firstVisible;
         firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
         // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
         if (firstVisible == -1) firstVisible = 0;
         
         // Save the value in a preference.
         SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
         if (settings != null)
         {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", firstVisible);
               
               if (playlist != null)
               {
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               
               // commit writes synchronously, so the position is on disk before the activity moves
               // on.
               editor.commit();
            }
         }
      }
   }
      
   /**
    * Shows the current playlist: it creates the adapter on first use, with this activity as click
    * and context-menu listener, or swaps in the new list; restores the scroll position; then
    * starts a pending autoplay if the service is bound, following the same rules as
    * onServiceConnected. Without a service the autoplay flags are left for onServiceConnected.
    */
   private void refreshList()
   {
      if (recyclerView == null) return;
      if (recyclerView.getAdapter() == null)
      {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio71252));
      }
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null) adapter.setPlaylist(playlist);
      }
      
      // Scroll the list if needed.
      restoreListPosition();
      
      // Autoplay a track if needed.
      if (playlist != null)
      {
         if (audioService != null)
         {  
            if (autoPlayTrack >= 0)
            {
               boolean samePlaylist = playlist.matches(audioService.getPlaylist());
               // Autoplay starts only if the service is stopped, or paused on another playlist, so
               // it never interrupts what the service is already doing with this list.
               if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist)))
               {
                  playTrack(autoPlayTrack);
               }
               // The requested track is consumed whether or not it played.
               autoPlayTrack = -1;
            }
            else
            {
               if (!autoPlayOnStart) return;
               
               boolean samePlaylist = playlist.matches(audioService.getPlaylist());
               if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist)))
               {
                  playTrack(0);
               }
            }
            // Reached after either branch with a service, so autoplay is attempted at most once.
            autoPlayOnStart = false;
         }
      }
   }

   /**
    * True whenever the service holds a playlist matching this one, even when stopped or paused;
    * most control code uses it to tell broadcasts and actions for this list from those for
    * another.
    */
   private boolean isPlaylistPlaying()
   {
      // Checks whether the service is playing this activity's playlist.
      boolean isPlaying = false;
      if ((audioService != null) && (playlist != null))
      {
         if (playlist.matches(audioService.getPlaylist()))
         {
            isPlaying = true;
         }
      }
      return isPlaying;
   }

   /**
    * Applies a repeat mode to the service, the local playlist and the indicator, stores it under
    * repeatModeKey and shows the message as a toast when non-empty.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message)
   {
      if (audioService != null)
      {
         audioService.setRepeatMode(mode);
      }
      
      if (playlist != null) playlist.repeatMode = mode;
      
      updateRepeatIndicator(mode);
      
      // Save the repeat mode.
      SharedPreferences settings = getPrefs();
      if (settings != null)
      {
         SharedPreferences.Editor editor = settings.edit();
         if (editor != null)
         {
            editor.putString(repeatModeKey, mode.name());
            editor.commit();
         }
      }
      
      // Show a toast if needed.
      if (message != null)
      {
         if (message.length() > 0) showToast(message);
      }
   }
   
   /**
    * Shows the repeat mode: the plain icon in the inactive colour for OFF and unknown values, the
    * single-track icon in the active colour for ONE_TRACK, and the plain icon in the active colour
    * for ALL_TRACKS.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode)
   {
      ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null)
      {
         switch (mode)
         {
            case OFF:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
               
            case ONE_TRACK:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
               
            case ALL_TRACKS:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               
               int iconColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
               repeatIndicator.setColorFilter(iconColor);
               // Applied last, so the active colour is the one that shows for ALL_TRACKS.
               repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

               break;
               
            default:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }
   
   /**
    * Reuses a single Toast, so repeated taps on shuffle or repeat replace the text of the one on
    * screen instead of queueing one toast after another; null or empty messages are ignored.
    */
   private void showToast(String message)
   {
      if (message != null)
      {
         if (message.length() > 0)
         {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
               toast.setText(message);
               toast.show();
            }
         }
      }
   }
   private Toast toast = null;
   
   /**
    * Called by the metadata listeners when a fetch ends, possibly off the UI thread, so everything
    * that touches views is posted to the handler. It clears the running task, fills the cached
    * strings from the item and, for streams, the metadata, and swaps the progress dialog for the
    * info dialog.
    */
   void showTrackInfo(final AudioItem item, final TrackMetadata trackMetadata)
   {
      infoTask = null;
      pendingInfoItem = null;
      
      if (handler != null)
      {
         handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               // Remove the progress dialog.
               removeDialog(3);
                
               // Collect the station info.
               String shoutcast;
               // The empty metadata object is recognised by identity, so only the shared empty
               // instance counts as no metadata.
               if ((trackMetadata != null) && (trackMetadata != TrackMetadata.empty()))
               {
                  String newLine = System.getProperty("line.separator");
                  
                  // A stream title is placed under the item title after a blank line; for example
                  // "Radio" and "Song" become "Radio", two line breaks, then "Song".
                  if (trackMetadata.getStreamTitle().length() > 0)
                  {
                     trackInfoTitle = item.title + newLine + newLine
                        + trackMetadata.getStreamTitle();
                  }
                  else
                  {
                     trackInfoTitle = item.title;
                  }
                  
                  int onlineId;
                  // Any non-zero online value counts as online.
                  if (trackMetadata.online != 0)
                  {
                     onlineId = R.string.metadata_status_online;
                  }
                  else onlineId = R.string.metadata_status_offline;
                  
                  // Five lines: status, current and unique listeners, peak listeners, maximum
                  // listeners and bitrate, each from its format string.
                  shoutcast = getString(onlineId)
                     + newLine + getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners)
                     + newLine + getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners)
                     + newLine + getString(R.string.metadata_max_listeners, trackMetadata.maxListeners)
                     + newLine + getString(R.string.metadata_bitrate, trackMetadata.bitrate);
               }
               else
               {
                  trackInfoTitle = item.title;
                  shoutcast = "";
               }
               
               trackInfoShoutcast = shoutcast;
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               // Only title, description and the stream summary can be filled; artist, album and
               // year are always blanked here, which hides those sections.
               trackInfoDescription = item.description;
               // Scroll starts at the top for newly shown metadata.
               infoScrollY = 0;
               
               // Allow dialog to show track info.
               showingTrackInfo = true;
               
               // This will eventually call onPrepareDialog.
               showDialog(2);
               
               isNewHtml(item.uri);
            }
         });
      }
   }
   
   /**
    * Request code 50 is the write-settings screen. The grant is checked again rather than trusted
    * from the result code; with it the flow continues to the storage step for the remembered sound
    * type and track, and without it the pending request is dropped.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // Check the request code.
      if (requestCode == 50)
      {
         boolean permissionIsGranted = canWriteSettings();
         if (permissionIsGranted)
         {
            if ((pendingRequestCode != -1) && (pendingRingtoneType != -1))
            {
               setTrackSoundWithPermission(pendingRequestCode, pendingRingtoneType);
            }
         }
         else
         {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }
   
   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      
      // The ad is loaded into the same content container used in onCreate.
      AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }
   
   /**
    * Finishes the storage-permission step. Request codes 1, 2 and 3 match the ringtone,
    * notification and alarm types; when the first result is a grant the service starts for the
    * remembered track index. Other codes go to the base class. The pending pair is cleared
    * afterwards in every case.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
   {
      switch (requestCode)
      {
         case 1:
            // An empty result array, which the platform can deliver when the request is
            // interrupted, counts as a refusal.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
            
         case 2:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
            
         case 3:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            }
            break;
   
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      
      // Clear the pending request.
      pendingRequestCode = -1;
      pendingRingtoneType = -1;
   }
   
   /**
    * Stops the elapsed-time flashing and leaves the time visible; it does nothing until the time
    * view has been looked up once.
    */
   private void startBlinking()
   {
      if ((blinkTimer != null) && (currentTimeView != null))
      {
         blinkTimer.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }
   
   /**
    * Brings the controls in line with the service. When the service holds this playlist it enables
    * the bar, sets its maximum to the track duration, shows the title if needed, the position and
    * total time, starts the once-a-second updater while playing, wires seeking and sets the
    * buttons. Otherwise it disables and zeroes the bar, shows no_track and redraws the rows.
    * Without a seek bar in the layout it does nothing.
    */
   private void refreshPlaybackUi()
   {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null)
      {
         if ((audioService != null) && (isPlaylistPlaying()))
         {
            seekBar.setEnabled(true);
            
            // With no track loaded the bar stays enabled at zero.
            if (audioService.hasTrack())
            {
               seekBar.setMax(audioService.getDuration());
               
               // If we hit Stop right before a rotation, we need to show
               // the current track title.
               if ((trackTitleView == null) || (statusText == null)
                  || (statusText.equals(getString(R.string.no_track))))
               {
                  // The title is replaced only when the cached view is gone, no title was stored
                  // or it still shows no_track; a custom message already shown is kept.
                  setTrackTitle(audioService.getNowPlayingText());
               }
               
               // Show the current position as the progress of the seekbar.
               int position = audioService.getCurrentPosition();
               String timeText;
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  timeText = TimeFormatter.format(position);
               }
               else
               {
                  seekBar.setProgress(0);
                  timeText = "0:00";
               }
               setCurrentTimeText(timeText);
               
               int duration = audioService.getDuration();
               // A duration of -1 means unknown and shows as 0:00.
               setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
               
               // Start the progress updater.
               if (audioService.isPlaying())
               {
                  // The updater's first tick comes one second later; it keeps rescheduling itself
                  // while the service reports playing.
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else
            {
               seekBar.setProgress(0);
            }
            
            // Allow the user to move the seekbar.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
               {
                  // Only moves made by the user seek; progress changes made by code pass fromUser
                  // as false and are ignored.
                  if ((fromUser) && (Audio71252.this.audioService != null))
                  {
                     // Move the seek position.
                     if (isPlaylistPlaying())
                     {
                        // The service seeks only when it holds this playlist, but the elapsed text
                        // follows the thumb in either case.
                        Audio71252.this.audioService.seekTo(progress);
                     }
                     String timeText = TimeFormatter.format(progress);
                     setCurrentTimeText(timeText);
                  }
               }
               @Override
               public void onStartTrackingTouch(SeekBar seekBar) {}
               @Override
               public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            
            // Update playback buttons.
            updatePlayPauseButtons(audioService.isPlaying());
            // The return skips the idle-state reset below.
            return;
         }
         
         seekBar.setEnabled(false);
         seekBar.setProgress(0);
         
         updatePlayPauseButtons(false);
         setCurrentTimeText("0:00");
         setTotalTimeText("0:00");
         
         // Idle state: the title becomes no_track, which lets a later refresh replace it with the
         // service's text.
         setTrackTitle(getString(R.string.no_track));
         startBlinking();
         
         RecyclerView.Adapter adapter = recyclerView.getAdapter();
         if (adapter != null) adapter.notifyDataSetChanged();
      }
   }
   
   /**
    * Shows refresh progress by expanding the refresh item's action view. Before the menu exists it
    * records progressPending, which onCreateOptionsMenu and onSaveInstanceState carry forward.
    */
   private void startRefreshProgress()
   {
      if (refreshItem != null)
      {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         progressPending = false;
      }
      else progressPending = true;
   }
   
   /**
    * Collapses the action view if there is one and always drops a pending request, so a progress
    * request does not outlive the refresh it was for.
    */
   private void stopRefreshProgress()
   {
      if (refreshItem != null)
      {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      progressPending = false;
   }
   
   /**
    * Applies a shuffle mode to the local playlist and the service's playlist, updates the
    * indicator, stores the mode under playlistModeKey and shows the message. Choosing SHUFFLE
    * reshuffles the local list.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message)
   {
      if (playlist != null)
      {
         playlist.shuffleMode = mode;
   
         // Handle shuffling.
         if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
      }
      
      Playlist localPlaylist = null;
      if (audioService != null) localPlaylist = audioService.getPlaylist();
      if (localPlaylist != null)
      {
         localPlaylist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE)
         {
            // The service's list is shuffled only if its order now differs from the local list's;
            // when the two are the same object, or already in the same order, they stay in step
            // rather than getting a second shuffle.
            boolean shuffle = (playlist != null) ? !localPlaylist.hasSameOrder(playlist) : true;
            if (shuffle) localPlaylist.shuffle();
         }
      }
      
      // Update the shuffle icons.
      updateShuffleIndicator(mode);
      
      // Save the shuffle mode.
      SharedPreferences settings = getPrefs();
      if (settings != null)
      {
         SharedPreferences.Editor editor = settings.edit();
         if (editor != null)
         {
            editor.putString(playlistModeKey, mode.name());
            editor.commit();
         }
      }
      
      // Show a toast if needed.
      if (message != null)
      {
         if (message.length() > 0) showToast(message);
      }
   }

   /**
    * Shows the shuffle mode: the shuffle icon in the inactive colour for SEQUENTIAL and unknown
    * values, and only the active colour for SHUFFLE, keeping whichever icon is already set.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode)
   {
      ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null)
      {
         switch (mode)
         {
            case SEQUENTIAL:
               shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
               
            case SHUFFLE:
               shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
               
            default:
               shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }
   
   /**
    * Mode stored in preferences first, then the local playlist's, the service's and finally
    * SEQUENTIAL. Because loadSavedShuffleMode defaults to SEQUENTIAL, the fallbacks apply only
    * when the preferences cannot be opened.
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode mode = loadSavedShuffleMode();
      if (mode == null)
      {
         if (playlist != null) mode = playlist.shuffleMode;
         else if (audioService != null) mode = audioService.getShuffleMode();
         else mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return mode;
   }
   
   private Playlist.ShuffleMode loadSavedShuffleMode()
   {
      // Restore any saved info.
      Playlist.ShuffleMode mode = null;
      SharedPreferences settings = getPrefs();
      if (settings != null)
      {
         // valueOf requires the stored string to be an exact constant name; any other value throws
         // IllegalArgumentException.
         String modeName = settings.getString(playlistModeKey, Playlist.ShuffleMode.SEQUENTIAL.name());
         mode = Playlist.ShuffleMode.valueOf(modeName);
      }
      return mode;
   }
   
   /**
    * Same lookup order for repeat: preferences, playlist, service, then OFF; the stored default
    * OFF means the fallbacks apply only without preferences.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode mode = loadSavedRepeatMode();
      if (mode == null)
      {
         if (playlist != null) mode = playlist.repeatMode;
         else if (audioService != null) mode = audioService.getRepeatMode();
         else mode = Playlist.RepeatMode.OFF;
      }
      return mode;
   }
   
   private Playlist.RepeatMode loadSavedRepeatMode()
   {
      // Restore any saved info.
      Playlist.RepeatMode mode = null;
      SharedPreferences settings = getPrefs();
      if (settings != null)
      {
         // The stored name must match a RepeatMode constant exactly or valueOf throws.
         String modeName = settings.getString(repeatModeKey, Playlist.RepeatMode.OFF.name());
         mode = Playlist.RepeatMode.valueOf(modeName);
      }
      return mode;
   }
   
   /**
    * Dispatches the control-bar buttons. Play hands the playlist to the service and plays the
    * playlist's current index; pause and stop send the matching service actions; previous and next
    * go to the service when it holds this playlist, and otherwise only move the local current
    * index and redraw the rows. Shuffle toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then
    * back to OFF.
    */
   @Override
   public void onClick(View view)
   {
      if (view != null)
      {
         int viewId = view.getId();
         if (viewId == R.id.play)
         {
            if (audioService != null)
            {
               // Give the playlist to the service.
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               
               // Start the audio service.
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               
               int trackIndex = 0;
               // The playlist's current index is sent as it stands, and 0 is used only when there
               // is no playlist.
               if (playlist != null) trackIndex = playlist.getCurrentIndex();
               intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", trackIndex);
               
               intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
               
               startService(intent);
               
               getEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (viewId == R.id.pause)
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

               startService(intent);
            }
         }
         else if (viewId == R.id.stop)
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (viewId == R.id.prev)
         {
            if (isPlaylistPlaying())
            {
               Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else if (playlist != null)
            {
               // Stepping the local list without starting playback lets the user choose a track
               // before pressing play.
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
            }
         }
         else if (viewId == R.id.next)
         {
            if (isPlaylistPlaying())
            {
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else if (playlist != null)
            {
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
            }
         }
         else if (viewId == R.id.indicator_shuffle)
         {
            Playlist.ShuffleMode mode = getShuffleMode();
            // Anything other than SEQUENTIAL counts as on, so the tap turns shuffle off.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
         else if (viewId == R.id.indicator_repeat)
         {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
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
   }
   
   /**
    * Shows exactly one of play and pause; pause appears only when the service is playing and holds
    * this playlist.
    */
   private void updatePlayPauseButtons(boolean isPlaying)
   {
      boolean showPause = (isPlaying)
         && (isPlaylistPlaying());
      
      if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
      if (playButton != null)
      {
         if (showPause) playButton.setVisibility(View.GONE);
         else playButton.setVisibility(View.VISIBLE);
      }
      
      if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
      if (pauseButton != null)
      {
         if (showPause) pauseButton.setVisibility(View.VISIBLE);
         else pauseButton.setVisibility(View.GONE);
      }
   }
   
   /**
    * Cancels any metadata fetch, stops the blink timer and drops the service reference; unbinding
    * and unregistering are already done in onStop.
    */
   @Override
   public void onDestroy()  
   {  
      // Cancel any pending metadata updates.
      if (infoTask != null)
      {
         infoTask.cancel(true);
         infoTask = null;
      }
      // Cleared even without a running task, so no pending fetch is saved or resumed past
      // destruction.
      pendingInfoItem = null;
      
      // Stop the elapsed-time blinking.
      if (blinkTimer != null) blinkTimer.stop();
      
      // Dropping the reference makes later callbacks that check for the service do nothing.
      audioService = null;
  
      super.onDestroy();
   }
   
   @Override
   public void onBackPressed()
   {
      // Back navigation is left entirely to the base class.
      super.onBackPressed();
   }

   /**
    * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
    * unbinds the audio service, unregisters the receivers, drops cached views and stops progress.
    * onStart redoes the binding and registration.
    */
   @Override
   public void onStop()
   {
      super.onStop();
      
      if (playlistExpandable)
      {
         // Skipping the save while one is running avoids two save requests competing for the same
         // file.
         if (!Audio71252_PlaylistManager.isSaving(this))
         {
            savePlaylist();
         } 
      } 
      
      if (cacheTask != null)
      {
         cacheTask.cancel(true);
         cacheTask = null;
      }
      
      // Unbind from the service.
      if (serviceBound)
      {
         unbindService(audioConnection);
         serviceBound = false;       
         // Clearing serviceStarted lets the next onStart bind again.
         serviceStarted = false;
      }
      
      if (audioServiceReceiver != null)
      {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      
      if (ringtoneReceiver != null)
      {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      
      if (playlistReceiver != null)
      {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      
      // The cached title view and seek bar are looked up again after a restart, because the views
      // may belong to a replaced hierarchy.
      trackTitleView = null;
      seekBar = null;
      
      // Progress is not shown across a stop; a pending request is dropped too.
      stopRefreshProgress();
   }
   
   /**
    * Storage counts as available only in the MEDIA_MOUNTED state; read-only and other states count
    * as unavailable.
    */
   private static boolean isExternalStorageMounted()
   {
      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state))
      {
         return true;
      }
      return false;
   }
}

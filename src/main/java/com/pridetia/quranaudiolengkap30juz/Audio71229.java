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
 * Serves as the click listener for the control buttons and as both listeners of PlaylistAdapter.
 * refreshList passes `this` three times when it builds the adapter, so row taps arrive in
 * onItemClick and row context menus arrive in onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio71229 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    
    /**
     * -1 means not resolved yet. onCreate fills it once from AppInfo.getAppNameResId. Both share
     * paths use it to build a fallback "listening to <app name>" text when no track text is
     * available.
     */
    int appLabelResId = -1;
    /**
     * Holds the last text passed to setTrackTitle, even when the title view could not be found.
     * Several branches compare it with the no_track string to decide whether the title may be
     * overwritten or blanked. It is saved as "StatusText" and restored in onCreate.
     */
    private String statusText;
    /**
     * Set only by onToolbarSwatchReady when it gets a real background colour, and painted onto the
     * music controls bar.
     */
    private int toolbarColor;
    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) that is waiting for a permission,
     * or -1 when none is pending. The rationale dialog in setTrackSound also uses it as the
     * permission request code, so its values must stay within the codes that
     * onRequestPermissionsResult handles.
     */
    private int pendingPermissionCode = -1;
    /**
     * Playlist position that goes with pendingPermissionCode. Every path that clears one clears
     * the other, so they are valid only as a pair.
     */
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart. Elsewhere the player type extras are sent
     * as the literal 0.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused so that quickly toggling shuffle or repeat replaces the shown
     * message instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Starting tint until applyColorTheme runs at the end of onCreate. It then holds the colour
     * for active controls, text and the shuffle or repeat indicator when that mode is on.
     */
    private int activeColor = -536870913;
    /**
     * Tint for an indicator whose mode is off. applyColorTheme first copies activeColor into it
     * and then derives it from the toolbar theme when the theme attribute resolves.
     */
    private int inactiveColor = -536870913;
    /**
     * These four flags decide which entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting. All are fixed to true here.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with its icon. When false,
     * it removes the share item from the menu.
     */
    private boolean shareActionEnabled = true;
    /**
     * Flipped on each blinker tick. It decides whether the next tick shows or hides the
     * current-time view, so a paused player makes the time flash.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts onto the thread that built the activity. The
     * track-info code uses it to run dialog changes after the current callback or dialog
     * preparation has returned.
     */
    private final Handler handler = new Handler();
    
    // Player Service
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop unbinds or the system reports a disconnect.
     * playTrack reads it to decide between binding and just refreshing the controls.
     */
    private boolean serviceBound;
    /**
     * Set when bindService is called and cleared only in onStop. It stops onStart and playTrack
     * from issuing a second bind while the first connection is still pending.
     */
    private boolean bindRequested;
    
    // Cache Service
    private AudioCacheService cacheService;
    /**
     * Set when the cache service connection is made and cleared when it drops.
     */
    private boolean cacheBound;
    
    /**
     * Connects the activity to the player. The IBinder must be a ServiceBinder whose serviceRef
     * yields the AudioService. On connect it syncs the controls, reconciles the activity playlist
     * with the service playlist, and consumes any pending auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            
            // Runs after audioService is assigned because updateControls only shows position,
            // duration and title when the service reference is present.
            updateControls();
            
            // If the player is paused, start the blinker.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                // A paused service that already holds this playlist makes the current time flash,
                // the same as the Paused broadcast does.
                if (blinker != null) blinker.start();
            }
            
            if (playlist != null && audioService != null)
            {
                // When the service already holds a playlist that matches ours, the activity adopts
                // the service's object, so that the current index and playback state the service
                // keeps show in the list. When the service holds nothing, the activity playlist is
                // handed to it instead.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // See if the playlists match
                    if (playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // startIndex is reset and auto-start is turned off on each hand-over, so
                        // binding alone never starts playback. Playback starts only through
                        // playTrack or an explicit play intent.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    
                        // Get the playlist adapter
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            // Inject the playlist into the adapter
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // Service has no playlist, we just load it with the current one
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                
                // Worked cases: service stopped gives true; paused on a different playlist gives
                // true; paused on this playlist gives false, so a paused track is not restarted;
                // playing anything gives false.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // An explicit AutoPlayTrack index from the launch intent wins over the generic
                // auto-play of track 0. Both flags are cleared whether or not playback started, so
                // each request is tried at most once, here or in refreshList, whichever first has
                // both a playlist and a service.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (canAutoPlay)
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            
            // The indicators are redrawn now because getShuffleMode and getRepeatMode can fall
            // back to the service once it is bound.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
    
        // Called when the connection with the service disconnects
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };
    
    /**
     * Connection for AudioCacheService. On connect it keeps the service reference and reloads the
     * cache index.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
        
            // The shared cache file is loaded first and the activity-specific file is then merged
            // into it by mergeAndDelete. Reversing the two calls would merge into an index that
            // load then replaces.
            cacheService.load("audio_cache.dat");
            cacheService.mergeAndDelete("Audio71229_cache.dat");
        }
    
        // Called when the connection with the service disconnects
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // The cache session is dropped with the connection, so nothing keeps a reference to a
            // service that is gone.
            cacheMonitor = null;
        }
    };
    
    /**
     * True when the resource arrays need the playlist manager to expand them. It picks
     * load-or-expand over a direct build in onCreate, allows the save in onStop and the reload in
     * onRestart, and is saved in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from the notification. refreshList or
     * onServiceConnected then starts track 0 if the player is free.
     */
    private boolean autoPlayPending;
    /**
     * Set while the framework retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    
    /**
     * Cancelled and dropped in onStop. Only that path touches this field in this class.
     */
    private CacheSyncTask cacheSyncTask;
    
    //
    // Receivers
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Non-null exactly while registered with broadcastManager: onStart creates and registers it,
     * and onStop unregisters it and sets it to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    
    /**
     * Mirrors player state changes into the controls. Every broadcast is ignored unless the bound
     * service holds a playlist that matches this activity's playlist, so another screen's playback
     * never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        
        // Receive broadcast from the AudioService
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            // Return early if we are not currently playing this playlist
            if (!isPlayingThisPlaylist()) return;
            
            // The STATE extra must name a PlaybackState constant. valueOf throws for any other
            // string, including a missing extra.
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action))
            {
                // Update playback state
                String stateName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // A track is being prepared: its title is shown at once, the seek bar and
                    // clock go back to 0:00, and the pause button is shown ahead of actual
                    // playback.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The seek bar reference is dropped in onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null) Audio71229.this.seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only if it shows something other than no_track, so
                        // a stopped screen never flips between the two.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateControls reads the new duration, sets the seek bar range and
                        // restarts the once-per-second progress updater. That updater chain ends
                        // by itself when playback stops.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // A pause is shown by the play button plus a flashing clock. stopBlinking in
                    // the other states ends the flashing.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    default:
                        break;
                }
                
                // Update the Adapter in case we need to show a different item state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows redraw so that the playing, paused or stopped marker moves to the right
                // track.
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update progress SeekBar
                if (seekBar != null)
                {
                    // The position uses the same units as getDuration, which updateControls used
                    // as the seek bar maximum, so it can be passed straight to setProgress.
                    int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    
                    String current = TimeFormatter.format(position);
                    setCurrentTime(current);
                }
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Audio stream metadata was obtained
                String trackText = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to no_track. A non-empty text is turned into
                // a blank title when the player is already stopped and the title shows something
                // else, so metadata that arrives late cannot bring a title back after a stop.
                if (trackText == null || trackText.length() == 0)
                {
                    trackText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    trackText = "";
                }
                setTrackTitle(trackText);
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action))
            {
                // Track changed
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action))
            {
                // Errors from the player take the place of the track title. A broadcast without a
                // message leaves the title unchanged.
                String error = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }
    
    /**
     * onReceive has no body, so this class ignores every intent it gets.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        
        // Receive broadcast from the AudioCacheService
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    
    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
     * unregistered in onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    
    /**
     * Both actions are matched but neither branch does anything yet, so success and failure of
     * setting a sound are not shown on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        
        // Receive broadcast from the SetRingtone service
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing at the moment
            }
            else if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing at the moment
            }
        }
    }
    
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    /**
     * Applies the results of the playlist manager service. A load or expand puts the manager's
     * current playlist in place with the saved modes. A failed load falls back to an expand. An
     * expand error hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        
        // Receive broadcast from the playlist manager service
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.pridetia.quranaudiolengkap30juz.Audio71229.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean wasPlaying;
                if (audioService != null)
                {
                    Playlist prevPlaylist = audioService.getPlaylist();
                    // Decided before `playlist` is replaced, because it compares the service's
                    // playlist with the old one. It is true when the service has no playlist or is
                    // following this screen's playlist, and false without a service, so
                    // audioService is never null when the wasPlaying branch below runs.
                    wasPlaying = prevPlaylist == null || prevPlaylist.matches(Audio71229.this.playlist);
                }
                else
                {
                    wasPlaying = false;
                }
                
                // Modes saved in preferences
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                Playlist playlist = Audio71229_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Audio71229.this.playlist = playlist;
                    Audio71229.this.playlist.repeatMode = repeatMode;
                    Audio71229.this.playlist.shuffleMode = shuffleMode;
                    
                    // updatePlaylist runs before refreshList so that the new playlist already
                    // points at the service's current track when the adapter first draws it.
                    updatePlaylist(Audio71229.this.playlist);
                    refreshList();
    
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
    
                    // The merged playlist, with its modes and current index, is written back to
                    // the playlist file.
                    savePlaylist();
    
                    if (wasPlaying)
                    {
                        // The service only follows the new playlist if it was following this
                        // screen before, so playback started from another screen keeps its own
                        // list.
                        audioService.setPlaylist(Audio71229.this.playlist);
                        audioService.startIndex = 0;
                    }
                    
                    updateControls();
                    
                    // If the player is paused, blink the current time
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null) blinker.start();
                    }
                }
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71229.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved playlist could be loaded, for example because the file is too old,
                // the manager is asked to build one from the resource arrays instead.
                expandPlaylist();
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71229.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same hand-over as PLAYLIST_LOADED, with two differences: there is no save here,
                // because expandPlaylist already asks the manager to save after expanding, and the
                // refresh spinner is hidden even when the manager returned no playlist.
                boolean wasPlaying;
                if (audioService != null)
                {
                    Playlist prevPlaylist = audioService.getPlaylist();
                    wasPlaying = prevPlaylist == null || prevPlaylist.matches(Audio71229.this.playlist);
                }
                else
                {
                    wasPlaying = false;
                }
                
                // Modes saved in preferences
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                Playlist playlist = Audio71229_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Audio71229.this.playlist = playlist;
                    Audio71229.this.playlist.repeatMode = repeatMode;
                    Audio71229.this.playlist.shuffleMode = shuffleMode;
    
                    updatePlaylist(Audio71229.this.playlist);
                    refreshList();
                    
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
    
                    if (wasPlaying)
                    {
                        audioService.setPlaylist(Audio71229.this.playlist);
                        audioService.startIndex = 0;
                    }
                }
                
                hideRefreshAction();
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71229.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing at the moment
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71229.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // has an effect, which is to hide the spinner that expandPlaylist showed.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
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
    
    //
    // Other private fields
    
    private boolean progressPending;
    /**
     * True when the toolbar should offer the refresh action. It is set when the playlist is
     * expandable, saved in the instance state, and read when the options menu is built.
     */
    private boolean needRefreshAction;
    
    //
    // Initialization
    
    private void applyColorTheme(int color)
    {
        // A colour of -1 means "use the toolbar theme's primary colour". If the theme attribute
        // does not resolve, activeColor keeps its previous value. For example, onCreate calls this
        // with -1, and onToolbarSwatchReady calls it again with the swatch text colour.
        if (color == -1)
        {
            // Get theme color
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                activeColor = color;
            }
        }
        else
        {
            activeColor = color;
        }
        
        // The inactive colour starts equal to the active one and is replaced only when the toolbar
        // theme exists. Without a theme, the on and off indicators look the same.
        inactiveColor = activeColor;
        
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
        }
        
        // The transport buttons and the time and title texts get the active colour. Both mode
        // indicators are reset to the inactive colour, and updateShuffleIndicator and
        // updateRepeatIndicator then apply the active colour when a mode is on.
        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null)
        {
            // Apply color to the image
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.pause);
        if (image != null)
        {
            // Apply color to the image
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null)
        {
            text.setTextColor(activeColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null)
        {
            text.setTextColor(activeColor);
        }
        
        image = (ImageView)findViewById(R.id.prev);
        if (image != null)
        {
            // Apply color to the image
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.next);
        if (image != null)
        {
            // Apply color to the image
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null)
        {
            // Apply color to the image
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null)
        {
            // Apply color to the image
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        
        text = (TextView)findViewById(R.id.time_total);
        if (text != null)
        {
            text.setTextColor(activeColor);
        }
    }
    
    /**
     * Polls the service once per second while it plays and copies the position into the seek bar
     * and the clock. It schedules itself again only while isPlaying, so the chain ends by itself
     * on pause or stop and is restarted by updateControls.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Before the service is bound the updater returns without posting again, so the chain
            // stops until updateControls restarts it.
            if (audioService == null)
                return; // The service has not finished initializing yet
            
            if (seekBar != null)
            {
                int currentPosition = audioService.getCurrentPosition();
                // A position of -1 means the player has none. The clock then shows 0:00 instead of
                // a formatted value.
                if (currentPosition != -1)
                {
                    seekBar.setProgress(currentPosition);
                    String currentTime = TimeFormatter.format(currentPosition);
                    setCurrentTime(currentTime);
                }
                else
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }
                
                if (audioService.isPlaying())
                {
                    // Call this again in one second to update the progress
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    
    /**
     * Each tick flips the current-time view between visible and invisible. stopBlinking must be
     * called when playback leaves the paused state, or the clock may stay hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Leaves the clock visible so that stopping the flashing in its hidden phase does not leave it
     * blank. Before the clock view has been looked up, this does nothing.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Rebuilds every control from the service. The seek bar is looked up again on each call
     * because onStop drops the reference. With no bound service or a different playlist in the
     * service, the controls are reset to an idle state.
     */
    private void updateControls()
    {
        // If there is a SeekBar, update it
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                // Service exists and there is an active track, start the progress updater
                seekBar.setEnabled(true);
                
                // Without a current track the seek bar stays enabled but at 0, and duration, clock
                // and title are left as they are.
                if (audioService.hasTrack())
                {
                    // Set up progress bar and start updates
                    seekBar.setMax(audioService.getDuration());
    
                    // If we don't have a cached track title yet, use the one from the service.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        String currentTime = TimeFormatter.format(currentPosition);
                        setCurrentTime(currentTime);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
    
                    // Set the total time
                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and is shown as 0:00 instead of being
                    // formatted.
                    String totalTime = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(totalTime);
                    
                    // Start the progress updater
                    if (audioService.isPlaying())
                    {
                        // Call this again in one second to update the progress
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    // Not playing
                    seekBar.setProgress(0);
                }
                
                // Add the SeekBar update listener.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                // Update the media player
                                audioService.seekTo(progress);
                            }
    
                            // And the current time
                            String currTime = TimeFormatter.format(progress);
                            setCurrentTime(currTime);
                        }
                    }
    
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                        // Nothing to do
                    }
    
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                        // Nothing to do
                    }
                });
    
                // Called only on this branch, where audioService is known to be non-null.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Nothing is playing, disable the SeekBar and show 0 progress
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
    
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                
                // Update the Adapter in case we need to clear the playback state of any items.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    //
    // Views
    
    private TextView titleView;
    /**
     * Like titleView, these views are looked up lazily by their setters and kept, so the setters
     * work before and after the music controls are inflated.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    /**
     * statusText is updated even when the view is missing, so the text survives into
     * onSaveInstanceState and is shown once the view exists.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(text);
    }
    
    private void setCurrentTime(String text)
    {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }
    
    private void setTotalTime(String text)
    {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }
    
    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
     * and the service holds this screen's playlist. For example, isPlaying true while another
     * playlist plays still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        final boolean playingThisList = isPlaying && isPlayingThisPlaylist();
        
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (playingThisList)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playingThisList)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Null or empty messages are skipped. The Toast is created once with empty text and then only
     * has its text replaced, so a new message cuts off the previous one.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    /**
     * The same click listener receives both OK and Cancel and tells them apart by the `which`
     * value. Dismissing with back goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }
    
    //
    // View listeners
    
    @Override
    public void onClick(View view)
    {
        // Each button is told apart by its view id. Every branch that starts the service checks
        // audioService first, except previous and next, where isPlayingThisPlaylist already
        // implies it is set.
        if (view != null)
        {
            final int viewId = view.getId();
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // Play always makes this screen's playlist the service's playlist and sends
                    // the play action with the list's current index, or 0 without a playlist, so
                    // play can take over from another screen.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    
                    final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio71229.this, audioService.getClass());
                    serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, Audio71229.this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, Audio71229.this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev)
            {
                // When the service is following this list, it moves the track and its broadcasts
                // update the screen. Otherwise only the local current index moves and the rows
                // redraw, so the next play starts from the newly chosen track.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio71229.this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, Audio71229.this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
    
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Shuffle is a two-way toggle. Any mode other than SEQUENTIAL counts as on and
                // switches back to SEQUENTIAL.
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and each
                // step shows its own toast.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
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
    }
    
    //
    // Menu
    
    private MenuItem refreshItem;
    
    /**
     * Builds the toolbar menu from audio_list_options_menu, then adjusts the share and refresh
     * items according to the current flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
    
        // Show the share icon as a button in the menu bar?
        if (shareActionEnabled)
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
        
        // The refresh item is kept only when the playlist is expandable. If an expansion started
        // before the menu existed, progressPending is true and the spinner is shown now.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) showRefreshAction();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs each time the menu opens, so the checked entry in each mode submenu always matches
        // the saved mode, even after a toolbar toggle.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null)
            {
                MenuItem menuItem = null;
    
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    menuItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                }
                else
                {
                    menuItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                }
                
                if (menuItem != null) menuItem.setChecked(true);
            }
        }
        
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The default id covers OFF and any other value that is not ONE_TRACK or
                // ALL_TRACKS.
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
    
                MenuItem menuItem = repeatSubMenu.findItem(menuItemId);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean handled = false;
        // handled stays false for unknown ids, and also for the shuffle entries, so those still
        // reach the superclass at the end.
        switch (item.getItemId())
        {
            // This entry only shows a toast with the no_current_track message. It does not scroll
            // the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so the list can go back to it after the
                // expanded playlist replaces the adapter's data.
                saveListState();
                expandPlaylist();
            
                getEventKey();
                getActivityTitleForAnalytics();
                
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat submenu needs a loaded playlist. Without one the selection is not
                // handled here, nothing changes, and the superclass receives it.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Builds the share text. When the service has a track, the text is "listening to
                // <now playing>" followed by the item's URI if it is remote. Otherwise it is the
                // description of the playlist's current item. When still empty, it is "listening
                // to <app name>".
                String trackText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    // Track is either playing or paused
                    String title = audioService.getNowPlayingText();
                    
                    // A now-playing text equal to no_track counts as no title, so only the URI, if
                    // any, is shared.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        trackText = getString(R.string.listening_to, title);
                    }
                    
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (trackText.length() > 0) trackText += " ";
                        trackText += currentItem.uri;
                    }
                }
                else
                {
                    // See if the playlist has a current track
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        trackText = describeTrack(playlist.getCurrentItem());
                    }
                }
    
                if (trackText.length() == 0)
                {
                    // No current track, just create one from the app name
                    String appName = AppInfo.getAppName(this, appLabelResId);
                    trackText = getString(R.string.listening_to, appName);
                }
    
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(shareIntent);
            
                handled = true;
                break;
            // Handled here but left as false, so the superclass also sees these selections.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, Audio71229.this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        handled = handled || super.onOptionsItemSelected(item);
        
        return handled;
    }
    
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry uses its group id as the action code and its item id as the list position,
        // which onContextItemSelected decodes. Positions that are not valid get no menu.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem track = playlist.getItem(position);
            if (track != null)
            {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a device with telephony, because hasTelephony
            // reports whether ringtones make sense on this device.
            if (ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * Decodes an entry created with group = action and item id = track position. An item id of -1
     * and any unknown group go to the superclass. Every known group returns true, even when its
     * conditions meant nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId != -1)
        {
            int groupId = item.getGroupId();
            switch (groupId)
            {
                case 1: // Ringtone
                    if (ringtoneMenuEnabled)
                    {
                        // On Android 6.0 and later, changing system sounds needs WRITE_SETTINGS.
                        // Without it, the choice is parked in the pending fields and finished in
                        // onActivityResult.
                        if (canWriteSettings())
                        {
                            setTrackSound(1, itemId);
                        }
                        else
                        {
                            // Request WRITE_SETTINGS permission
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2: // Notification
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setTrackSound(2, itemId);
                        }
                        else
                        {
                            // Request WRITE_SETTINGS permission
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3: // Alarm
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setTrackSound(3, itemId);
                        }
                        else
                        {
                            // Request WRITE_SETTINGS permission
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4: // Share
                    if (shareMenuEnabled)
                    {
                        // The share text comes from describeTrack. A missing playlist or item
                        // gives an error toast instead of a share sheet.
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                String trackText = describeTrack(audioItem);
                                if (trackText.length() == 0)
                                {
                                    // No current track, just create one from the app name
                                    String trackName = AppInfo.getAppName(this, appLabelResId);
                                    trackText = getString(R.string.listening_to, trackName);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                            }
                            else
                            {
                                int message = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            int message = R.string.error_no_playlist;
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 14: // Play (Cache Play)
                case 15: // Play
                    // Both play groups use the same path. playTrack makes this list the service's
                    // playlist and plays the chosen position.
                    playTrack(itemId);
                    
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // Audio Pause
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // row is its current track. Pausing another row does nothing.
                    if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio71229.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case 17: // Audio Stop
                    if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio71229.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case 18: // Reset position
                    if (audioService != null && playlist != null)
                    {
                        boolean updateList = false;
                        // For the current track the player seeks to 0 and the cached progress is
                        // cleared. For any other track only the cached progress is cleared, which
                        // needs a bound cache service. The rows redraw only when something
                        // changed.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            
                            if (cacheService != null)
                            {
                                cacheService.setProgress2(playlist.getUri(itemId), 0);
                            }
                            
                            updateList = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress2(playlist.getUri(itemId), 0);
                            updateList = true;
                        }
    
                        if (updateList)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 11: // Audio Download and play
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Only downloadable items that are not live streams can be downloaded.
                        // Other items do nothing, with no message.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Each PendingIntent gets its own request code from IdGenerator, so
                            // that two pending play requests with the same action and component do
                            // not replace each other.
                            final int requestCode = IdGenerator.next();
    
                            String title = audioItem.title;
                            // The play request carries the track index, the playlist id, the
                            // manager prefix, the title if there is one, and a PendingIntent that
                            // reloads the playlist file, so the player can rebuild this playlist
                            // when the download finishes later.
                            Intent queueIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, this, AudioService.class);
                            queueIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", itemId);
                            queueIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                            if (this.playlist != null)
                            {
                                queueIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", this.playlist.id);
                            }
                            queueIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX", Audio71229_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                queueIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio71229_PlaylistManager.newLoadIntent(this, "Audio71229_playlist.json");
                            queueIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            final PendingIntent playRequest = PendingIntent.getService(
                                this, requestCode, queueIntent, 0);
                            if (playRequest != null)
                            {
                                // A bound cache service gets the download call directly. Otherwise
                                // AudioCacheService is started with the DOWNLOAD action and the
                                // same auto-play PendingIntent.
                                if (cacheService != null)
                                {
                                    // Download the file
                                    cacheService.download(audioItem.uri, false, true, playRequest);
                                }
                                else
                                {
                                    // Queue background DOWNLOAD and queue play request
                                    Intent serviceIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", playRequest);
                                    startService(serviceIntent);
                                }
                                
                                getEventKey();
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
                case 12: // Audio Queue Download
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Queues a download without auto-play, by a direct call when the cache
                            // service is bound and by a DOWNLOAD intent with AUTOPLAY false when
                            // it is not.
                            if (cacheService != null)
                            {
                                // Queue a background download
                                cacheService.downloadSimple(audioItem.uri);
                            }
                            else
                            {
                                // Queue background DOWNLOAD
                                Intent serviceIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                case 13: // Audio Cancel Download
                    // Cancelling needs a bound cache service. Without one the selection is
                    // swallowed.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 19: // Audio Delete
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            // Deleting uses the bound service if there is one. Otherwise it starts
                            // AudioCacheService with the DELETE action for the item's URI.
                            if (cacheService != null)
                            {
                                // Delete the file
                                cacheService.delete(audioItem.uri);
                            }
                            else
                            {
                                // Start the cache service and delete the file
                                Intent serviceIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                case 6: // Track Info
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            // The item is stored before dialog 3 is shown, because onPrepareDialog
                            // reads gettingTrackInfo to decide which metadata task to start.
                            gettingTrackInfo = audioItem;
                            this.showDialog(3);
                        }
                    }
                    
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
    
            return true;
        }
        else
        {
            return super.onContextItemSelected(item);
        }
    }
    
    /**
     * Always returns "audio_event", because the literal is lower-cased before the suffix is added.
     */
    private static String getEventKey()
    {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Maps a sound type to its display label. Only 1, 2 and 4 are accepted, and any other value
     * throws. setTrackSound and onRequestPermissionsResult turn menu group 3 into 4 before this is
     * reached.
     */
    private String getTrackTypeLabel(int ringtoneType)
    {
        switch (ringtoneType)
        {
            case 1: // Ringtone
                return getString(R.string.ringtone);
            case 2: // Notification
                return getString(R.string.notification_sound);
            case 4: // Alarm
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }
    
    private static boolean isExternalStorageMounted()
    {
        // Writing a sound file needs external storage in the MEDIA_MOUNTED state. A read-only
        // mount counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    private boolean hasTelephony()
    {
        // If the telephony manager cannot be obtained, the device is treated as a phone. Only
        // PHONE_TYPE_NONE counts as no telephony.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null)
        {
            // Assume there is telephony if we can't get the manager
            return true;
        }
        int result = telephonyManager.getPhoneType();
        return result != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    private boolean canWriteSettings()
    {
        // Before Android 6.0 there was no run-time WRITE_SETTINGS check, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(Audio71229.this);
        }
        
        return true;
    }
    
    private boolean isCachedFileAvailable(String path)
    {
        // True only with a bound cache service, a non-empty name, and an existing file at the path
        // the cache service maps the name to. The sync task uses this to repair download flags.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }
    
    /**
     * Parks the type and position, then asks the user. OK opens the system write-settings screen
     * for this package with request code 50, which onActivityResult handles. Cancel or back clears
     * the pending pair.
     */
    private void requestWriteSettingsPermission(final int type, final int position)
    {
        pendingPermissionCode = type;
        pendingTrackIndex = position;

        String caption = getString(R.string.write_settings_permission_request);
        showConfirmDialog(caption, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI names this app, so the settings screen opens on its own
                        // toggle. It must match the application id.
                        intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }
    
    /**
     * Seeds the manager's static current playlist with an empty playlist that carries this
     * screen's id, current modes and owner class. It then asks the manager service to fill it from
     * the four resource arrays and save it to the playlist file. The outcome comes back as a
     * PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71229.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio71229_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same id is used in onCreate's direct build, so both ways of building yield the same
        // playlist identity.
        expander.id = "Audio71229" + "/" + "playlist_496147_504518_71229";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio71229_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71229_track_files);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71229_track_titles);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71229_track_descriptions);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71229_track_types);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71229_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    
        // Starts the refresh spinner, or defers it through progressPending until the menu exists.
        showRefreshAction();
    }
    
    private void savePlaylist()
    {
        // The playlist is passed through the manager's static current-playlist slot before the
        // SAVE request starts, because the intent carries only the file name.
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71229.PlaylistManager.action.SAVE", null, this, Audio71229_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71229_playlist.json");
        Audio71229_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * Asks the manager to read the playlist file, with maxAge in milliseconds. onCreate passes 0
     * while restoring track info and 24*60*60*1000 = 86,400,000 otherwise, and onRestart passes
     * the latter. Success arrives as PLAYLIST_LOADED and failure as PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        // Load the playlist
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71229.PlaylistManager.action.LOAD", null, this, Audio71229_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71229_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    
    /**
     * Builds "listening to ..." text for one item. For example, title "A" with artist "B" and year
     * "Y" gives "A (B, Y)", title only gives "A", and a remote item appends a space and its URI.
     * With no title the URI alone is used. With nothing at all, the result is the listening_to
     * format applied to an empty string.
     */
    private String describeTrack(AudioItem item)
    {
        String returnStr = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                // Indicate artist, etc., if we have it
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
    
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part lists whichever of artist, album and year exist, in that
                // order, separated by ", ". For example, album "C" and year "Y" give " (C, Y)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
    
                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
    
                returnStr = title;
            }
            else
            {
                // No track title, use the URL
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    returnStr = item.uri;
                }
            }
        }
        
        return getString(R.string.listening_to, returnStr);
    }
    
    //
    // Track info dialog
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 is the track info view and dialog 3 is the indeterminate progress shown while
        // metadata loads. Their content is filled in onPrepareDialog, so the same dialog objects
        // are reused across showings.
        Dialog dialog = null;
        switch (id)
        {
            case 2: // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so that onPrepareDialog can fill its
                // fields and onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Closing the dialog by OK or by cancel clears showingTrackInfo, so it
                            // is not shown again after a configuration change.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3: // Getting track info progress
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the running metadata task, forgets
                        // the item and discards dialog 3. If no task was started, the dialog
                        // closes but stays cached.
                        if (Audio71229.this.trackInfoTask != null)
                        {
                            Audio71229.this.trackInfoTask.cancel(true);
                            Audio71229.this.trackInfoTask = null;
                            Audio71229.this.gettingTrackInfo = null;
                            Audio71229.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
        switch (id)
        {
            case 2: // Track info
                // The view is filled only while showingTrackInfo is set, which happens just before
                // showDialog(2). A recreated dialog with the flag off keeps its old contents.
                if (!showingTrackInfo) return;
                if (trackInfoView == null) return;
                
                // Set view contents
                TextView titleText;
                View header;
                View lineView;
                
                titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                
                header = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream status, description) hides
                // its heading, divider and text together when its value is null or empty, and
                // shows all three together otherwise.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
                {
                    if (header != null)
                    {
                        header.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (header != null)
                    {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                
                header = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
                {
                    if (header != null)
                    {
                        header.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (header != null)
                    {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                
                header = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0)
                {
                    if (header != null)
                    {
                        header.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (header != null)
                    {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
                {
                    if (header != null)
                    {
                        header.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (header != null)
                    {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                
                header = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
                {
                    if (header != null)
                    {
                        header.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (header != null)
                    {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        
                        // Set the scroll position when the view is rendered.
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null)
                        {
                            scroll.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                
                break;
            case 3: // Getting track info
            {
                // Chooses how to fetch metadata. Live streams use StreamInfoTask unless their URL
                // last failed as bad HTML. Assets use AssetMetadataTask on an asset descriptor.
                // Anything else uses FileMetadataTask on the URI. Each result ends in dialog 2.
                final AudioItem track = gettingTrackInfo;
                if (track != null)
                {
                    if (track.type.isLiveStream())
                    {
                        // Streams need their status page to be read
                        if (isNewHtml(track.uri))
                        {
                            gettingTrackInfo = track;
                            StreamInfoTask.TrackListener listener = new StreamInfoTask.TrackListener()
                            {
                                @Override
                                public void onMetadata(TrackMetadata metadata)
                                {
                                    // Metadata from the status page goes through showTrackInfo,
                                    // which posts the switch from dialog 3 to dialog 2 to the
                                    // handler.
                                    showTrackInfo(track, metadata);
                                }

                                // Only codes -3 and -1 keep the URL as lastBadHtml.
                                @Override
                                public void onError(String uri, int code)
                                {
                                    if (code == StreamInfoTask.ERROR_CONTENT_TYPE || code == StreamInfoTask.ERROR_BAD_HTML)
                                    {
                                        lastBadHtml = uri;
                                    }
                                }
                            };
                            
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(track.uri);
                        }
                        else
                        {
                            // Nothing but title to show, just show it
                            showTrackInfo(track, TrackMetadata.empty());
                        }
                        break;
                    }
                    
                    gettingTrackInfo = track;
                    TrackInfoCallback listener = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {
                            // Runs on the main thread: the file's tags fill artist, album and year.
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                            setTrackInfo(track, null);
                            if (info != null)
                            {
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                            }
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    
                    // Get the metadata and show it to the user
                    if (track.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try
                        {
                            String filePath = track.uri;
                            String listFolder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder when it has one. For
                            // example, folder "audio" and URI "t1.mp3" open "audio/t1.mp3", while
                            // a null or empty folder opens "t1.mp3" as is.
                            String assetPath = listFolder != null && !"".equals(listFolder) ? listFolder + "/" + filePath : filePath;
                            assetTask.execute(getAssets().openFd(assetPath));
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the task is never started. The
                            // title-only view is posted so that dialog 3 is removed after this
                            // preparation returns, not during it.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            
                            if (handler != null) handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showTrackInfo(track, TrackMetadata.empty());
                                }
                            });
                        }
                        break;
                    }
                    
                    FileMetadataTask fileTask = new FileMetadataTask(listener);
                    trackInfoTask = fileTask;
                    fileTask.execute(track.uri);
                }
                else
                {
                    // Nothing to show
                    if (handler != null) handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }
    
    private boolean isNewHtml(String fromUri)
    {
        // True for any non-null URL except the one remembered in lastBadHtml. A null URL counts as
        // not new.
        return fromUri != null && !fromUri.equals(lastBadHtml);
    }
    
    /**
     * Fills the fields that dialog 2 shows. With real metadata the title becomes the track title,
     * a blank line and the stream title. The stream block has five lines: online status, current
     * and unique listeners, peak, maximum and bitrate. Otherwise only the title is set. Artist,
     * album and year are always blanked here.
     */
    private void setTrackInfo(AudioItem track, TrackMetadata metadata)
    {
        String shoutcast;
        // TrackMetadata.empty() is compared by reference, so only that exact placeholder object,
        // or null, counts as no metadata.
        if (metadata != null && metadata != TrackMetadata.empty())
        {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = metadata.getStreamTitle().length() > 0 ? track.title + newline + newline + metadata.getStreamTitle() : track.title;
            shoutcast = new StringBuilder()
                .append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(newline)
                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(newline)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = track.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }
    
    void showTrackInfo(final AudioItem track, final TrackMetadata metadata)
    {
        // The task fields are cleared at once, so a later cancel of dialog 3 finds no task to
        // cancel. The dialog switch itself is posted to the handler.
        trackInfoTask = null;
        gettingTrackInfo = null;
        
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    setTrackInfo(track, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(track.uri);
                }
            });
        }
    }
    
    //
    // Other
    
    private void showRefreshAction()
    {
        // If the menu has not been built yet, progressPending remembers the request and
        // onCreateOptionsMenu shows the spinner once the item exists.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }
    
    private void hideRefreshAction()
    {
        // Collapsing needs the menu item, but the pending flag is cleared either way, so a spinner
        // that was deferred never appears.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }
    
    //
    // Handle button clicks
    
    @Override
    public final void onItemClick(int selectedTrackIndex)
    {
        // Negative positions from the adapter are ignored, so an invalid tap plays nothing.
        if (selectedTrackIndex < 0)
            return;
    
        // Play selected track
        playTrack(selectedTrackIndex);
    
        getEventKey();
        getActivityTitleForAnalytics();
    }
    
    /**
     * Plays a list position. The current index is set first, so the row is selected even when
     * nothing can play. Playback needs both an adapter item at that position and a bound service.
     * Otherwise the method returns after only moving the index.
     */
    private void playTrack(int selectedTrackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(selectedTrackIndex);
        }
        
        AudioItem selectedTrack = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            selectedTrack = (AudioItem)adapter.getItem(selectedTrackIndex);
        }
        
        if (selectedTrack == null || audioService == null)
        {
            return;
        }
        
        // Start the audio service. The resulting playback state change will start the progress updater.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoStart(false);
            
        final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio71229.this, audioService.getClass());
        serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", selectedTrackIndex);
        startService(serviceIntent);
        
        // Force the title view to be looked up again
        titleView = null;
        
        // The title view reference is dropped just before this step so it is looked up again. If
        // the service is not bound yet, it is bound with the same intent and onServiceConnected
        // refreshes the controls. Otherwise the controls are refreshed now.
        if (!serviceBound)
        {
            bindRequested = true;
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updateControls();
        }
    }
    
    /**
     * Takes a menu group: 1 ringtone, 2 notification, 3 alarm. Writing the sound file needs
     * WRITE_EXTERNAL_STORAGE, and without it the choice stays parked in the pending fields while
     * the permission is requested, with the group as request code. With permission, group 3 is
     * mapped to type 4 and the pending pair is cleared.
     */
    private void setTrackSound(int type, int position)
    {
        pendingPermissionCode = type;
        pendingTrackIndex = position;

        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                // Explain to the user why we need to write the file
                final String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio71229.this, new String[]{
                                    "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            
            // Request the permission and handle callback in onRequestPermissionsResult
            ActivityCompat.requestPermissions(this, new String[]{ permission }, type);
            return;
        }
        
        switch (type)
        {
            case 1: // Ringtone
                startSetRingtone(position, 1);
                break;
            case 2: // Notification
                startSetRingtone(position, 2);
                break;
            case 3: // Alarm
                startSetRingtone(position, 4);
                break;
            default:
                break;
        }
    
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * Checks, in this order: storage mounted, playlist present, position valid, not a live stream,
     * and telephony when setting a ringtone (type 1). Each failed check shows a toast and stops.
     * Only then are the item, the playlist folder and the type handed to SetRingtoneService.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTrackTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        
        if (playlist == null)
        {
            int message = R.string.error_no_playlist;
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex))
        {
            item = playlist.getItem(trackIndex);
        }
        
        if (item == null)
        {
            int message = R.string.error_could_not_get_selected_item;
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        
        if (item.type.isLiveStream())
        {
            String message = getString(R.string.unable_to_set_live_stream, getTrackTypeLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        
        if (!hasTelephony() && ringtoneType == 1)
        {
            int message = R.string.unable_to_set_ringtone_on_wifi;
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        
        // Queue the ringtone set service
        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
        serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(serviceIntent);
    }
    
    //
    // Lifecycle methods
    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio71229_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    /**
     * Delegates to the shared static ParentChecker, passing this activity and the string
     * "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentReachability.isReachable(this, "material");
    }
    
    /**
     * Static, so every instance of this activity shares the one checker.
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 comes back from the system write-settings screen. If access is now granted, the
        // parked choice is retried through setTrackSound, which then checks storage permission.
        // Otherwise the parked choice is dropped.
        if (requestCode == 50) // Request Write Settings Permission
        {
            // Is permission granted now?
            if (canWriteSettings())
            {
                // Set the pending ringtone, if any
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1)
                {
                    setTrackSound(pendingPermissionCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request codes are the menu groups. Group 3 (alarm) again maps to sound type 4.
        // startSetRingtone reads pendingTrackIndex before the fields are cleared below, and the
        // pending pair is cleared for every code, granted or not.
        switch (requestCode) {
            case 1: // Request Write Storage Permission for Ringtone
                // Was permission granted?
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set the Ringtone
                    startSetRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2: // Request Write Storage Permission for Notification
                // Was permission granted?
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set the Notification
                    startSetRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3: // Request Write Storage Permission for Alarm
                // Was permission granted?
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set the Alarm
                    startSetRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        
        // Clear the pending permission and track index
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // After the superclass has run, the views are wired up, saved state is restored, the
        // auto-play intent is read, and the playlist is either loaded, built or left to a running
        // manager task. The theme is applied last.
        super.onCreate(savedInstanceState);
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio71229_activity_title);
        
        // The stub is replaced by the music_controls layout. NO_ID leaves the inflated root with
        // the id set in its own layout, and onToolbarSwatchReady later finds the bar by that id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View audioControlsView = stub.inflate();
            if (audioControlsView == null)
            {
                // Stub did not inflate
                stub.setVisibility(View.GONE);
            }
        }
    
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
    
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
    
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
    
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
    
        // The list view is used without a null check, so the content layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Cache the activity label resource ID.
        if (appLabelResId == -1)
        {
            appLabelResId = AppInfo.getAppNameResId(this);
        }
        
        // resuming is true when the track info dialog was showing or a fetch was in flight. In
        // that case the playlist is loaded with a maximum age of 0, not 24 hours.
        boolean resuming = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            resuming = showingTrackInfo;
            // The key must match the one written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) resuming = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // AutoPlayTrack is read only on a fresh start, so rotating the screen does not restart
            // the requested track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        
        // Recreation after a configuration change, and launches from the notification, never
        // auto-play. Only a plain new launch does.
        if (savedInstanceState != null || fromNotification)
        {
            // Called by configuration change, restore or notification - no autoPlay
            autoPlayPending = false;
        }
        else
        {
            // It's a new activity, force play
            autoPlayPending = true;
        }
    
        // When the manager is idle, this screen decides how to get its playlist. When it is
        // already loading or expanding, the answer will arrive as a broadcast instead.
        if (!Audio71229_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio71229_track_types,
                R.array.Audio71229_track_files);
    
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // An expandable playlist comes from the saved file, which must be at most
                // 86,400,000 ms (24 hours) old unless resuming. If no file can be used,
                // PLAYLIST_NOT_LOADED triggers an expansion.
                loadPlaylist((resuming || showingTrackInfo) ? 0 : 24 * 60 * 60 * 1000);
            }
            else
            {
                // A playlist that is not expandable is built synchronously from the four resource
                // arrays, with the saved modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio71229" + "/" + "playlist_496147_504518_71229";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                    R.array.Audio71229_track_files,
                    R.array.Audio71229_track_titles,
                    R.array.Audio71229_track_descriptions,
                    R.array.Audio71229_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
    
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else
        {
            // While the manager is busy, the flags are computed only on a fresh start. After a
            // restore they already came from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio71229_track_types,
                    R.array.Audio71229_track_files);
                needRefreshAction = playlistExpandable;
            }
            
            if (Audio71229_PlaylistManager.isExpanding(this))
            {
                // The playlist is being expanded, show the refresh action
                showRefreshAction();
            }
        }
        
        // So system can adjust volume control level
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Load content ad
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // The current display rotation is kept in displayRotation.
            displayRotation = display.getRotation();
        }
        
        // Theme colours are applied first. onToolbarSwatchReady calls applyColorTheme again when
        // the toolbar palette is ready.
        applyColorTheme(-1);
    }
    
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;
    
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // A background colour of -1 means the swatch has none, so the controls bar keeps its own
        // background. The text colour is passed on even when it is -1, which makes applyColorTheme
        // use the theme colour.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            
            LinearLayout audioControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (audioControlsLayout != null)
            {
                audioControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        
        applyColorTheme(textColor);
    }
    
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    @Override
    protected void onRestart()
    {
        // Only expandable playlists are checked again. If the manager last finished an expansion,
        // the playlist is expanded again. If it last saved, the file is reloaded with the 24-hour
        // limit.
        super.onRestart();
        
        // If the playlist was expanded or has been saved, reload it.
        if (playlistExpandable)
        {
            AdHelper.reset();
            
            PlaylistStatus result = Audio71229_PlaylistManager.readStatus(this);
            if (result == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (result == PlaylistStatus.SAVED)
            {
                // Load it
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the framework is retaining state for a configuration change. onPause clears
        // the flag again.
        retainingInstance = true;
        
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        
        // The scroll position and playback state are saved on every pause, so restoreScroll can
        // return to them later.
        saveListState();
        
        retainingInstance = false;
    }
    
    private SharedPreferences getPrefs()
    {
        // Shared between activities of this app for the repeat and shuffle modes. This is a
        // different store from getPreferences, which holds this activity's list position.
        return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Returns the saved repeat mode, OFF when none is stored, and null only when no preferences
     * object is available. A stored value that is not a RepeatMode name makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
        }
        
        return repeatMode;
    }
    
    /**
     * Same pattern as loadRepeatMode under the key "PLAYLIST_MODE", with SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode playlistMode = null;
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        
        return playlistMode;
    }
    
    /**
     * Saves the first fully visible row, or 0 when none is fully visible (NO_POSITION), together
     * with the playlist's playback state name and current index. Without a layout manager nothing
     * is saved. commit writes synchronously, so the values exist before the activity can be
     * stopped.
     */
    private void saveListState()
    {
        if (layoutManager == null) return;
        
        // Get the first completely visible item
        int displayedIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (displayedIndex == RecyclerView.NO_POSITION) displayedIndex = 0;
    
        // Save the current list state
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", displayedIndex);
            
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                
                editor.commit();
            }
        }
    }

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    
    /**
     * Scrolls to the row saved by saveListState, or to the top when none was saved. refreshList
     * calls this each time it sets the playlist.
     */
    private void restoreScroll()
    {
        // Restore the track scroll
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            
            if (layoutManager != null) layoutManager.scrollToPosition(firstVisibleItem);
        }
    }
    
    /**
     * Returns true whenever the bound service holds a playlist that matches this one, whatever its
     * playback state. Most broadcast and control logic uses it to decide whether the service's
     * state belongs to this screen.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean samePlaylist = audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist());
        return samePlaylist;
    }
    
    @Override
    public void onStart()
    {
        // Binds to the player unless a bind is already done or pending. The receivers are
        // registered only when their fields are null, so a repeated onStart never registers them
        // twice. The controls are then refreshed from whatever state is known.
        super.onStart();
        
        // Get the player type from preferences
        playerType = PodcastPreferences.getPlayerType(this);
        
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            // The bind intent uses the START action, so a later startService with that intent can
            // also create the service.
            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Listen for broadcasts
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71229.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71229.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71229.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71229.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71229.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        
        updateControls();
    }
    
    /**
     * Hands a newly loaded playlist to the service while keeping its current track. Nothing
     * happens without a service or a playlist. When the service's playlist differs from this
     * screen's and does not match the new one, the method returns early and the service keeps its
     * list.
     */
    private void updatePlaylist(final Playlist newPlaylist)
    {
        if (audioService == null || newPlaylist == null)
        {
            return;
        }
        
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            // If we have a service playlist, move the new playlist to the service's current track
            Playlist.prepare();
            if (!servicePlaylist.isEqualTo(Audio71229.this.playlist))
            {
                if (!servicePlaylist.matches(newPlaylist))
                {
                    return;
                }
                
                // The service's current index is trusted only if the item at that index is the one
                // it is playing. Otherwise the playing item is found in the new list, first as an
                // item and then by URI. For example, if the playing item sits at position 3 in the
                // new list, the new list's index becomes 3.
                int selectedTrackIndex = servicePlaylist.getCurrentIndex();
                if (selectedTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(selectedTrackIndex), audioService.getCurrentItem()))
                {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null)
                    {
                        selectedTrackIndex = newPlaylist.indexOf(item);
                        if (selectedTrackIndex == -1)
                        {
                            selectedTrackIndex = newPlaylist.indexOfUri(item.uri);
                        }
                    }
                    else
                    {
                        selectedTrackIndex = -1;
                    }
                }
    
                // An index that was not found (-1) or is out of range leaves the new list's
                // current index unchanged.
                if (newPlaylist.isValidIndex(selectedTrackIndex)) {
                    newPlaylist.setCurrentIndex(selectedTrackIndex);
                }
            }
            
            // Take over the service's playback state
            newPlaylist.playbackState = audioService.getState();
        }
        
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }
    
    /**
     * Applies the repeat mode everywhere it is kept: the service, the local playlist, the
     * indicator and preferences. The toast is shown only for a non-empty message, so menu
     * selections, which pass null, change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
    
        updateRepeatIndicator(repeatMode);
    
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
    
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }
    
    /**
     * Preferences win. The playlist, the service and finally OFF are consulted only when
     * loadRepeatMode returns null, which happens only without a preferences object.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        
        return repeatMode;
    }
    
    /**
     * OFF shows the plain repeat icon in the inactive colour. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the active colour. The filter applied after the
     * switch is the one that stays in effect.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView drawable = (ImageView)findViewById(R.id.indicator_repeat);
        if (drawable != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                    drawable.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    drawable.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    drawable.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    drawable.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    drawable.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    drawable.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Sets the mode on the local and the service playlist and shuffles each when switching to
     * SHUFFLE. The service's list is shuffled only when there is no local list or hasSameOrder
     * reports a different order from the local one.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }
        
        updateShuffleIndicator(shuffleMode);
    
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }
    
    /**
     * Mirrors getRepeatMode: preferences first, then the playlist, the service and finally
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        
        return shuffleMode;
    }
    
    /**
     * SEQUENTIAL shows the shuffle icon in the inactive colour. SHUFFLE keeps the current icon and
     * only switches to the active colour.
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
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * The list this screen shows. It may be the same object the service holds after
     * onServiceConnected adopts it. Manager broadcasts and onCreate replace it, and it is null
     * until one of them runs.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheMonitor;
    
    /**
     * Sets the playlist into the list adapter and starts any pending auto-play.
     */
    private void refreshList()
    {
        // The adapter is created on first use with this activity as context and as both listeners.
        // Later calls only pass it the new playlist, so the row layout is chosen once.
        if (recyclerView == null) return;
        
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio71229));
        }
        else
        {
            // Get the playlist adapter
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                // Inject the playlist into the adapter
                adapter.setPlaylist(playlist);
            }
        }
        
        restoreScroll();
        
        // The auto-play step below needs both a playlist and a bound service. If either is
        // missing, the pending request waits for onServiceConnected.
        if (playlist == null || audioService == null) return;
        
        // If play is requested and the service is stopped, or paused on another playlist,
        // start playing the selected track.
        if (autoPlayTrack >= 0)
        {
            // Same rule as onServiceConnected: play only when the service is stopped or is paused
            // on some other playlist. The flags are cleared even when playback is refused, so the
            // request is not tried again later.
            boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
            {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else if (autoPlayPending)
        {
            boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
            {
                playTrack(0);
            }
        }
        else
        {
            // With no pending request there is nothing to clear, so the method returns here.
            return;
        }
        autoPlayPending = false;
    }
    
    /**
     * Track position requested by the launch intent, or -1 for none. It is consumed once by
     * refreshList or onServiceConnected.
     */
    private int autoPlayTrack = -1;
    
    //
    // Track Info
    
    private View trackInfoView;
    /**
     * True while dialog 2 should show filled-in info. It is set just before showDialog(2), cleared
     * by OK or cancel, and saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track info text. It is captured in onSaveInstanceState and reapplied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These strings are the contents of dialog 2. setTrackInfo and the file metadata callback fill
     * them, and they are saved and restored under matching bundle keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched. It is non-null from the context menu selection
     * until the task reports back or is cancelled, and it is saved so that a recreated activity
     * resumes the fetch.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running metadata task. The progress dialog's cancel and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last stream whose status page failed with a content-type or HTML error. Declared
     * volatile; the stream task's error callback writes it and isNewHtml reads it.
     */
    volatile String lastBadHtml;
    
    //
    // Life cycle methods
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
        
        // An expandable playlist is saved when the screen stops, unless the manager is already
        // saving or expanding, so the next load finds the current index and modes.
        if (playlistExpandable && !Audio71229_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        
        // Stop the cache sync task
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // Disconnect the service
        if (serviceBound)
        {
            // Unbinding also clears bindRequested, so the next onStart binds again. A bind that is
            // requested but not yet connected is not unbound here.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
    
        // Stop listening for broadcasts.
        if (audioServiceReceiver != null)
        {
            // Each receiver is unregistered and nulled, which lets onStart register fresh ones.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        // Release views
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }
    
    @Override
    public void onDestroy()
    {
        // Cancel the metadata task
        if (trackInfoTask != null)
        {
            // A running metadata task is cancelled so that its callback cannot show a dialog on a
            // destroyed activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        gettingTrackInfo = null;
        audioService = null;
        
        // Ends the flashing and leaves the clock visible before the activity goes away.
        stopBlinking();
        
        super.onDestroy();
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle in)
    {
        super.onRestoreInstanceState(in);
    }
    
    @Override
    public void onSaveInstanceState(Bundle out)
    {
        super.onSaveInstanceState(out);
        
        // The pending item is saved only while a fetch is in flight. onCreate treats its presence
        // as a reason to resume.
        if (gettingTrackInfo != null)
        {
            out.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        out.putString("LastBad7Html", lastBadHtml);
        
        // Save track info dialog
        out.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 is showing. Otherwise
        // the offset key is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                out.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        out.putString("TrackInfoTitle", trackInfoTitle);
        out.putString("TrackInfoAlbum", trackInfoAlbum);
        out.putString("TrackInfoArtist", trackInfoArtist);
        out.putString("TrackInfoYear", trackInfoYear);
        out.putString("TrackInfoShoutcast", trackInfoShoutcast);
        out.putString("TrackInfoDescription", trackInfoDescription);
        
        // The keys written here must match those read in onCreate. Changing one side alone
        // silently loses that piece of state.
        out.putBoolean("StartProgressWhenActionReady", progressPending);
        out.putBoolean("NeedRefreshAction", needRefreshAction);
        out.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        out.putString("StatusText", statusText);
    }
    
    /**
     * Brings the cache state of the playlist's tracks in line with the files on storage
     * and with the player's state.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Owning activity. It must be assigned before execute, because doInBackground reads its
         * playlist and both services without a null check on the activity itself.
         */
        Audio71229 activity;

        /**
         * Walks every track and repairs its cache entry. With a player bound, it also syncs the
         * play status of each entry. Without a player, it only reconciles download flags with the
         * files on storage. It returns whether any entry changed, and the loop stops early when
         * the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null)
            {
                // Cache availability comes from CacheSettings.isCacheEnabled and auto-download
                // permission from isAutoDownloadEnabled. When caching is off, every downloaded
                // flag gets cleared.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays a different list, currentItem is an empty
                    // placeholder, so no track counts as current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null)
                        {
                            String url = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.cacheService.contains(url))
                            {
                                CacheItem entry = activity.cacheService.getItem(url);
                                // Entries marked as downloaded whose file is missing, or whose
                                // cache is off, lose the flag.
                                if (entry.downloaded)
                                {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(entry.fileName)))
                                    {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (entry.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable && activity.isCachedFileAvailable(entry.fileName))
                                    {
                                        activity.cacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = entry.state;
                                // Queued entries start downloading only when auto-download is
                                // allowed and the track is downloadable and not a live stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (track.isDownloadable() && !track.type.isLiveStream())
                                    {
                                        activity.cacheService.downloadSimple(track.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other player state the
                            // entry is left unchanged and the loop goes on to the next track.
                            if (samePlaylist && isCurrent)
                            {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // With no player bound only the files are checked. A valid downloaded entry,
                    // or an entry neither flagged nor in state DOWNLOADED, is skipped. Every other
                    // existing entry is corrected and counts as a change.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null)
                        {
                            String url = track.uri;
                            if (activity.cacheService.contains(url))
                            {
                                CacheItem entry = activity.cacheService.getItem(url);
                                if (entry.downloaded)
                                {
                                    if (storageAvailable && activity.isCachedFileAvailable(entry.fileName))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(url, false);
                                }
                                else
                                {
                                    if (entry.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(entry.fileName))
                                    {
                                        activity.cacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            // The boolean is boxed into a Boolean here and cast back in onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // The list redraws only when something changed, the task was not cancelled, and the
            // list view exists.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

/*
 * Shows one screen's audio playlist and drives playback through a bound AudioService, mirroring
 * the service's state in a seek bar, play/pause buttons, title text and the track list. The
 * playlist is built directly from resource arrays, or, when Playlist.isExpandable says so, loaded,
 * expanded and saved by Audio71268_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. AudioServiceReceiver turns player broadcasts into UI updates, but only
 * while the service holds a list that matches this one. Context-menu actions cover track info
 * dialogs, sharing, setting ringtone, notification or alarm sounds after a permission flow, and
 * cache downloads. Lifecycle order matters: onStart binds and registers receivers, onStop saves,
 * cancels, unbinds and unregisters them, and autoplay runs once when both the list and the service
 * are present.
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
 * This activity will show a list of audio tracks, and allow the user to 
 * download and stream them, or set them as default sounds for the phone.
 */
public class Audio71268 extends AndromoActivity implements View.OnClickListener, 
	PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	//*****************************************************************************
	//******************************* Private fields ******************************
	//*****************************************************************************

	private static boolean ready = true;
	/**
	 * Static, so one checker serves every instance; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

	/**
	 * Named preferences file holding the shuffle and repeat modes. Scroll position and track state
	 * go to getPreferences instead, a separate activity-private file.
	 */
	private static final String PREFS_NAME = "com.pridetia.quranaudiolengkap30juz.AudioActivity";

	/**
	 * Key whose value is a ShuffleMode constant name, written by applyShuffleMode and parsed back
	 * with valueOf in loadSavedShuffleMode, so any stored text must be an exact enum name.
	 */
	public static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
	/**
	 * Key whose value is a RepeatMode constant name, written by applyRepeatMode and parsed back
	 * with valueOf in loadSavedRepeatMode.
	 */
	public static final String REPEAT_MODE_PREF = "REPEAT_MODE";

	/**
	 * Light swatch from onToolbarSwatchReady, painted as the music controls' background.
	 */
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle. It is saved in instance state, and several handlers
	 * compare it with the no_track string to decide whether the title may be replaced or blanked.
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected and cleared in onDestroy; every use checks it because clicks and
	 * broadcasts can arrive before the bind completes.
	 */
	private AudioService audioService;
	
	/** A custom broadcast receiver, fires on things like the state of the player changing. */
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	/**
	 * When this is null, download and delete commands are sent to AudioCacheService with
	 * startService intents instead of direct calls.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	
	/** A task that resets our cache to reflect updated cached items. */
	private CacheSyncTask cacheSyncTask;
	View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info dialog is being prepared. onPrepareDialog for dialog 3 reads it to start a
	 * fetch, and it is saved as "GettingTrackInfo" so a recreated activity fetches again.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task; cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * Uri of the last live stream whose info fetch failed, set by InfoFailureRunnable;
	 * isNewBadHtml compares with it so the same stream is not queried again.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a list the manager service must expand; the list is
	 * then loaded, expanded and saved through that service instead of built inline.
	 */
	private boolean playlistExpandable;
	/**
	 * Set on a fresh launch that did not come from a notification; whichever of onServiceConnected
	 * and refreshTrackList runs with both list and service present consumes it, playing track 0.
	 */
	private boolean initialAutoPlay;
	private boolean configurationRetained;
	
	/** The recycler view that will hold the track list. */
	protected RecyclerView trackList;
	protected LinearLayoutManager trackLayoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made while refreshMenuItem does not exist yet; onCreateOptionsMenu
	 * replays it once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item; set when the playlist is expandable.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the track info dialog is open, so it can be rebuilt after recreation; its buttons
	 * and cancel listener clear it.
	 */
	boolean showingTrackInfo;

	/** This manages the playlist. */
	private Playlist playlist;
	private CacheSession cacheSession;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Stays -1 until onCreate looks up the app-name resource id, which share text falls back on.
	 */
	int appId = -1;
	private int pendingType = -1; // ringtone type that we wanted to set
	private int pendingTrack = -1; // id of the track we wanted to set
	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;
	private int highlightColor = 0xDFFFFFFF;
	private int plainColor = 0xDFFFFFFF;
	/**
	 * serviceBinding marks a bindService call still waiting for its callback, so onStart does not
	 * bind a second time; onStop clears both flags.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Visibility the blinker applies to the current-time view on its next tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created during construction on the main thread, so runnables posted from metadata callbacks
	 * touch views there.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Default display's rotation captured in onCreate; stays -1 when no display is returned.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh launch;
	 * -1 means none requested.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to AudioService: adopts or hands over the playlist, then performs the one-time
	 * autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a reference whose get() may yield null, which is why the steps
			// below check audioService again.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// UI is refreshed before the playlist handoff, using whatever list the service held.
			refreshPlaybackUi();
			// If the service is paused on this list, the blinker makes the stopped time flash.
			if (audioService != null && isPlayingThisPlaylist() && 
					audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
					blinker.start();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// When the service already plays a matching list, its instance is adopted so
					// the current index and shuffle order shown are the ones playing.
					if (playlist.matches(servicePlaylist))
					{
						// Replace our local playlist w/the playlist in AudioService.
						playlist = servicePlaylist;
						// Same pair used by the pause and stop menu actions to remove any pending
						// autoplay; handing over a list must not start playback by itself.
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// Send the list to AudioService.
					audioService.setPlaylist(playlist);
					// Reached when the service has no list or an empty one, so ours becomes the
					// service's list.
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}

				// A track requested by the launching intent wins over the first-launch autoplay of
				// track 0. Both are cleared so that a later rebind doesn't start playback again. As
				// in the list refresh, playback starts only when the service is stopped, or paused
				// on another list.
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				// && binds tighter than ||: playback may start when stopped, or when paused on
				// another list. Example: paused on a different list gives true; paused on this
				// list gives false, so a paused track is not restarted.
				boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
				if (autoPlayTrack >= 0)
				{
					if (mayPlay)
						playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					initialAutoPlay = false;
				}
				else if (initialAutoPlay)
				{
					if (mayPlay)
						playTrackAt(0);
					initialAutoPlay = false;
				}
			}

			// Icons are refreshed last, once any service playlist has been adopted.
			refreshModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// Same binder pattern as the player connection; cacheBound lets other code tell a live
			// connection apart.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// The shared cache file is loaded first, so the merge below adds the old per-screen
			// entries into loaded state.
			cacheService.load("audio_cache.dat");

			// Replace any old Audio71268 cache contents w/the global cache contents
			cacheService.mergeAndDelete("Audio71268_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheSession = null;
		}
	};

	/**
	 * Each tick flips the current-time view between visible and invisible. Example: the first tick
	 * with blinkVisible false hides the view and sets it true, so the next tick shows it again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() 
		{
			if (currentTimeView != null)
			{
				// Set visibility based on last pass through loop
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible; // for next pass
			}
		}
	});

	/**
	 * Polls the service position into the seek bar and time text, and reposts itself 1000 ms later
	 * only while playing, so it stops on pause or stop without being removed.
	 */
	private Runnable progressUpdater = new Runnable() 
	{
		@Override
		public final void run() 
		{
			if (audioService != null && seekBar != null)
			{
				int position = audioService.getCurrentPosition();
				// -1 from getCurrentPosition means no position is known, so the text falls back to
				// "0:00".
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	//*****************************************************************************
	//********************************** Private classes **************************
	//*****************************************************************************

	/** This handles messages sent by SetRingtoneService */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Nothing to do
			}
			else if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action))
			{
				// Nothing to do
			}
		}
	}
	
	/** This handles messages for Audio71268_PlaylistManager. */
	public class PlaylistManagerReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			if ("com.pridetia.quranaudiolengkap30juz.Audio71268.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Hand the new list to the service only if it was playing ours (or nothing)
				boolean autoplay = true;
				if (audioService == null || audioService.getPlaylist() != null && 
						!audioService.getPlaylist().matches(playlist))
					autoplay = false;

				// Modes are read before playlist is replaced, since getShuffleMode and
				// getRepeatMode fall back on the playlist field when preferences are missing.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager leaves its result in a static holder rather than in the intent.
				Playlist newPlaylist = Audio71268_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Keeps the playing track selected in the new list and gives the new list to
					// the service before the UI redraws.
					syncServicePlaylist(playlist);

					refreshTrackList();
					refreshModeIcons();
					// Writes the loaded list back through the manager's SAVE action.
					savePlaylist();

					if (autoplay)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == 
							AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
							blinker.start();
					}
				}
			}
			else if ("com.pridetia.quranaudiolengkap30juz.Audio71268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist(); // expand and save
			}
			else if ("com.pridetia.quranaudiolengkap30juz.Audio71268.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean autoplay = true;
				if (audioService == null || audioService.getPlaylist() != null && 
						!audioService.getPlaylist().matches(playlist))
					autoplay = false;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio71268_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshTrackList();
					refreshModeIcons();

					if (autoplay)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshProgress();
			}
			else if ("com.pridetia.quranaudiolengkap30juz.Audio71268.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Do nothing
			}
			else if ("com.pridetia.quranaudiolengkap30juz.Audio71268.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR_EXPANDING has a response, stopping the spinner. valueOf throws if the
				// extra is not a PlaylistStatus name.
				String statusName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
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
	
	/** This handles messages for AudioCacheService. */
	public class AudioCacheServiceReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/** This handles messages for the AudioService. */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// Broadcasts about another screen's playlist are ignored, so this screen keeps showing
			// its own idle state.
			if (!isPlayingThisPlaylist())
				return;
			
			if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
				intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
				// valueOf needs the extra to be an exact PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				
				// The new state is...
				switch (state)
				{
					// A new track is loading: show its title, the pause button, and a zeroed
					// position.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						startTitleBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;

					// On stop the title is blanked, except when it already reads no_track.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						startTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
						
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						startTitleBlink();
						break;
						
					// Paused keeps the position and starts the blinker so the stopped time
					// flashes.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
						break;

					default:
						break;
				}

				// Every state change redraws the rows, which show each track's play state.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing extra gives 0, the start of the track.
					int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While stopped, any other text is replaced by blank
				// unless the title already reads no_track, matching the Stopped case above.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && 
					 statusText != null && !statusText.equals(getString(R.string.no_track)))
					text = "";
					
				setTrackTitle(text);
			}
			else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do
			}
			else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action))
			{
				// Error text replaces the title; a broadcast without a message changes nothing.
				String error = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
				if (error != null)
					setTrackTitle(error);
			}
		}
	}

	/** Brings the cache states of the playlist's items in line with the files and the player. */
	final class CacheSyncTask extends AsyncTask
	{
		Audio71268 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Runs on a worker thread over activity.playlist; each pass fixes download flags
			// against files on disk and, when the service is known, playing states against the
			// player. It returns whether any cache entry changed.
			Playlist list = activity.playlist;
			boolean changed = false;
			if (list != null && activity.cacheService != null)
			{
				// Both settings are read once per pass; with caching off, every downloaded flag
				// below is cleared.
				boolean storageAvailable = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					// With a different list in the service, the empty item stands in as current,
					// so no item of this list counts as playing.
					boolean playingThisList = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// isCancelled is checked on each item so onStop's cancel ends the pass early.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null)
							continue;

						String path = audioItem.uri;
						boolean isCurrent = audioItem.isSameAs(currentItem);
						if (activity.cacheService.contains(path))
						{
							CacheItem cacheItem = activity.cacheService.getItem(path);
							if (cacheItem.downloaded)
							{
								// Flag says downloaded but caching is off or the file is gone:
								// clear the flag.
								if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)))
								{
									activity.cacheService.setDownloaded(path, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// Entry in DOWNLOADED state without the flag: set the flag if the
								// file exists, otherwise reset the entry to NONE.
								if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
									activity.cacheService.setDownloaded(path, true);
								else
									activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
								changed = true;
							}

							CacheItem.CacheState status = cacheItem.state;
							// Downloads left queued resume only when auto-download is on, and
							// never for live streams.
							if (autoDownload && status == CacheItem.CacheState.QUEUED)
							{
								// Resume queued downloads
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									activity.cacheService.downloadSimple(audioItem.uri);
							}
							else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && 
									(!playingThisList || !isCurrent))
							{
								// An item marked playing or streaming that is not the service's
								// current item of this list is marked STOPPED.
								activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The current item's state follows the player: STREAMING or PLAYING while
						// playing, PAUSED while paused; in any other player state it is left
						// alone.
						if (playingThisList && isCurrent)
						{
							CacheItem.CacheState newStatus;
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									newStatus = CacheItem.CacheState.STREAMING;
								else
									newStatus = CacheItem.CacheState.PLAYING;
							}
							else
							{
								// continue skips the changed flag as well, since nothing was
								// written.
								if (!activity.audioService.isPaused())
									continue;
								newStatus = CacheItem.CacheState.PAUSED;
							}
							activity.cacheService.setStatus(path, newStatus);
							changed = true;
						}
					}
				}
				else
				{
					// Without a service only the file checks run; playing states are left as they
					// are.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null)
							continue;

						String path = audioItem.uri;
						if (activity.cacheService.contains(path))
						{
							CacheItem cacheItem = activity.cacheService.getItem(path);
							if (cacheItem.downloaded)
							{
								// A downloaded entry whose file still exists with caching on needs
								// no change.
								if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
									continue;
								activity.cacheService.setDownloaded(path, false);
							}
							else
							{
								// Entries that are neither flagged nor in DOWNLOADED state need no
								// change.
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
									activity.cacheService.setDownloaded(path, true);
								else
									activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
					}
				}
			}
			// Autoboxed to Boolean, which onPostExecute casts back.
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// The list redraws only for an uncancelled pass that changed something.
			if (!isCancelled() && changed && activity.trackList != null)
			{
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Posted when an asset cannot be opened: closes the progress dialog, records the uri as failed
	 * and shows the dialog with the item's own title and description.
	 */
	class InfoFailureRunnable implements Runnable
	{
		AudioItem item;
		Audio71268 activity;
		
		public InfoFailureRunnable(Audio71268 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}
		
		@Override
		public void run()
		{
			activity.removeDialog(3);
			activity.lastBadHtml = item.uri;
			activity.showTrackInfo(item, TrackMetadata.empty());
		}
	}
	
	/**
	 * Posted when dialog 3 is prepared with no pending item; it only closes the progress dialog.
	 */
	class NoInfoRunnable implements Runnable
	{
		Audio71268 activity;
		
		public NoInfoRunnable(Audio71268 activity)
		{
			this.activity = activity;
		}
		
		@Override
		public void run()
		{
			activity.removeDialog(3);
		}
	}
	
	/**
	 * Receives file or asset tags and hands them to showFileInfo through uiHandler, so the dialog
	 * work runs on the main thread whatever thread calls back.
	 */
	class FileInfoListener implements TrackInfoCallback
	{
		AudioItem item;
		Audio71268 activity;
		
		public FileInfoListener(Audio71268 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}
		
		@Override
		public void onTrackInfo(final TrackInfo metadata)
		{
			final AudioItem item2 = item;
			activity.uiHandler.post(new Runnable() {
				@Override
				public void run()
				{
					activity.removeDialog(3);
					activity.showFileInfo(metadata, item2);
				}
			});
		}
	}
	
	//*****************************************************************************
	//************************************** Protected methods ********************
	//*****************************************************************************

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio71268_activity_title);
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
		// Class names of this screen's possible parent activities, read from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isParentReachable()
	{
		return themeChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() { return true; }

	/**
	 * A negative position is ignored, as when a row is no longer bound.
	 */
	@Override
	public final void onItemClick(int pos)  
	{
		if (pos < 0)
			return;

		playTrackAt(pos);

		getEventKey();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each menu item's id is the track position and its group picks the action, which
	 * onContextItemSelected decodes. Track info is offered only when the item exists; the sound
	 * and share entries follow their flags, and ringtone also needs a phone.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneMenuEnabled && canUseRingtones())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio71268_activity_title);

		// NO_ID keeps the id from the inflated layout; if inflation returns null, the stub is
		// hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// Cached buttons are looked up once; updatePlayPauseButtons uses the same fields.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// Fixed size lets the RecyclerView skip relayout when only item contents change.
		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		trackLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(trackLayoutManager);

		if (appId == -1)
			appId = AppInfo.getAppNameResId(this);

		boolean gettingTrackInfo;
		// Restores the track-info dialog state, title text and refresh flags saved in
		// onSaveInstanceState; the keys must match those written there.
		if (savedInstanceState != null)
		{
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a fetch was running, which counts as getting track info
			// for the load below.
			if (pendingItem != null)
				gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			gettingTrackInfo = false;

		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null)
		{
			// Read only on a fresh launch, so recreating the activity does not play the requested
			// track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else
			fromNotification = false;
		// Launches from a notification return to running playback, so they never autoplay track 0.
		initialAutoPlay = savedInstanceState == null && !fromNotification;

		// No manager load is in flight, so this launch decides how the list is obtained.
		if (!Audio71268_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio71268_track_types, 
				R.array.Audio71268_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// Passes 86400000 ms (24 hours) as the saved list's maximum age, or 0 when a
				// track-info dialog is shown or pending.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// Non-expandable list built synchronously from the four resource arrays; its id
				// ends up as the class name, the same id expandPlaylist gives.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio71268/playlist_496147_504518_71268";
				Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio71268_track_files,
					R.array.Audio71268_track_titles, R.array.Audio71268_track_descriptions,
					R.array.Audio71268_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.id = getClass().getName();
				playlist = loaded.build();
				refreshTrackList();
			}
		}
		else
		{
			// A load is already running: on a fresh launch the flags are recomputed, otherwise the
			// restored values stand; the spinner shows while expanding.
			if (savedInstanceState == null)
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio71268_track_types, 
					R.array.Audio71268_track_files);
			if (Audio71268_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
			displayRotation = defaultDisplay.getRotation();
		// -1 tells applyThemeColors to take the color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Check if the user has changed the setting for streaming
		streamType = PodcastPreferences.getPlayerType(this);
		
		// Bind to our service
		if (!serviceBound && !serviceBinding)
		{
			// Flag is set before bindService so a second onStart before the callback skips
			// binding.
			serviceBinding = true;
			Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", 
				null, this, AudioService.class);
			intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running; the connection callback
			// then fills audioService.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Create broadcast receiver to refresh activity UI when the state changes, etc.
		if (audioReceiver == null)
		{
			// Registered with LocalBroadcastManager, so only broadcasts sent inside this process
			// arrive.
			IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
	
		// Null fields mean not registered; onStop unregisters and nulls all three, keeping start
		// and stop balanced.
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
	
		// Create broadcast receiver to refresh when the playlist is ready
		if (playlistReceiver == null)
		{
			// Receives the manager's results for this screen's playlist.
			IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71268.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71268.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71268.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71268.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Without a bound service this shows the idle state until onServiceConnected refreshes
		// again.
		refreshPlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		
		// An expandable list is saved on stop unless the manager is already saving.
		if (playlistExpandable && !Audio71268_PlaylistManager.isSaving(this))
			savePlaylist();
		
		// Cancelling stops the loop at its next isCancelled check; the result is then not applied.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding only when the connection completed, then both flags are cleared for the next
		// onStart.
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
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

		// Cached views are dropped so they are found again on the next use.
		trackTitleView = null;
		seekBar = null;
	
		// Collapses the spinner; refreshMenuItem is kept for the next start.
		stopRefreshProgress();
	}
	
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;
		
		int id = view.getId();
		// Play hands this playlist to the service and starts at the list's current index, or 0
		// when there is no list.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent service = new Intent(audioService.getPlayAction(), 
					null, this, audioService.getClass());
				service.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", 
					playlist != null ? playlist.getCurrentIndex() : 0);
				service.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
				startService(service);
				
				getEventKey();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent service = new Intent(audioService.getPauseAction(), 
					null, this, audioService.getClass());
				startService(service);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent service = new Intent(audioService.getStopAction(), 
					null, this, audioService.getClass());
				startService(service);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service plays this list it moves tracks; otherwise only the local cursor
			// moves and the rows redraw.
			if (isPlayingThisPlaylist())
			{
				Intent service = new Intent(audioService.getPreviousAction(), 
					null, this, audioService.getClass());
				startService(service);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous(); 
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent service = new Intent(audioService.getNextAction(), 
					null, this, audioService.getClass());
				startService(service);
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
					getString(R.string.audio_shuffle_is_on));
			else
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
					getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			Playlist.RepeatMode repeatMode = getRepeatMode();

			switch (repeatMode)
			{
				case OFF:
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
						getString(R.string.repeating_current_song));
					break;
					
				case ONE_TRACK:
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
						getString(R.string.repeating_all_songs));
					break;
					
				case ALL_TRACKS:
					applyRepeatMode(Playlist.RepeatMode.OFF, 
						getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchLight, int swatchDark)
	{
		// -1 means no light swatch was found, so the controls keep their background.
		if (swatchLight != -1)
		{
			toolbarColor = swatchLight;
			LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
			if (container != null)
				container.setBackgroundColor(toolbarColor);
		}
		
		// The dark swatch, or -1, becomes the highlight color.
		applyThemeColors(swatchDark);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// The scroll position is stored on every pause so a reloaded list reopens at the same row.
		saveScrollPosition();
	
		configurationRetained = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// On return to an expandable screen the manager's saved status decides: an EXPANDED status
		// reruns expansion, a SAVED one reloads with a one-day maximum age; any other status
		// changes nothing.
		if (playlistExpandable)
		{
			AdHelper.reset();
			PlaylistStatus status = Audio71268_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	public void onDestroy()
	{
		// A running fetch is cancelled and references cleared before teardown so late callbacks
		// find no pending item.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (blinker != null)
			blinker.stop();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// When visible, share is forced into the toolbar with its own icon; otherwise it is
		// removed.
		if (shareMenuVisible)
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
			menu.removeItem(R.id.share);

		// The refresh item exists only for expandable lists; a spinner requested earlier starts
		// now that the item is found.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the modes read from preferences, so the menu
		// agrees with the toolbar icons.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Defaults to the off entry; only ONE_TRACK and ALL_TRACKS select others.
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(itemId);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		// Dialog 2 shows track info; dialog 3 is the progress dialog shown while info is fetched.
		switch(id)
		{
		case 2: // Track info
			// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
			// scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						// Clearing the flag on OK or cancel stops the dialog from reopening after
						// recreation.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		
		case 3: // Getting track info
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the wait cancels the fetch and forgets the item, so no dialog appears
			// later.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					if (infoTask != null)
					{
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						
						removeDialog(3);
					}
				}});
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			// Each optional field shows its heading, rule and text only when non-empty; empty ones
			// are hidden with GONE so no blank rows remain.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(R.string.track_has_no_title));

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the scroll position of the info dialog
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the saved offset is applied after the new text is laid
							// out, when there is content to scroll.
							scrollView.post(new Runnable() {
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
				return;
			}
		}
		else if (id == 3)
		{
			// Preparing the progress dialog starts the right fetch for the pending item.
			AudioItem item = pendingItem;
			if (item != null)
			{
				// Live streams query the stream for status, unless its uri is the one that last
				// failed.
				if (item.type.isLiveStream())
				{
					if (isNewBadHtml(item.uri))
					{
						pendingItem = item;
						StreamInfoTask streamTask = new StreamInfoTask(new Audio71268MetadataListener(this, item));
						infoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
						return;
					}
					// The failed stream shows its dialog at once with empty metadata.
					showTrackInfo(item, TrackMetadata.empty());
					return;
				}

				pendingItem = item;
				FileInfoListener listener = new FileInfoListener(this, item);
				// Assets are read through an AssetFileDescriptor; other items by their path.
				if (item.isAsset())
				{
					AssetMetadataTask assetTask = new AssetMetadataTask(listener);
					infoTask = assetTask;
					try
					{
						String path = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// The asset path is the playlist folder plus the uri. Example: folder
						// "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty folder
						// leaves "a.mp3".
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					}
					catch (IOException e)
					{
						// When the asset cannot be opened, task state is cleared and the failure
						// runnable shows the fallback dialog.
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (uiHandler != null)
							uiHandler.post(new InfoFailureRunnable(this, item));
						return;
					}
				}

				FileMetadataTask fileTask = new FileMetadataTask(listener);
				infoTask = fileTask;
				fileTask.execute(new String[]{item.uri});
				return;
			}

			// No pending item, for example after a cancel, so only the progress dialog is closed.
			if (uiHandler != null)
				uiHandler.post(new NoInfoRunnable(this));
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean rv = false;
		
		switch (item.getItemId()) 
		{
			case R.id.goto_current_track:
				// Only a toast; this entry does not scroll the list.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				rv = true;
				break;
				
			case R.id.refresh:
				saveScrollPosition(); // so we can reload the list and then show at this position
				// Expansion rebuilds the list in the manager and starts the spinner;
				// PLAYLIST_EXPANDED or ERROR stops it.
				expandPlaylist();

				getEventKey();
				getActivityTitleForAnalytics();
				rv = true;
				break;
				
			case R.id.stop:
				if (audioService != null)
				{
					Intent service = new Intent(audioService.getStopAction(), 
						null, this, audioService.getClass());
					startService(service);
				}
				rv = true;
				break;
				
			case R.id.shuffle_mode_on:
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
				
			case R.id.shuffle_mode_off:
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
				
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
					rv = true;
				}
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					rv = true;
				}
				break;
				
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					rv = true;
				}
				break;
				
			// Share text comes from the service's track when it has one, otherwise from this
			// list's current item, and finally from the app name.
			case R.id.share:
			{
				String textToShare = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					// No_track is not a real title, so it is left out.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						textToShare = getString(R.string.listening_to, title);
					AudioItem mediaItem = audioService.getCurrentItem();
					// Remote items also share their uri, separated by a space.
					if (mediaItem != null && mediaItem.isRemote())
					{
						if (textToShare.length() > 0)
							textToShare += " ";
						textToShare += mediaItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Used only when a current index is set; -1 means nothing selected.
					textToShare = buildTrackDescription(playlist.getCurrentItem());
				}
	
				if (textToShare.length() == 0)
					textToShare = getString(R.string.listening_to, 
						AppInfo.getAppName(this, appId));
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
				startActivity(shareIntent);
				rv = true;
				break;
			}
			
			default: 
				break;
		}
		
		return rv || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the track position set in onCreateItemContextMenu; -1 is not a
		// track.
		int id = item.getItemId();
		if (id == -1)
			return super.onContextItemSelected(item);

		// Groups 1 to 3 set sounds, 4 shares, 6 shows info, and 11 to 19 are cache and playback
		// actions for the row.
		switch (item.getGroupId())
		{
			case 1: // Ringtone
				if (ringtoneMenuEnabled)
				{
					// On newer platforms writing system settings needs user approval first; the
					// pending type and track survive that screen in fields.
					if (canWriteSettings())
						setRingtoneWithPermission(1, id);
					else
						requestWriteSettingsAccess(1, id); // sets a ringtone when the "allow" button is pressed
				}
				break;
				
			case 2: // Notification
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(2, id);
					else
						requestWriteSettingsAccess(2, id);
				}
				break;
				
			case 3: // Alarm
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(3, id);
					else
						requestWriteSettingsAccess(3, id);
				}
				break;
				
			case 4: // Share
			{
				if (shareMenuEnabled)
				{
					// Share intent is built only for an existing item; each failure shows its own
					// toast.
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null)
						{
							String textToShare = buildTrackDescription(audioItem);
							if (textToShare.length() == 0)
								textToShare = getString(R.string.listening_to, 
									AppInfo.getAppName(this, appId));

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;
			}
				
			case 6: // Track info
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null)
					{
						// showDialog(3) makes onPrepareDialog start the fetch for this item.
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;

			// Download then play: the service receives a PendingIntent that plays this track from
			// this list once the file is ready, and another PendingIntent that can reload this
			// list through the manager.
			case 11: // Download/cache to play
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Distinct request codes keep PendingIntents apart, since
						// PendingIntent.getService would otherwise reuse one for an equal intent.
						int requestCode = IdGenerator.next();
						Playlist pendingPlaylist = playlist;
						String name = audioItem.title;

						// Intent that plays the item once it has been downloaded
						Intent playIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", 
							null, this, AudioService.class);
						playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
						if (pendingPlaylist != null)
							playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", pendingPlaylist.id);
						playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX", 
							Audio71268_PlaylistManager.getActionPrefix());
						if (name != null && !name.isEmpty())
							playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", name);
						// The load intent points at the same JSON file savePlaylist writes.
						Intent loadIntent = Audio71268_PlaylistManager.createLoadIntent(this, "Audio71268_playlist.json");
						playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT", 
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (pendingIntent != null)
						{
							// A bound cache service is called directly; otherwise the DOWNLOAD
							// action carries the uri and the autoplay intent.
							if (cacheService != null)
								cacheService.download(audioItem.uri, false, true, pendingIntent);
							else
							{
								Intent startIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", 
									null, getApplicationContext(), AudioCacheService.class);
								startIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
								startIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
								startIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(startIntent);
							}

							getEventKey();
							getActivityTitleForAnalytics();
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;

			// Download without playback, only for downloadable items that are not live streams.
			case 12: // Download/cache without playing
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (cacheService == null)
						{
							Intent startIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", 
								null, getApplicationContext(), AudioCacheService.class);
							startIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
							startIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
							startService(startIntent);
						}
						else
							cacheService.downloadSimple(audioItem.uri);
					}
				}
				break;
				
			// Cancelling needs the bound service; without it this does nothing.
			case 13: // Stop download
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null)
						cacheService.cancelDownload(audioItem.uri);
				}
				break;

			// Both play groups start the track at this position.
			case 14: // Play
			case 15: // Play
				playTrackAt(id);

				getEventKey();
				getActivityTitleForAnalytics();
				break;

			// Pause applies only when the service plays this list and this row is its current
			// track.
			case 16: // Pause
				if (audioService != null && playlist != null && 
						playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
				{
					// Remove any pending autoplay
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					
					Intent service = new Intent(audioService.getPauseAction(), 
						null, this, audioService.getClass());
					startService(service);
				}
				break;
					
			case 17: // Stop
				if (audioService != null && playlist != null && 
						playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
				{
					// Remove any pending autoplay
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					
					Intent service = new Intent(audioService.getStopAction(), 
						null, this, audioService.getClass());
					startService(service);
				}
				break;
					
			// Restart seeks to 0 for the track now playing here; for other tracks only the saved
			// progress is reset. Rows redraw when either happened.
			case 18: // Restart from the beginning
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
					{
						// Remove any pending autoplay
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						// Resets the stored progress too, so a later resume starts from 0.
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setProgress2(playlist.getUri(id), 0);
						changed = true;
					}
					else if (cacheService != null)
					{
						// Not the current track: only the stored progress is reset.
						cacheService.setProgress2(playlist.getUri(id), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
				
			// Delete goes through the bound service, or the DELETE action when unbound.
			case 19: // Delete
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null)
					{
						if (cacheService == null)
						{
							Intent serviceIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", 
								null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
							startService(serviceIntent);
						}
						else
							cacheService.delete(audioItem.uri);
					}
				}
				break;
				
			default:
				return super.onContextItemSelected(item);
		}
		
		// Every group handled above consumes the click, even when nothing happened.
		return true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Saves the dialog, fetch and refresh state restored in onCreate under the same keys.
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The info dialog's scroll offset is read only while it is open; otherwise the last stored
		// value is saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration change; onPause clears the mark.
		configurationRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes are the ringtone groups 1 to 3 that setRingtoneWithPermission passes to
		// requestPermissions; they map here to RingtoneManager types.
		switch (requestCode)
		{
			case 1: // Ringtone
				if (grantResults.length > 0
						&& grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
					setRingtoneForTrack(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				break;
			
			case 2: // Notification
				if (grantResults.length > 0
						&& grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
					setRingtoneForTrack(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				break;
					
			case 3: // Alarm
				if (grantResults.length > 0
						&& grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
					setRingtoneForTrack(pendingTrack, RingtoneManager.TYPE_ALARM);
				break;
			
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is forgotten after any result, granted or not.
		pendingType = -1;
		pendingTrack = -1;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the "modify system settings" screen
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// Approval was given on the system settings screen; the stored request continues
				// with the storage check.
				if (pendingType != -1 && pendingTrack != -1)
					setRingtoneWithPermission(pendingType, pendingTrack);
			}
			else
			{
				pendingType = -1;
				pendingTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Reloads the ad into the same container used in onCreate.
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	//*****************************************************************************
	//************************************** Private methods **********************
	//*****************************************************************************

	private static String getEventKey()
	{
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	private void savePlaylist()
	{
		// The playlist goes through the manager's static holder rather than the intent, so it is
		// set before the service starts.
		Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71268.PlaylistManager.action.SAVE", 
			null, this, Audio71268_PlaylistManager.class);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71268_playlist.json");
		Audio71268_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void loadPlaylist(long maxAgeMillis)
	{
		// The manager reads the saved JSON file; maxAgeMillis is passed through as the allowed
		// age.
		Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71268.PlaylistManager.action.LOAD", 
			null, this, Audio71268_PlaylistManager.class);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71268_playlist.json");
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void expandPlaylist() 
	{
		// Seeds the manager's holder with a list carrying only the id and current modes; the track
		// data come from the resource ids in the extras. The application context is used for the
		// service intent.
		Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71268.PlaylistManager.action.EXPAND", 
			null, getApplicationContext(), Audio71268_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio71268/playlist_496147_504518_71268";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio71268_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", 
			R.array.Audio71268_track_files);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", 
			R.array.Audio71268_track_titles);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
			R.array.Audio71268_track_descriptions);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
			R.array.Audio71268_track_types);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71268_playlist.json");
		// Asks the manager to save after expanding, so the PLAYLIST_EXPANDED handler does not save
		// again.
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		// Show spinner
		startRefreshProgress();
	}

	/**
	 * Keeps the current track of a newly loaded playlist in step with the
	 * service's playlist, then hands the new playlist to the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// With a service present, the new list always reaches the service at the end; the early
		// return applies only when the service plays a different list.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// When the service's list differs from ours, its current track is found in the new
				// list, provided the new list matches the service's.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					// The service plays another screen's list, so the new one is not handed over.
					if (!servicePlaylist.matches(newPlaylist))
						return;

					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only when its item at that index is the item
					// playing; otherwise the playing item is searched for.
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						// Look for the playing item in the new list, by item first and then by path
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							// Searched by item first, then by uri. Example: the playing item at
							// index 3 of the old list sits at 5 in the new one, so the new list's
							// current index becomes 5.
							trackIndex = newPlaylist.indexOf(item);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOfUri(item.uri);
						}
						else
							trackIndex = -1;
					}
					// An index of -1 or out of range leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				// The new list takes the player's state, which saveScrollPosition later writes.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Fills the dialog fields for a live stream; artist, album and year are always blank here, and
	 * the description comes from the item.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		String shoutcast;
		// The shared empty instance is compared by identity and means no stream data.
		if (metadata != null && metadata != TrackMetadata.empty())
		{
			String eol = System.getProperty("line.separator");
			if (metadata.getStreamTitle().length() > 0)
				trackInfoTitle = item.title + eol + eol + metadata.getStreamTitle();
			else
				trackInfoTitle = item.title;

			// Status lines: online or offline, current and unique listeners, peak, max and
			// bitrate, one per line.
			shoutcast = getString(metadata.online != 0 
					? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
				getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol +
				getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol +
				getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol +
				getString(R.string.metadata_bitrate, metadata.bitrate);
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
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		// Task state is cleared at once, and the dialog work is posted to uiHandler.
		// Audio71268MetadataListener calls this straight from its callback.
		infoTask = null;
		pendingItem = null;
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable() {
				@Override
				public final void run()
				{
					removeDialog(3);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * Fills the dialog from file tags, falling back on the item's title with blank tags when none
	 * were read.
	 */
	private void showFileInfo(TrackInfo metadata, AudioItem item)
	{
		infoTask = null;
		pendingItem = null;
		if (metadata != null)
		{
			trackInfoAlbum = metadata.album;
			trackInfoArtist = metadata.artist;
			trackInfoYear = metadata.year;
			trackInfoTitle = metadata.title;
		}
		else
		{
			trackInfoAlbum = "";
			trackInfoArtist = "";
			trackInfoYear = "";
			trackInfoTitle = item.title;
		}
		trackInfoShoutcast = "";
		trackInfoDescription = item.description;
		trackInfoScrollY = 0;
		showingTrackInfo = true;
		showDialog(2);
	}
	
	/**
	 * True for a non-null uri other than the last failed one; a null uri is never new.
	 */
	private boolean isNewBadHtml(String html)
	{
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * True only with a bound cache service, a non-empty file name and an existing file at the path
	 * the service maps it to.
	 */
	private boolean isCachedFileAvailable(String path)
	{
		return cacheService != null && path != null && path.length() > 0 && 
			new File(cacheService.getFilePath(path)).exists();
	}
	
	/**
	 * Highlight color goes on the play controls and times; plainColor, the inactive version, on
	 * the shuffle and repeat icons.
	 */
	private void applyThemeColors(int swatchDark)
	{
		// -1 means resolve from the toolbar theme's primary color; a missing theme keeps the
		// previous highlight.
		if (swatchDark == -1)
		{
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				swatchDark = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
				highlightColor = swatchDark;
			}
		}
		else
			highlightColor = swatchDark;

		// plainColor starts equal to the highlight and is replaced by the inactive variant only
		// when the theme resolves.
		plainColor = highlightColor;
		int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resId != 0)
			plainColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), highlightColor);
		
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(highlightColor);

		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null)
			time.setTextColor(highlightColor);

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setColorFilter(plainColor, PorterDuff.Mode.SRC_IN);
		
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setColorFilter(plainColor, PorterDuff.Mode.SRC_IN);
		
		TextView endTime = (TextView) findViewById(R.id.time_total);
		if (endTime != null)
			endTime.setTextColor(highlightColor);
	}
	
	/**
	 * The pending type and track are stored before the dialog, since approval happens on another
	 * screen and returns through onActivityResult.
	 */
	private void requestWriteSettingsAccess(final int ringtoneType, final int position)
	{
		pendingType = ringtoneType;
		pendingTrack = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request), 
			new DialogInterface.OnClickListener() 
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					// One listener serves both buttons, so it switches on which; anything but OK
					// clears the request.
					switch (which)
					{
						case DialogInterface.BUTTON_NEGATIVE:
							pendingType = -1;
							pendingTrack = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// Opens the system screen for this package; request code 50 is what
							// onActivityResult checks.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
							startActivityForResult(intent, 50);
							break;
						default:
							pendingType = -1;
							pendingTrack = -1;
							break;
					}
				}
			}, 
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingType = -1;
					pendingTrack = -1;
				}
			});
	}
	
	/**
	 * Needs storage permission before setting a sound; otherwise it requests it, with an
	 * explanation first when the platform says to.
	 */
	private void setRingtoneWithPermission(final int ringtoneType, final int position)
	{
		pendingType = ringtoneType;
		pendingTrack = position;
		// Pending fields are set first so onRequestPermissionsResult knows which track and type to
		// finish.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != 
				android.content.pm.PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), 
					new DialogInterface.OnClickListener() 
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_NEGATIVE:
									pendingType = -1;
									pendingTrack = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									// The ringtone group doubles as the request code, matching the
									// cases in onRequestPermissionsResult.
									ActivityCompat.requestPermissions(Audio71268.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingType);
									break;
								default:
									pendingType = -1;
									pendingTrack = -1;
									break;
							}
						}
					}, 
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingType = -1;
							pendingTrack = -1;
						}
					});
				return;
			}
			ActivityCompat.requestPermissions(this,
				new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
				ringtoneType);
			return;
		}

		// Maps menu groups 1, 2 and 3 to RingtoneManager types.
		switch (ringtoneType)
		{
			case 1: setRingtoneForTrack(position, RingtoneManager.TYPE_RINGTONE); break;
			case 2: setRingtoneForTrack(position, RingtoneManager.TYPE_NOTIFICATION); break;
			case 3: setRingtoneForTrack(position, RingtoneManager.TYPE_ALARM); break;
			default: break;
		}
		// Cleared after a direct set; the permission paths clear them in their own callbacks.
		pendingType = -1;
		pendingTrack = -1;
	}
	
	/**
	 * Checks run in order: mounted storage, a valid item, not a live stream, and a phone for
	 * ringtones. Only then does SetRingtoneService get the item, folder and type.
	 */
	private void setRingtoneForTrack(int position, int ringtoneType)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
				getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		
		AudioItem audioItem = null;
		Playlist list = playlist;
		if (list != null)
		{
			if (list.isValidIndex(position))
				audioItem = list.getItem(position);

			if (audioItem != null)
			{
				if (audioItem.type.isLiveStream())
				{
					// Live streams can't be used as sounds
					Toast.makeText(this, 
						getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), 
						Toast.LENGTH_LONG).show();
					return;
				}
				
				// Only ringtones need telephony; notification and alarm sounds are still allowed.
				if (!canUseRingtones() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", list.folder);
				intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			}
			else
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();		
		}
		else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	/**
	 * Takes RingtoneManager types, not menu groups; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int id;
		switch (ringtoneType)
		{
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(id);
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	private boolean canWriteSettings()
	{
		// Below API 23 no approval exists, so writing settings is allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	
	private boolean canUseRingtones()
	{
		// Devices without a phone can't have ringtones
		TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE blocks ringtones.
		return telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, 
		DialogInterface.OnCancelListener cancelListener)
	{
		// OK and Cancel share the listener; a back-press cancel goes to cancelListener.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	/**
	 * Expanding the refresh action view shows the spinner; without the item the request waits in
	 * startProgressWhenReady.
	 */
	private void startRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true; // we'll do it when the refresh item appears
	}
	
	/**
	 * Also drops any deferred request, so a later menu creation does not start the spinner.
	 */
	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}
	
	/**
	 * The text is stored even when the view is missing, so it can be saved and shown later.
	 */
	private void setTrackTitle(String status)
	{
		statusText = status;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(status);
	}
	
	private void setTotalTime(String totalTime)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(totalTime);
	}
	
	private void setCurrentTime(String currentTime)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(currentTime);
	}

	/**
	 * Looks the bar up again if onStop dropped it.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}
	
	/**
	 * One Toast is reused, so rapid mode changes replace its text instead of queuing toasts; empty
	 * messages are skipped.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(plainColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					// Shuffle keeps the current drawable and only switches to the highlight color.
					shuffle.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(plainColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Updates the local list and the service's list, redraws the icon and stores the mode name.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// The service's list is reshuffled only when its order differs from ours, so a shared
			// list is not shuffled twice.
			if (mode == Playlist.ShuffleMode.SHUFFLE && 
					(playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
				servicePlaylist.shuffle();
		}
		
		updateShuffleIcon(mode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			final SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString(PLAYLIST_MODE_PREF, mode.name());
				// commit writes synchronously, so the next getShuffleMode reads the new value.
				ed.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}
	
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		// ONE_TRACK uses the repeat-one drawable; OFF and ALL_TRACKS share the plain one and
		// differ by color.
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			switch (mode)
			{
				case OFF:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(plainColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeat.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(plainColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Sends the mode to the service directly, unlike shuffle which edits the service's list.
	 */
	private void applyRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		
		updateRepeatIcon(mode);
		
		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			final SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString(REPEAT_MODE_PREF, mode.name());
				ed.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Both icons follow the stored modes, which take priority over the list's fields.
	 */
	private void refreshModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}
	
	private void refreshPlaybackUi()
	{
		// Found again on each call, since onStop drops the cached bar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// Live state only when the service plays this list; otherwise the idle state below.
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The service's title replaces ours only when none is shown or it reads
					// no_track, so error or status text stays.
					if (trackTitleView == null || statusText == null || 
							statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					int position = audioService.getCurrentPosition();
					String currentText;
					if (position != -1)
					{
						seekBar.setProgress(position);
						currentText = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						currentText = "0:00";
					}
					setCurrentTime(currentText);

					int totalTime = audioService.getDuration();
					setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
					
					// Starts the once-a-second progress loop while playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
					seekBar.setProgress(0);
				
				// The listener is set on every refresh; user drags seek only when the service
				// plays this list, and the time text follows either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) 
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) 
					{
					}
					
					@Override
					public final void onStopTrackingTouch(SeekBar bar) 
					{
					}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			// Idle state: disabled bar at zero, play button, "0:00" times and the no_track title.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			startTitleBlink();
			RecyclerView.Adapter adapter = trackList.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}
	
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause shows only when playing this list, so exactly one of the two buttons is visible.
		boolean showPause = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/** Stops blinking the current time and leaves it visible. */
	private void startTitleBlink()
	{
		// Called from the Preparing, Stopped and Playing broadcasts and from the idle refresh; the
		// Paused case starts the blinker.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Selects the track, hands the list to the service and starts it at that position; needs an
	 * adapter item and a service.
	 */
	private void playTrackAt(int position) 
	{
		if (playlist != null) 
			playlist.setCurrentIndex(position);
		
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		// The item is read from the adapter, so a position outside it yields nothing.
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			
			Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			service.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", position);
			startService(service);

			// Dropped so setTrackTitle looks the title view up again.
			trackTitleView = null;

			// If the bind was lost, the play intent is reused to bind again, and
			// onServiceConnected refreshes the UI.
			if (!serviceBound) 
			{
				serviceBinding = true;
				bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}
	
	private boolean isPlayingThisPlaylist()
	{
		// False when either the service or the list is missing, so callers may use audioService
		// after a true result.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}
	
	/**
	 * Creates the adapter on first use and swaps lists afterwards, restores scroll, then performs
	 * the one-time autoplay if the service is bound.
	 */
	private void refreshTrackList()
	{
		if (trackList == null)
			return;
			
		if (trackList.getAdapter() == null)
		{
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_audio71268));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null) 
				adapter.setPlaylist(playlist);
		}

		// Scrolls to the row stored by saveScrollPosition.
		restoreScrollPosition();

		// Without a service the autoplay flags stay set for onServiceConnected.
		if (playlist == null || audioService == null)
			return;
			
		// A requested track beats autoplay of track 0, under the same rule: stopped, or paused on
		// another list.
		if (autoPlayTrack >= 0)
		{
			boolean samePlaylist = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				playTrackAt(autoPlayTrack);
			autoPlayTrack = -1;
		}
		else
		{
			// Nothing requested and no first-launch autoplay, so initialAutoPlay stays as it is.
			if (!initialAutoPlay)
				return;
			boolean samePlaylist = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				playTrackAt(0);
		}
		// Cleared on both branches so a later refresh cannot play again.
		initialAutoPlay = false;
	}

	/** Returns shared preferences for this activity. */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	private Playlist.ShuffleMode loadSavedShuffleMode()
	{
		final SharedPreferences prefs = getPrefs();
		// A missing key defaults to SEQUENTIAL; a stored non-enum name makes valueOf throw.
		return prefs != null 
			? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name())) 
			: null;
	}
	
	private Playlist.ShuffleMode getShuffleMode()
	{
		// Stored preference wins; the list, then the service, then SEQUENTIAL are used only when
		// preferences are unavailable.
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		final SharedPreferences prefs = getPrefs();
		// A missing key defaults to OFF.
		return prefs != null 
			? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name())) 
			: null;
	}
	
	private Playlist.RepeatMode getRepeatMode()
	{
		// Same priority as shuffle: preference, then list, then service, then OFF.
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Remembers the vertical position of the list (as the first visible
	 * item), so that on reloading the song list, the user doesn't lose his/her
	 * position.
	 */
	private void saveScrollPosition()
	{
		if (trackLayoutManager == null)
			return;

		// -1 when no row is fully visible, stored as 0.
		int listIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1)
			listIndex = 0;

		// Activity-private preferences, separate from PREFS_NAME.
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null)
			{
				prefEditor.putInt("listIndex", listIndex);
				
				if (playlist != null)
				{
					// playlist.playbackState must be non-null, since name() is called on it.
					prefEditor.putString("playerState", playlist.playbackState.name());
					prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				prefEditor.commit();
			}
		}
	}

	/**
	 * Restores the list to the previously remembered vertical position.
	 */
	private void restoreScrollPosition()
	{
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// Defaults to row 0 when nothing was stored.
			int listIndex = prefs.getInt("listIndex", 0);
			if (trackLayoutManager != null)
				trackLayoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Builds the "listening to" text for a track: its title with any extra
	 * title, artist and album in brackets, or its path when it has no title.
	 */
	private String buildTrackDescription(AudioItem audioItem)
	{
		// Example: title "A", artist "B", album "C" give "A (B, C)"; a remote item appends a space
		// and its uri. Without a title the uri alone is used. The result goes into the
		// listening_to string.
		String text = "";
		if (audioItem != null)
		{
			boolean hasTitle = audioItem.title != null && audioItem.title.length() > 0;
			String titleExtra = null; // AudioItem keeps no extra title
			boolean hasTitleExtra = titleExtra != null && titleExtra.length() > 0;
			boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
			boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
			
			if (hasTitle)
			{
				text = audioItem.title;

				if (hasTitleExtra || hasArtist || hasAlbum)
				{
					text += " (";
					if (hasTitleExtra)
					{
						text += titleExtra;
						if (hasArtist)
							text += ", " + audioItem.artist;
						if (hasAlbum)
							text += ", " + audioItem.album;
					}
					else if (hasArtist)
					{
						text += audioItem.artist;
						if (hasAlbum)
							text += ", " + audioItem.album;
					}
					else if (hasAlbum)
					{
						text += audioItem.album;
					}
					text += ")";
				}
				
				// Remote uris follow the title; local paths are not shown.
				if (audioItem.isRemote())
				{
					if (text.length() > 0)
						text += " ";
					text += audioItem.uri;
				}
			}
			else if (audioItem.uri != null && audioItem.uri.length() > 0)
				text = audioItem.uri;
		}
		
		// Even an empty text is formatted into listening_to.
		return getString(R.string.listening_to, text);
	}
}

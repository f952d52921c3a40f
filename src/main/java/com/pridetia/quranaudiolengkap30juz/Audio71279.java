/*
 * Runs the audio playlist screen: a RecyclerView of tracks under play, pause, previous, next,
 * shuffle and repeat controls, plus long-press row actions. Commands go to AudioService as
 * intents; once bound, the service's playlist is reconciled with the activity's playlist field,
 * which is either built from resource arrays or loaded, expanded and saved by
 * Audio71279_PlaylistManager. AudioService and the playlist manager answer through local
 * broadcasts that the inner receivers turn into UI updates. onStart binds and registers, onStop
 * saves, unbinds and unregisters, and the Bundle carries dialog and status state across
 * recreation.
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
 * Acts as the click listener for every control button and as both adapter listeners, so row taps
 * arrive in onItemClick and row long-presses in onCreateItemContextMenu.
 */
public class Audio71279 extends AndromoActivity implements android.view.View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	//----------------------------------------------------------------------------------------------
	// Public constants
	//----------------------------------------------------------------------------------------------

	// Dialog identifiers
	protected static final int TRACK_INFO_DIALOG = 2;
	/**
	 * TRACK_INFO_DIALOG shows the gathered metadata; GET_TRACK_INFO_DIALOG is the indeterminate
	 * progress shown while a lookup runs, and preparing it is what starts the lookup task.
	 */
	protected static final int GET_TRACK_INFO_DIALOG = 3;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo, and both share actions use it to
	 * name the app when there is no track text.
	 */
	int defaultTitleId = -1;

	// Pending ringtone request
	private int pendingRequest = -1;
	/**
	 * pendingRequest holds one of the REQUEST_ codes and pendingPosition the playlist row while a
	 * storage permission or write-settings round trip is in flight; -1 in either means nothing is
	 * pending, and the dialog, permission and settings callbacks reset both once a request is
	 * finished or declined.
	 */
	private int pendingPosition = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	//----------------------------------------------------------------------------------------------
	// Private constants
	//----------------------------------------------------------------------------------------------

	// Permission request codes
	private static final int REQUEST_RINGTONE = 1;
	/**
	 * Codes 1 to 3 serve both as runtime permission request codes and as values of pendingRequest;
	 * setRingtoneWithPermission and onRequestPermissionsResult map each to a RingtoneManager type.
	 */
	private static final int REQUEST_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen; it comes back only through
	 * onActivityResult, while codes 1 to 3 come back through onRequestPermissionsResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	// Saved instance states
	private static final String PENDING_TRACK_INFO_ITEM = "GettingTrackInfo";
	/**
	 * Bundle key for lastBadHtml, which isNewErrorHtml compares against a live stream's uri before
	 * a stream info lookup is started.
	 */
	private static final String LAST_BAD_7_HTML = "LastBad7Html";
	// Toast text
	private Toast toast = null;
	//----------------------------------------------------------------------------------------------
	// Member variables
	//----------------------------------------------------------------------------------------------

	// Main UI geography
	protected RecyclerView playlistView;
	/**
	 * Kept as a field so saveListState can read the first fully visible row and restoreListScroll
	 * can scroll back to it.
	 */
	protected LinearLayoutManager layoutManager;
	// Track info dialog
	int trackInfoScrollY;
	/**
	 * Text for the track info dialog. showTrackInfo fills these, onPrepareDialog shows each
	 * section only when its string is non-empty, and onSaveInstanceState carries them across
	 * recreation, with trackInfoScrollY restoring the description's scroll offset.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	private View trackInfoView;
	/**
	 * The running metadata lookup; cancelled from the progress dialog's cancel listener and in
	 * onDestroy, and cleared by showTrackInfo when a result arrives.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Track whose info was requested; set from the context menu before showDialog and saved as a
	 * Parcelable, and when restored onCreate loads the playlist with a maximum age of 0.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * True from showTrackInfo until the OK button or a cancel; onPrepareDialog fills the info
	 * dialog only while it is true.
	 */
	boolean showingTrackInfo;
	/**
	 * Declared volatile, so a value written on one thread is seen by the next read on another.
	 */
	volatile String lastBadHtml;
	/**
	 * The playlist shown in the list. Its identity can change on service connection, where a
	 * matching service playlist replaces it, and on manager broadcasts, where the loaded playlist
	 * replaces it.
	 */
	private Playlist playlist;
	// Options
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification; cleared after the first
	 * auto-play chance in onServiceConnected or refreshAdapter.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configChanging;
	/**
	 * Remembers that the refresh spinner should start once the options menu exists, because
	 * showRefreshProgress can run before onCreateOptionsMenu has set refreshMenuItem.
	 */
	private boolean refreshSpinning;
	/**
	 * Keeps the refresh menu item only for expandable playlists; when false, onCreateOptionsMenu
	 * removes it.
	 */
	private boolean needRefreshAction;
	// Private UI geography
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last toolbar color from onToolbarSwatchReady, painted on the music controls background.
	 */
	private int toolbarColor;
	// More UI geography
	private MenuItem refreshMenuItem;
	/**
	 * Active and inactive tints for the control icons; applyToolbarColors replaces both from the
	 * theme or the swatch, and the shuffle and repeat indicators switch between them to show on
	 * and off.
	 */
	private int highlightColor = 0xdfffffff, normalColor = 0xdfffffff;
	/**
	 * All three receivers register with this in-process manager, so only broadcasts sent inside
	 * the app reach them.
	 */
	private LocalBroadcastManager broadcastManager;

	//----------------------------------------------------------------------------------------------
	// Member variables (callbacks and receivers)
	//----------------------------------------------------------------------------------------------

	// Services
	private AudioService audioService;
	/**
	 * serviceStartRequested stops onStart from binding a second time while a bind is pending;
	 * onStop clears both after unbinding.
	 */
	private boolean serviceBound = false, serviceStartRequested = false;
	/**
	 * Set by cacheConnection; when it is null, the download and delete actions start
	 * AudioCacheService with an intent instead of calling it.
	 */
	private AudioCacheService cacheService;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheSession cacheSession;
	private boolean cacheBound;
	/**
	 * Cancelled with interruption and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;
	// Permissions and settings
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share toolbar action is kept or removed.
	 */
	private boolean shareButtonEnabled = true;
	// Receivers
	private AudioServiceReceiver audioReceiver;
	/**
	 * Each receiver field is non-null only while registered: onStart creates and registers it
	 * once, onStop unregisters it and sets it back to null.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	// Blinkers
	private boolean blinkVisible = false;
	// Status text
	private String statusText;
	// UI thread handler
	private final Handler uiHandler = new Handler();
	// Display rotation
	private int displayRotation = -1;
	// Auto-play
	private int autoPlayTrack = -1;

	//----------------------------------------------------------------------------------------------
	// Member variables
	//----------------------------------------------------------------------------------------------

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// Runs on the main thread when the bind completes. It takes the service from the binder,
		// refreshes the controls, then reconciles playlists: an empty service gets this playlist
		// without auto-start, and a matching service playlist replaces this.playlist so both sides
		// share one instance and the adapter shows it. Launch-time auto-play follows, then the
		// shuffle and repeat icons are refreshed.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The checks that follow allow audioService to be null after this cast.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			// Resume blinking if playback is paused
			if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if(statusBlinker != null)
				{
					statusBlinker.start();
				}
			}
			if((playlist != null) && (audioService != null))
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				// A missing or empty service playlist means nothing is loaded there, so this
				// playlist is installed with auto-start off.
				if(currentPlaylist == null || currentPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				else if(playlist.matches(currentPlaylist))
				{
					// The service's instance is adopted so its current index and playback state
					// are the ones the list shows.
					playlist = currentPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
					if(adapter != null)
					{
						adapter.setPlaylist(currentPlaylist);
					}
				}
				// An explicit AutoPlayTrack from the intent wins over autoPlayOnStart. Both are
				// cleared so playback starts only once per launch. As in refreshAdapter, it
				// starts only when the service is stopped, or paused on another playlist.
				boolean playingThis = playlist.matches(audioService.getPlaylist());
				// Example: the service paused on this same playlist gives mayPlay false, so the
				// paused track is not restarted; paused on another playlist, or stopped, gives
				// true.
				boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && playingThis == false);
				if(autoPlayTrack >= 0)
				{
					if(mayPlay)
					{
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else
				if(autoPlayOnStart)
				{
					if(mayPlay)
					{
						playTrackAt(0);
					}
					autoPlayOnStart = false;
				}
			}
			// Refreshes the shuffle and repeat icons from the stored modes once the service is
			// known.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		//------------------------------------------------------------------------------------------

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

	//----------------------------------------------------------------------------------------------

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The shared index audio_cache.dat is loaded before the per-activity cache file is
			// merged into it and deleted.
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			cacheService.load("audio_cache.dat");
			cacheService.mergeAndDelete("Audio71279_cache.dat");
		}

		//------------------------------------------------------------------------------------------

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// The cache session belongs to the connection, so it is dropped together with it.
			cacheBound = false;
			cacheSession = null;
		}
	};

	//----------------------------------------------------------------------------------------------

	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

	//----------------------------------------------------------------------------------------------

	private static boolean enabled = true;

	//----------------------------------------------------------------------------------------------
	// Supporting classes
	//----------------------------------------------------------------------------------------------

	public class AudioServiceReceiver extends BroadcastReceiver 
	{
		/**
		 * Mirrors AudioService broadcasts into the control strip. Every action is ignored unless
		 * the service is playing this activity's playlist, so playback started from another
		 * playlist leaves these controls as they are.
		 */
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			final String action = intent.getAction();
			
			if(isPlayingCurrentPlaylist() == false)
			{
				return; // we're not interested
			}
			if("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action))
			{
				String stateValue = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
				intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws IllegalArgumentException for an unknown name and
				// NullPointerException when the extra is absent, so the sender must always include
				// a PlaybackState name.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
				switch(state)
				{
					case Stopped:
					{
						resetProgress();
						updatePlayPauseButtons(false);
						stopStatusBlink();
						// On stop the title is cleared, except when it already shows the no-track
						// text, which is kept.
						if((statusText != null) && statusText.equals(getString(R.string.no_track)) == false)
						{
							setTrackTitle("");
						}
						break;
					}

					case Paused:
					{
						// Paused shows the play button and starts blinking the current time until
						// another state stops it.
						updatePlayPauseButtons(false);
						if(statusBlinker != null)
						{
							statusBlinker.start();
						}
						break;
					}

					case Preparing:
					{
						// A track being prepared gets its title at once, and the bar and time are
						// reset to 0:00.
						if(audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopStatusBlink();
						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}

					case Playing:
					{
						// updatePlaybackUi reloads duration, position and the seek listener and
						// starts the once-a-second progress loop again.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopStatusBlink();
						break;
					}

					default:
						break;
				}
				// Rows show per-track playback state, so any state change redraws the whole list.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			if("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					// The received position is set directly on the bar, whose max updatePlaybackUi
					// took from getDuration, and formatted for the time label.
					int progress = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTime(formatTime(progress));
				}
			}
			else
			if("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows the no-track string; a real text arriving while
				// stopped is blanked unless the title already shows no-track, matching the Stopped
				// case above.
				if(text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else
				if((audioService != null)
					&& audioService.getState() == AudioService.PlaybackState.Stopped
					&& (statusText != null) && statusText.equals(getString(R.string.no_track)) == false)
				{
					text = "";
				}
				setTrackTitle(text);
			}
			else
			if("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else
			if("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action))
			{
				// A null message leaves the current title untouched.
				final String errorMessage = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
				if(errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	//----------------------------------------------------------------------------------------------

	public class AudioCacheServiceReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
		}
	}

	//----------------------------------------------------------------------------------------------

	public class PlaylistManagerReceiver extends BroadcastReceiver 
	{
		/**
		 * Handles replies from Audio71279_PlaylistManager. Loaded and expanded playlists are taken
		 * from the manager's static current playlist, given the shuffle and repeat modes in effect
		 * now, and pushed to the service and the list; a failed load falls back to expansion from
		 * resources, and an expansion error only stops the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			final String action = intent.getAction();
			if("com.pridetia.quranaudiolengkap30juz.Audio71279.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before this.playlist is replaced, so it compares the service against
				// the old playlist; a service with no playlist at all counts as a match.
				boolean isPlayingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null
					|| audioService.getPlaylist().matches(playlist));
				// Modes are captured first so the incoming playlist carries the ones in effect now
				// rather than those it was saved with.
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio71279_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null)
				{
					// We've got the loaded playlist
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					// The service is synced before refreshAdapter, so the auto-play test there
					// sees the service already holding the new playlist and treats it as this one.
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the playlist back through the manager with the modes just copied onto
					// it.
					savePlaylist();
					// If the current playlist is on the audio service...
					if(isPlayingCurrentPlaylist)
					{
						// Set same playlist on the audio service without auto-starting
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackUi();
					// Resume blinking if playback is paused
					if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if(statusBlinker != null)
						{
							statusBlinker.start();
						}
					}
				}
			}
			else
			if("com.pridetia.quranaudiolengkap30juz.Audio71279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// The saved playlist could not be used, so it is rebuilt from the resource arrays
				// instead.
				expandPlaylist();
			}
			else
			if("com.pridetia.quranaudiolengkap30juz.Audio71279.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as PLAYLIST_LOADED except saving, the playback refresh and the blink;
				// expandPlaylist already asks the manager to save after expanding.
				boolean isPlayingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null
					|| audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio71279_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null)
				{
					// We've got the loaded playlist
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// If the current playlist is on the audio service...
					if(isPlayingCurrentPlaylist)
					{
						// Set same playlist on the audio service without auto-starting
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner is stopped even when the manager has no playlist to hand over.
				hideRefreshProgress();
			}
			else
			if("com.pridetia.quranaudiolengkap30juz.Audio71279.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else
			if("com.pridetia.quranaudiolengkap30juz.Audio71279.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusValue = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
				if(statusValue != null)
				{
					// valueOf throws on a status name that PlaylistStatus does not define; only
					// ERROR_EXPANDING has a reaction, clearing the spinner that expandPlaylist
					// started.
					PlaylistStatus stat = PlaylistStatus.valueOf(statusValue);
					switch(stat)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshProgress();
							break;
						}

						default:
							break;
					}
				}
			}
		}
	}

	//----------------------------------------------------------------------------------------------

	public class SetRingtoneReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			final String action = intent.getAction();
			if("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else
			if("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	//----------------------------------------------------------------------------------------------

	// Checks cached files of the playlist against the cache service and updates their status
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute; every step reads the playlist and both services through it.
		 */
		Audio71279 activity;

		/**
		 * Walks every track the cache service knows and reconciles its record with storage and
		 * playback: a downloaded record whose file is gone is unmarked, a DOWNLOADED state becomes
		 * the downloaded flag or is reset to NONE, queued items start downloading when
		 * auto-download is on, and PLAYING or STREAMING marks move to STOPPED unless the track is
		 * current. Returns whether any record changed so onPostExecute knows whether to redraw.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			// Without both a playlist and a cache service nothing is reconciled and changed stays
			// false.
			if(currentPlaylist != null && activity.cacheService != null)
			{
				// A false storageReady makes every cached file count as unavailable, so downloaded
				// records get unmarked.
				boolean storageReady = CacheSettings.isCacheEnabled();
				boolean canDownload = CacheSettings.isAutoDownloadEnabled();
				if(activity.audioService != null)
				{
					boolean isCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
					// When another playlist is playing, the comparison item is AudioItem.empty()
					// instead of the service's current item.
					AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// isCancelled is checked on every step so cancel(true) from onStop ends the
					// walk early.
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem track = activity.playlist.getItem(i);
						if(track != null)
						{
							String url = track.uri;
							boolean isCurrentItem = track.isSameAs(currentItem);
							if(activity.cacheService.isCached(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// Example: downloaded is true but the file was removed, so
								// setDownloaded(false) runs and changed becomes true; downloaded
								// false with state DOWNLOADED and the file present turns the flag
								// on instead.
								if(cacheItem.downloaded)
								{
									if((storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) == false)
									{
										activity.cacheService.setDownloaded(url, false);
										changed = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.cacheService.setDownloaded(url, true);
									}
									else
									{
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued tracks start a plain download only when auto-download is
								// allowed and the track is a downloadable, non-live file.
								if(canDownload && status == CacheItem.CacheState.QUEUED)
								{
									if(track.isDownloadable() && !track.type.isLiveStream())
									{
										activity.cacheService.downloadSimple(track.uri);
									}
								}
								else if((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrent || !isCurrentItem))
								{
									// A leftover PLAYING or STREAMING mark on a track that is not
									// the service's current item, or on a playlist the service is
									// not playing, is reset to STOPPED.
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track gets its live mark: STREAMING or PLAYING while
							// playing, PAUSED when paused; in any other state continue skips it
							// and nothing is written.
							if(isCurrent && isCurrentItem)
							{
								AudioCacheService service;
								CacheItem.CacheState newStatus;
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
									{
										service = activity.cacheService;
										newStatus = CacheItem.CacheState.STREAMING;
									}
									else
									{
										service = activity.cacheService;
										newStatus = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if(!activity.audioService.isPaused())
									{
										continue;
									}
									service = activity.cacheService;
									newStatus = CacheItem.CacheState.PAUSED;
								}
								service.setStatus(url, newStatus);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a bound player only the file checks run and no playback marks are
					// touched.
					int count = activity.playlist.size();
					changed = false;
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem track = activity.playlist.getItem(i);
						if(track != null)
						{
							String url = track.uri;
							if(activity.cacheService.isCached(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if(cacheItem.downloaded)
								{
									if(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										// continue skips the changed flag when a downloaded file
										// is still present, so only real corrections count as
										// changes.
										continue;
									}
									activity.cacheService.setDownloaded(url, false);
								}
								else
								{
									if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))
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
			else if(activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}
			// The boolean is boxed into the Object result, which onPostExecute casts back to
			// Boolean.
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Redraws only when the walk changed something and the task was not cancelled; the
			// cast holds because doInBackground always returns a Boolean.
			Boolean changed = (Boolean)result;
			if(!isCancelled() && changed && activity.playlistView != null)
			{
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	// Runnables
	//----------------------------------------------------------------------------------------------

	private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() 
	{
		@Override
		public final void run() 
		{
			// Each tick flips currentTimeView between visible and invisible; stopStatusBlink stops
			// the timer and leaves the view visible.
			if(currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	//----------------------------------------------------------------------------------------------

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Polls the service while playing and reposts itself on the seek bar only while
			// isPlaying is true, so the loop ends by itself on pause or stop; updatePlaybackUi
			// starts it again.
			if(audioService == null)
			{
				return;
			}
			if(seekBar != null)
			{
				int playbackPosition = audioService.getCurrentPosition();
				// -1 means no position is known: the bar is given -1, which ProgressBar clamps to
				// its minimum, and the label shows 0:00.
				if(playbackPosition != -1)
				{
					// Move progress bar
					seekBar.setProgress(playbackPosition);
					setCurrentTime(formatTime(playbackPosition));
				}
				else
				{
					seekBar.setProgress(playbackPosition);
					setCurrentTime("0:00");
				}
				// Loop until playback completes
				if(audioService.isPlaying())
				{
					// View.postDelayed queues the runnable on the main thread after 1000
					// milliseconds.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	//----------------------------------------------------------------------------------------------
	// Public methods
	//----------------------------------------------------------------------------------------------

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	//----------------------------------------------------------------------------------------------

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	//----------------------------------------------------------------------------------------------

	@Override 
	protected boolean isDetailActivity()
	{
		return false;
	}

	//----------------------------------------------------------------------------------------------

	@Override 
	protected boolean isParentReachable()
	{
		// Delegates to the shared checker with the material theme name.
		return	themeHelper.isReachable(this, "material");	
	}

	//----------------------------------------------------------------------------------------------

	@Override
	public String[] getParentClassNamesArray()
	{
		// Candidate parent activity classes come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	//----------------------------------------------------------------------------------------------
	
	@Override
	public void onCreate(Bundle savedState) 
	{
		// Sets up the toolbar, inflates the controls into the ViewStub, wires buttons and the
		// RecyclerView, restores dialog and status state, then obtains the playlist: with the
		// manager idle, an expandable playlist is loaded from its saved file and any other is
		// built straight from resource arrays; with the manager busy, only flags and the spinner
		// are set and the playlist arrives by broadcast.
		super.onCreate(savedState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio71279_activity_title);
		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null)
		{
            // With View.NO_ID, the inflated controls keep the id from their own layout.
            // onToolbarSwatchReady looks them up by R.id.music_controls.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // Inflate the music controls
            View inflatedView = stub.inflate();
            // A null inflation result hides the stub.
            if(inflatedView == null)
            {
            	stub.setVisibility(View.GONE);
            }
		}
		// Button handlers
		if(playButton == null)
	    {
			// Play and pause are cached in fields because updatePlayPauseButtons toggles them
			// later; the null checks let a layout without a button still start.
			playButton = (ImageButton)findViewById(R.id.play);
	    }
	    if(playButton != null)
	    {
	        playButton.setOnClickListener(this);
	    }
	    if(pauseButton == null)
	    {
	    	pauseButton = (ImageButton)findViewById(R.id.pause);
	    }
	    if(pauseButton != null)
	    {
	        pauseButton.setOnClickListener(this);
	    }
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(prevButton != null)
		{
		    prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null)
		{
		    nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null)
		{
		    shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeatButton != null)
		{
		    repeatButton.setOnClickListener(this);
		}
		// Set up the recycler view
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size tells RecyclerView that item changes never change its own size, so it can
		// skip relayout of itself.
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		// Get the default app title
		if(defaultTitleId == -1)
		{
			// The -1 guard keeps an id that is already resolved.
			defaultTitleId = AppInfo.getAppNameResId(this);
		}
		// Restore state
		boolean getTrackInfo = false;
		if(savedState != null)
		{
			// Restores dialog and status state after recreation; StartProgressWhenActionReady is
			// the saved refreshSpinning flag.
			showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedState.getString(LAST_BAD_7_HTML);
			pendingTrackInfoItem = (AudioItem)savedState.getParcelable(PENDING_TRACK_INFO_ITEM);
			if(pendingTrackInfoItem != null)
			{
				// An unfinished track info request makes the load below pass a maximum age of 0.
				getTrackInfo = true;
			}
			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			statusText = savedState.getString("StatusText");
			if(statusText != null)
			{
				// setTrackTitle also writes the text back into statusText.
				setTrackTitle(statusText);
			}
			refreshSpinning = savedState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if(intent != null)
		{
			// AutoPlayTrack from the launching intent counts only on a fresh start; after
			// recreation it is -1, so a rotation does not start the track again.
			autoPlayTrack = savedState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Example: a fresh launch from a notification gives autoPlayOnStart false, so only an
		// explicit AutoPlayTrack can start playback.
		autoPlayOnStart = savedState == null && fromNotification == false;
		// Load the current playlist
		if(Audio71279_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			// Expandable is decided from the track type and file arrays; such a playlist is loaded
			// through the manager and gets the refresh action.
			playlistExpandable = Playlist.isExpandable(this,R.array.Audio71279_track_types, 
				R.array.Audio71279_track_files);
			if(playlistExpandable)
			{
				// 86400000 ms is 24 hours (1000 × 60 × 60 × 24); with track info showing or
				// pending, 0 is passed instead.
				needRefreshAction = true;
				// Load playlist; the parameter is the maximum age of a saved playlist in milliseconds
				loadPlaylist(showingTrackInfo == false && getTrackInfo == false ? 86400000L : 0L);
			}
			else
			{
				// Build the playlist directly from the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// expandPlaylist uses the same id, so both build paths give playlists with one
				// identity.
				expander.id = "Audio71279/playlist_496147_504518_71279";
				expander = expander.fromResources(this, R.array.Audio71279_track_files, 
					R.array.Audio71279_track_titles,
					R.array.Audio71279_track_descriptions,
					R.array.Audio71279_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				// The class name is the playlist owner. The download-and-play action sends the id as
				// PLAYLIST_ID.
				expander.ownerClassName = getClass().getName();
				// Built synchronously, so the list fills now instead of waiting for a broadcast.
				playlist = expander.build();
				refreshAdapter();
			}
		}
		else
		{
			if(savedState == null)
			{
				// On a fresh start while the manager is busy, the flags are computed here; after
				// recreation they came from the Bundle.
				playlistExpandable = Playlist.isExpandable(this,R.array.Audio71279_track_types,
					R.array.Audio71279_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Audio71279_PlaylistManager.isExpanding(this))
			{
				// The spinner is shown only for expansion; a plain load in progress shows nothing.
				showRefreshProgress();
			}
		}
		// Volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Show banner ad
		AdHelper.loadAd(this,(LinearLayout)findViewById(R.id.contentAdLayout));
		// Last orientation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
		{
			displayRotation = display.getRotation();
		}
		// Set default colors
		applyToolbarColors(0xffffffff);
    }

	//----------------------------------------------------------------------------------------------

    private final void applyToolbarColors(int color) 
    {
		// Picks the highlight color, derives the inactive color from it through the toolbar theme,
		// then tints the controls. Example: a call with 0xffffffff resolves the toolbar theme's
		// primary color, and any other value is used as given, so opaque white itself cannot be
		// passed as a real color.
		if(color == 0xffffffff)
		{
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(theme != 0)
			{
				highlightColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
			}
		}
		else
		{
			highlightColor = color;
		}
    	// normalColor equals the highlight unless a toolbar theme attribute resolves, in which
    	// case it is the theme's inactive variant.
    	normalColor = highlightColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(theme != 0)
		{
			normalColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), highlightColor);
		}
		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if(playIcon != null)
		{
			playIcon.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if(pauseIcon != null)
		{
			pauseIcon.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if(trackTitle != null)
		{
			trackTitle.setTextColor(highlightColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if(currentTime != null)
		{
			currentTime.setTextColor(highlightColor);
		}
		ImageView prevIcon = (ImageView)findViewById(R.id.prev);
		if(prevIcon != null)
		{
			prevIcon.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView)findViewById(R.id.next);
		if(nextIcon != null)
		{
			nextIcon.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat get the inactive color; updateShuffleIndicator and
		// updateRepeatIndicator switch them to the highlight when their mode is on.
		ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
		if(shuffleIcon != null)
		{
			shuffleIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatIcon != null)
		{
			repeatIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if(totalTime != null)
		{
			totalTime.setTextColor(highlightColor);
		}
    }
    
	//----------------------------------------------------------------------------------------------

    @Override
    protected void onToolbarSwatchReady(int actionBarColor, int statusColor) 
    {
		// -1 means no swatch for the toolbar, so the controls background is left as it is;
		// statusColor is passed on in every case, where 0xffffffff falls back to the theme.
		if(actionBarColor != -1)
		{
			toolbarColor = actionBarColor;		
			// Found by R.id.music_controls because the stub's inflation kept the layout's own id.
			LinearLayout container = (LinearLayout)findViewById(R.id.music_controls);
			if(container != null)
			{
				container.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(statusColor);
    }

	//----------------------------------------------------------------------------------------------

    @Override
    protected void setContentView()
	{
    	setContentView(R.layout.audio_main); 
	}
    
	//----------------------------------------------------------------------------------------------

    @Override
    protected String getActivityTypeForAnalytics()
    {
    	return "Audio";
    }

	//----------------------------------------------------------------------------------------------

    @Override
    protected String getActivityTitleForAnalytics()
    {
    	return getString(R.string.Audio71279_activity_title);
    }

	//----------------------------------------------------------------------------------------------

	@Override
	public void onStart()
	{
		// Binds the player service and registers the three local receivers, each guarded so a
		// repeated onStart does not bind or register twice; onStop undoes all of it.
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		// Bind to service
		if(serviceBound == false && serviceStartRequested == false)
		{
			// Set before bindService so another onStart arriving before the connection does not
			// bind again.
			serviceStartRequested = true;
			Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if needed for the binding; the START action
			// travels on the bind intent.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Register receivers
		if(audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
			// Adding CATEGORY_DEFAULT lets broadcasts that carry that category match, as well as
			// those with no category.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if(ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
        if(playlistReceiver == null)
	    {
		    IntentFilter intentFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71279.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71279.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71279.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71279.PlaylistManager.broadcast.ERROR");
		    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    playlistReceiver = new PlaylistManagerReceiver();
		    if(playlistReceiver != null)
		    {
    		    broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		    }
	    }
	    // Update flash timers, progress bar, etc.
	    updatePlaybackUi();
	}
	

	@Override
	public void onResume()
	{
		super.onResume();
	}
	

	@Override
	public void onPause()
	{
		super.onPause();
		// Scroll row and current track are saved on every pause so restoreListScroll can return to
		// the same row.
		saveListState();
		configChanging = false;
	}
	
	
	@Override
	public void onStop()
	{
		// Saves an expandable playlist unless the manager is already saving or expanding, cancels
		// the cache task, unbinds, unregisters, and drops cached views; serviceStartRequested is
		// cleared so the next onStart binds again.
		super.onStop();
		// If we don't have a saved playlist...
		if(playlistExpandable && Audio71279_PlaylistManager.isSavingOrExpanding(this) == false) 
		{
            savePlaylist();
		}
		if(cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbind from service
		if(serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}
		// Unregister receivers
		if(audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// setTrackTitle and updatePlaybackUi look these views up again on their next use.
		trackTitleView = null;
		seekBar = null;
		// onRestart asks the manager for its status again, so the spinner is collapsed here.
		hideRefreshProgress();
	}


	@Override
	protected void onRestart()
	{
		super.onRestart();
		// For expandable playlists only: a manager status of EXPANDED starts a new expansion and
		// SAVED a load with the 24-hour maximum age; other statuses do nothing.
		if(playlistExpandable)
		{
			AdHelper.reset();
			PlaylistStatus status = Audio71279_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if(status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}
	
	
	/**
	 * Stores scroll row, playback state and current index in the activity's own preferences,
	 * separate from the file getPrefs returns.
	 */
	private void saveListState()
	{
		// Save list state and current track in a preferences file
		if(layoutManager != null)
		{
			// Example: if row 7 is the first fully visible row, listIndex becomes 7; with no fully
			// visible row, NO_POSITION (-1) is stored as 0.
			int firstVisibleRow = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstVisibleRow == RecyclerView.NO_POSITION)
			{
				firstVisibleRow = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", firstVisibleRow);
					if(playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously on the calling thread.
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when both sides exist and the service's playlist matches this one; most UI updates
	 * are gated on it so playback of another playlist leaves these controls as they are.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null 
			&& playlist.matches(audioService.getPlaylist());
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle savedState)
	{
		// The scroll offset is read from the live dialog view only while it shows; otherwise it is
		// not written, and onCreate then reads the default 0.
		super.onSaveInstanceState(savedState);
		if(pendingTrackInfoItem != null)
		{
			savedState.putParcelable(PENDING_TRACK_INFO_ITEM, pendingTrackInfoItem);
		}
		// A null lastBadHtml is stored as null and read back as null.
		savedState.putString(LAST_BAD_7_HTML, lastBadHtml);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo)
		{
			if(trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if(scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);
		savedState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedState.putString("StatusText", statusText);
	}

	
	@Override 
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	
	//----------------------------------------------------------------------------------------------
	
	@Override
	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
	}
	
	
	private void showRefreshProgress()
	{
		// expandActionView on the refresh item shows the spinner, and the flag is cleared because
		// nothing is left to replay.
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
		else  // blocked from menu creation while loading
		{
			refreshSpinning = true;  // will be shown when menu is created
		}
	}
	
	
	private void hideRefreshProgress()
	{
		// Clearing the flag as well stops a menu created later from starting a spinner that is no
		// longer wanted.
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}
	

	/**
	 * True for any non-null value that differs from lastBadHtml; null input gives false, and while
	 * lastBadHtml is null every non-null input counts as new.
	 */
	private boolean isNewErrorHtml(String newHtml)
	{
		return	newHtml != null && newHtml.equals(lastBadHtml) == false;
	}
	
	
	void showTrackInfo(final AudioItem item, final TrackMetadata trackInfo)
	{
		// The task and pending item are cleared first, then the dialog work is posted to
		// uiHandler, which was created on the activity's thread.
		metadataTask = null;
		pendingTrackInfoItem = null;
		if(uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(GET_TRACK_INFO_DIALOG);
					// Save info
					if(trackInfo != null && trackInfo != TrackMetadata.empty())
					{
						String crlf = System.getProperty("line.separator");
						if(trackInfo.getStreamTitle().length() > 0)
						{
							trackInfoTitle = item.title + crlf + crlf + trackInfo.getStreamTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// A nonzero online value reads as online. The listener counts and bitrate
						// follow on separate lines.
						trackInfoShoutcast = getString(trackInfo.online != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline) + crlf
							+ getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + crlf
							+ getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + crlf
							+ getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + crlf
							+ getString(R.string.metadata_bitrate, trackInfo.bitrate);
						// Artist, album and year are blanked in both branches, so onPrepareDialog
						// hides those sections.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
					}
					// A new dialog starts at the top; a saved scroll offset only comes back after
					// recreation.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewErrorHtml(item.uri);
				}
			});
		}
	}
	
	
	@Override
	public void onClick(View button)
	{
		// Routes the control buttons by view id. Play installs this playlist on the service and
		// starts its current index; prev and next go to the service when it plays this playlist
		// and otherwise only move this playlist's current index and redraw.
		if(button == null)
		{
			return;
		}
		int id = button.getId();
		if(id == R.id.play)
		{
			if(audioService != null)
			{
				// The playlist is set before the start intent so TRACK_INDEX refers to it; a null
				// playlist sends index 0.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent service  = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				service.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				service.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
				startService(service);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else
		if(id == R.id.pause)
		{
			if(audioService != null)
			{
				Intent service  = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(service);
			}
		}
		else
		if(id == R.id.stop)
		{
			if(audioService != null)
			{
				Intent service  = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(service);
			}
		}
		else
		if(id == R.id.prev)
		{
			// Example: with another playlist playing, prev moves this playlist's own current index
			// back and redraws, leaving the running playback untouched.
			boolean isCurrent = isPlayingCurrentPlaylist();
			if(isCurrent)
			{
				Intent service  = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(service);
			}
			else if(playlist != null) 
			{
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			} 
			else 
			{
			    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		if(id == R.id.next)
		{
			boolean isCurrent = isPlayingCurrentPlaylist();
			if(isCurrent)
			{
				Intent service  = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(service);
			} 
			else if(playlist != null) 
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			} 
			else 
			{
			    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
        if(id == R.id.indicator_shuffle)
        {
    	    Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Shuffle toggles between two states; any mode other than SEQUENTIAL counts as on and
            // is turned off.
            if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) 
    	    {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } 
    	    else 
    	    {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else
		if(id == R.id.indicator_repeat)
        {
    	    Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
            // toast.
            switch(repeatMode) 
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


	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		// Inflate main options menu
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When enabled, share is forced onto the toolbar with its icon; otherwise it is removed
		// from the menu.
		if(shareButtonEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null)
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
		
		// Enable refresh menu item only if needed
		if(needRefreshAction)
		{
			// A spinner requested before the menu existed is started now that the item can be
			// found.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(refreshSpinning)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) 
	{
		// Builds the long-press menu for a row. The group id encodes the action (1 ringtone, 2
		// notification, 3 alarm, 4 share, 6 info) and the item id carries the row position, which
		// onContextItemSelected reads back.
		if(playlist == null || playlist.isValidIndex(position) == false)
		{
			return;
		}
	    AudioItem item = playlist.getItem(position);
	    if(item != null)
	    {
	    	menu.setHeaderTitle(item.title);
	    	menu.add(6, position, 0, R.string.audio_context_menu_track_info);
	    }
	    else
	    {
	    	menu.setHeaderTitle(R.string.audio_context_menu_title);
	    }
	    // Ringtone is offered only with telephony; hasTelephony counts a missing TelephonyManager
	    // as telephony present.
	    if(ringtoneAllowed && hasTelephony())
	    {
	        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
	    }
	    if(notificationAllowed)
	    {
	        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
	    }
	    if(alarmAllowed)
	    {
	        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
	    }
	    if(shareAllowed)
	    {
	        menu.add(4, position, 0, R.string.audio_context_menu_share);
	    }
	}
	
	
	@Override
	public boolean onContextItemSelected(final MenuItem item) 
	{
		// The selected item index is in the item ID
		int itemIndex = item.getItemId();
		// An id of -1 carries no row and goes to the superclass.
		if(itemIndex != -1)
		{
			switch(item.getGroupId())
			{
				case 1:      // set ringtone
				{
					if(ringtoneAllowed)
					{
						// Sound settings need WRITE_SETTINGS; without it the user is sent to the
						// system screen first, and onActivityResult resumes with the saved request
						// and row.
						if(canWriteSettings())
						{
							setRingtoneWithPermission(REQUEST_RINGTONE, itemIndex);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_RINGTONE, itemIndex);
						}
					}
					break;
				}

				case 2:      // set notification sound
				{
					if(notificationAllowed)
					{
						if(canWriteSettings())
						{
							setRingtoneWithPermission(REQUEST_NOTIFICATION_SOUND, itemIndex);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, itemIndex);
						}
					}
					break;
				}

				case 3:      // set alarm sound
				{
					if(alarmAllowed)
					{
						if(canWriteSettings())
						{
							setRingtoneWithPermission(REQUEST_ALARM_SOUND, itemIndex);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_ALARM_SOUND, itemIndex);
						}
					}
					break;
				}

				case 4:      // share item
				{
					if(shareAllowed)
					{
						Intent intent = null;
						if(playlist != null)
						{
							AudioItem audioItem = playlist.getItem(itemIndex);
							if(audioItem != null)
							{
								String msg = buildNowPlayingText(audioItem);
								if(msg.length() == 0)
								{
									msg = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleId));
								}
								// The text is handed to whichever app handles ACTION_SEND for
								// text/plain.
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, msg);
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
						if(intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				}

				case 6:      // Show track info dialog
				{
					if(playlist != null)
					{
					    AudioItem track = playlist.getItem(itemIndex);
					    if(track != null)
					    {
					    	// Store for use when dialog is prepared
					    	pendingTrackInfoItem = track;
					    	// Showing the progress dialog is what starts the lookup, because
					    	// onPrepareDialog reads pendingTrackInfoItem and launches the matching
					    	// task.
					    	showDialog(GET_TRACK_INFO_DIALOG);
					    }
					}
					break;
				}

				case 11:      // download track and play it when done
				{
					if(playlist == null)
				    {
				    	break;
				    }
					AudioItem track = playlist.getItem(itemIndex);
					// Live streams and non-downloadable tracks are skipped, since only files can
					// be cached.
					if(track == null || track.isDownloadable() == false || track.type.isLiveStream())
					{
						break;
					}
					// Each PendingIntent gets its own generated request code, because
					// PendingIntents differing only in extras count as the same one.
					int requestCode = IdGenerator.next();
	                // Play action for download item
	                Playlist current = playlist;
				    String title = track.title;
	    		    Intent service = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, this, AudioService.class);
	    		    service.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", itemIndex);
	    		    service.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
				    if(current != null)
				    {
				        service.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", current.id);
				    }
				    service.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX", Audio71279_PlaylistManager.getIntentActionPrefix());
				    if(title != null && title.isEmpty() == false)
				    {
				        service.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
				    }
				    // Build an intent to reload playlist after we've downloaded a file
				    Intent loadPlaylist = Audio71279_PlaylistManager.createLoadIntent(this, "Audio71279_playlist.json");
				    // A second PendingIntent, with its own code, asks the playlist manager to
				    // reload the saved playlist file; it travels inside the play intent.
				    PendingIntent pendingReloadIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylist, 0);
				    service.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT", pendingReloadIntent);
		            // Wrap in a pending intent
				    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, service, 0);
				    // The play intent is wrapped so the cache service can fire it once the
				    // download is done; flags 0 keep the default PendingIntent behaviour.
				    if(pendingIntent != null)
				    {
				        // A bound cache service is called directly; otherwise the download starts
				        // through an intent with AUTOPLAY set and the play PendingIntent attached.
				        if(cacheService != null)
				        {
				            cacheService.download(track.uri, false, true, pendingIntent);
				        }
				        else 
				        {
				            Intent cacheServiceIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", 
				            	null, getApplicationContext(), AudioCacheService.class);
	                        cacheServiceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", track.uri);
	                        // Should start playing when downloaded
	                        cacheServiceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
	                        cacheServiceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", pendingIntent);
				            startService(cacheServiceIntent);
						}
                        getEventName();
                        getActivityTitleForAnalytics();
				    }
				    else
				    {
				        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				    }
					break;
				}

				case 12:      // download simple
				{
					if(playlist == null)
				    {
				    	break;
				    }
					AudioItem track = playlist.getItem(itemIndex);
					if(track == null || track.isDownloadable() == false || track.type.isLiveStream())
					{
						break;
					}
					// Same routing as above without any play intent: direct call when bound, an
					// intent with AUTOPLAY false otherwise.
					if(cacheService == null)
					{
			            Intent cacheServiceIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheServiceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", track.uri);
                        // Should not start playing when downloaded
                        cacheServiceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                        startService(cacheServiceIntent);
					}
					else
					{
                        cacheService.downloadSimple(track.uri);
					}
					break;
				}

				case 13:      // cancel download
				{
					if(playlist != null && cacheService != null)
					{
						AudioItem track = playlist.getItem(itemIndex);
						if(track != null)
						{
							cacheService.cancelDownload(track.uri);
						}
					}
					break;
				}
				
				case 14:
				case 15:      // play item
				{
					playTrackAt(itemIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
					
				case 16:      // pause item
				{
					// Pause and stop act only when this row is the service's current track on this
					// playlist; for any other row they do nothing.
					if(audioService != null && playlist != null 
						&& playlist.matches(audioService.getPlaylist()) 
						&& playlist.isCurrentIndex(itemIndex))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent service  = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(service);
					}
					break;
				}
					
				case 17:      // stop item
				{
					if(audioService != null && playlist != null 
						&& playlist.matches(audioService.getPlaylist()) 
						&& playlist.isCurrentIndex(itemIndex))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent service  = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(service);
					}
					break;
				}
					
				case 18:    // restart item from the beginning
				{
					// Restarting the playing row seeks to 0 and clears its saved progress; any
					// other row only has its saved progress cleared, which needs the cache
					// service.
					if(audioService != null && playlist != null)
					{
						boolean updated = false;
						// If we're playing this track on this playlist...
						if(playlist.matches(audioService.getPlaylist()) 
							&& playlist.isCurrentIndex(itemIndex))
						{
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							// Seek to start
							audioService.seekTo(0);
							if(cacheService != null)
							{
								cacheService.setProgress2(playlist.getUri(itemIndex), 0);
							}
							updated = true;
						}
						else if(cacheService != null)
						{
							cacheService.setProgress2(playlist.getUri(itemIndex), 0);
							updated = true;
						}
						if(updated)
						{
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if(adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
					
				case 19:    // delete download
				{
					if(playlist == null)
				    {
				    	break;
				    }
					AudioItem track = playlist.getItem(itemIndex);
					if(track == null)
					{
						break;
					}
					if(cacheService == null)
					{
						// With no bound cache service the delete goes through an intent carrying
						// the track uri.
						Intent deleteService = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteService.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", track.uri);
						startService(deleteService);
					}
					else
					{
						cacheService.delete(track.uri);
					}
					break;
				}

				// Unknown groups return whatever the superclass decides; every handled group
				// returns true.
				default:
					return super.onContextItemSelected(item);
			} // end switch
			return true;
		}
		return super.onContextItemSelected(item);
	}

	
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored; any other row starts playing through playTrackAt.
		if(position < 0)
			return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
	}

	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	
	@Override
	public void onDestroy()
	{
		// Stops a running lookup, drops the service reference and stops blinking before super
		// runs.
		if(metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		stopStatusBlink();
		super.onDestroy();
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Each managed dialog is created once; later showDialog calls reuse it and go through
		// onPrepareDialog, while removeDialog forces a new one next time.
		Dialog dialog = null;
		switch(id)
		{
			case TRACK_INFO_DIALOG:
			{
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its text and scroll views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
			
			case GET_TRACK_INFO_DIALOG:
			{
				final ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog stops the lookup and removes the dialog so the
				// next request builds a fresh one.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface msg)
					{
						if(metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackInfoItem = null;
							removeDialog(GET_TRACK_INFO_DIALOG);
						}
					}
				});
				break;
			}
			
			default:
			{
				dialog = super.onCreateDialog(id);
			}
		}
		return dialog;
	}

	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// TRACK_INFO_DIALOG fills the title and shows the artist, album, year, stream and
		// description sections only when their text is non-empty; GET_TRACK_INFO_DIALOG starts the
		// lookup suited to the track kind.
		super.onPrepareDialog(id, dialog);
		switch(id)
		{
			case TRACK_INFO_DIALOG:
			{
				if(showingTrackInfo && trackInfoView != null)
				{
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(textView != null)
					{
						// A null or empty title shows the no-title string.
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Each section hides its heading, divider and text together, so an empty field
					// leaves no blank heading behind.
					if(trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if(textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if(line != null)
						{
							line.setVisibility(View.GONE);
						}
						if(textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if(textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if(line != null)
						{
							line.setVisibility(View.GONE);
						}
						if(textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if(textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if(line != null)
						{
							line.setVisibility(View.GONE);
						}
						if(textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if(textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if(line != null)
						{
							line.setVisibility(View.GONE);
						}
						if(textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if(textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null)
							{
								// Posted so the scroll runs after the view has been laid out with
								// the new text.
								scrollView.post(new Runnable() 
								{ 
									@Override
						    		public final void run() 
						    		{ 
						    			scrollView.scrollTo(0, trackInfoScrollY); 
						    		} 
								});
							}
						}
					}
					else
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if(line != null)
						{
							line.setVisibility(View.GONE);
						}
						if(textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			
			case GET_TRACK_INFO_DIALOG:
			{
				final AudioItem item = pendingTrackInfoItem;
				if(item != null)
				{
					// Live streams are queried with StreamInfoTask unless their uri equals
					// lastBadHtml, in which case the dialog opens at once with empty metadata.
					if(item.type.isLiveStream())
					{
						// Shoutcast info
						if(isNewErrorHtml(item.uri))
						{
							pendingTrackInfoItem = item;
							StreamInfoTask.TrackListener listener = new Audio71279MetadataListener(this, item);
							StreamInfoTask task = new StreamInfoTask(listener);
							metadataTask = task;
							task.execute(new String[]{item.uri});
							break;
						}
						showTrackInfo(item, TrackMetadata.empty());
						break;
					}
					pendingTrackInfoItem = item;
					TrackInfoCallback listener = new Audio71279TrackInfoResultListener(this, item);
					// Asset tracks are read through an AssetFileDescriptor; every other track goes
					// to FileMetadataTask by uri.
					if(item.isAsset())
					{
						// Metadata of a file in the assets
						AssetMetadataTask task = new AssetMetadataTask(listener);
						metadataTask = task;
						try
						{
							String url = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Example: folder audio and uri a.mp3 give audio/a.mp3, while a null
							// or empty folder uses the uri alone.
							String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							// openFd throws IOException for a missing or compressed asset; the
							// catch then shows the dialog with empty metadata.
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							break;
						}
						catch(IOException e)
						{
							e.printStackTrace();
							metadataTask = null;
							pendingTrackInfoItem = null;
							if(uiHandler != null)
							{
								uiHandler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										showTrackInfo(item, TrackMetadata.empty());
									}
								});
							}
							break;
						}
					}
					FileMetadataTask task = new FileMetadataTask(listener);
					metadataTask = task;
					task.execute(new String[]{item.uri});
				}
				else
				{
					// With no pending item there is nothing to look up, so the progress dialog is
					// removed on the next message loop pass.
					if(uiHandler != null)
					{
						uiHandler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(GET_TRACK_INFO_DIALOG);
							}
						});
					}
				}
				break;
			}
		}
	}
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// Set current shuffle mode
	    MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
	    // The submenu entry matching the stored shuffle mode is checked; any mode other than
	    // SEQUENTIAL checks the on entry.
	    if(shuffleMode != null)
	    {
	        SubMenu shuffleSubMenu = shuffleMode.getSubMenu();
	    	if(shuffleSubMenu != null)
	    	{
    	        Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem shuffleItem = shuffleSubMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(shuffleItem != null)
                {
                    shuffleItem.setChecked(true);
                }
	    	}
	    }
	    
	    // Set current repeat mode
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if(repeatMode != null)
        {
            SubMenu repeatSubMenu = repeatMode.getSubMenu();
	    	if(repeatSubMenu != null)
	    	{
    	        Playlist.RepeatMode mode = getRepeatMode();
                // The off entry is the default; ONE_TRACK and ALL_TRACKS select single and all.
                int id = R.id.repeat_mode_off;
                switch(mode) 
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem repeatItem = repeatSubMenu.findItem(id);
                if(repeatItem != null)
                {
                    repeatItem.setChecked(true);
                }
	    	}
	    }
		return super.onPrepareOptionsMenu(menu);
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		int id = item.getItemId();
		// handled decides whether the superclass still sees the item; the shuffle entries change
		// the mode but leave it false.
		boolean handled = false;
		switch(id)
		{
			case R.id.refresh:
			{
			    // The scroll row is saved before expanding so the refreshed list can return to it.
			    saveListState();
			    expandPlaylist();   // forces refresh
                getEventName();
                getActivityTitleForAnalytics();
			    handled = true;
				break;
			}
				
			case R.id.stop:
			{
				if(audioService != null)
				{
					Intent service  = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(service);
				}
				handled = true;
				break;
			}

			case R.id.shuffle_mode_on:
			{			    
			    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off:
			{			    
			    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.repeat_mode_off:
			{
			    // The repeat entries do nothing without a playlist.
			    if(playlist != null) 
			    {
			        setRepeatMode(Playlist.RepeatMode.OFF, null);
			        handled = true;
			    }
				break;
			}

			case R.id.repeat_mode_single:
			{
			    if(playlist != null) 
			    {
			        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
				break;
			}

			case R.id.repeat_mode_all:
			{
			    if(playlist != null) 
			    {
			        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
				break;
			}

			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	            handled = true;
				break;
			}
				
			case R.id.share:
			{
				// Share text comes from the service's now-playing text when it has a track, from
				// this playlist's current item otherwise, and falls back to the listening_to
				// string with the app name.
				String msg = "";
				if(audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false)
					{
						msg = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					// Example: with now-playing text T and a remote item at uri U, msg is the
					// listening_to string formatted with T, a space, then U; without usable text
					// it is U alone.
					if(audioItem != null && audioItem.isRemote())
					{
						if(msg.length() > 0)
						{
							msg += " " + audioItem.uri;
						}
						else
						{
							msg = audioItem.uri;
						}
					}
				}
				else
				if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					msg = buildNowPlayingText(playlist.getCurrentItem());
				}
				if(msg.length() == 0)
				{
					msg = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(intent);
				handled = true;
				break;
			}

			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	
	//----------------------------------------------------------------------------------------------
	// Private methods
	//----------------------------------------------------------------------------------------------

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) 
    {
        // SHUFFLE gets the highlight tint; SEQUENTIAL and any other value get the plain shuffle
        // icon with the inactive tint.
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(indicator != null) 
        {
        	int color;
            switch(mode) 
    	    {
                case SEQUENTIAL:
            		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                	color = normalColor;
    	        	break;
        
                case SHUFFLE:
                	color = highlightColor;
    	        	break;

    	        default:
                	indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                	indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                	return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Sets the mode on this playlist and on the service's, reshuffles on SHUFFLE, stores it under
     * PLAYLIST_MODE and toasts. A matching service playlist is not shuffled again, which avoids
     * shuffling twice when both fields hold the same instance, as onServiceConnected arranges.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) 
    {
        if(playlist != null) 
        {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if(audioService != null) 
        {
        	servicePlaylist = audioService.getPlaylist();
        }
        if(servicePlaylist != null) 
        {
        	servicePlaylist.shuffleMode = mode;
            // Example: the service holds another playlist and the mode is SHUFFLE, so it is
            // shuffled too; with this playlist null, any service playlist is shuffled.
            if(mode == Playlist.ShuffleMode.SHUFFLE && ((playlist != null) ? servicePlaylist.matches(playlist) == false : true))
            {
            	servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) 
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) 
            {
                // loadSavedShuffleMode reads this key, so the choice outlives the activity.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0) 
        {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; ONE_TRACK and ALL_TRACKS end with the highlight
     * tint, OFF and any other value with the inactive one.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) 
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(indicator != null) 
        {
        	int color;
            switch(mode) 
    	    {
                case ALL_TRACKS:
            		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            		indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                	color = highlightColor;
    	        	break;
        
                case ONE_TRACK:
            		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                	color = highlightColor;
    	        	break;

                case OFF:
            		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                	color = normalColor;
    	        	break;

    	        default:
                	indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                	indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                	return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Applies the mode to the service and this playlist, updates the icon, stores it under
     * REPEAT_MODE and toasts when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) 
    {
        if(audioService != null) 
	    {
        	audioService.setRepeatMode(mode);
        }
        if(playlist != null) 
	    {
	        playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) 
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) 
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0) 
        {
            showToast(toastMessage);
        }
    }


    private Playlist.RepeatMode loadSavedRepeatMode()
    {
    	Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) 
        {
            // valueOf throws if the stored name is not a RepeatMode; a missing key gives OFF.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
    	// The stored value wins; playlist, service and OFF are used only when getPrefs yields
    	// null, because a missing key already defaults to OFF.
    	Playlist.RepeatMode mode = loadSavedRepeatMode();
    	if(mode == null)
    	{
    		if(playlist != null)
    		{
    			mode = playlist.repeatMode;
    		}
    		else
    		if(audioService != null)
    		{
    			mode = audioService.getRepeatMode();
    		}
    		else
            {
                mode = Playlist.RepeatMode.OFF;
            }
    	}
    	return mode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
    	Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) 
        {
            // valueOf throws if the stored name is not a ShuffleMode; a missing key gives
            // SEQUENTIAL.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }
    
    private Playlist.ShuffleMode getShuffleMode()
    {
        // The stored value wins; playlist, service and SEQUENTIAL are used only when getPrefs
        // yields null, because a missing key already defaults to SEQUENTIAL.
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if(mode == null)
        {
            if(playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else
            if(audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    
    
	/**
	 * Records the request, then asks for external storage write access, with an explanation first
	 * when the system suggests one; if already granted, it sets the sound at once and clears the
	 * pending fields. The permission answer comes back in onRequestPermissionsResult under the
	 * same request code.
	 */
	private void setRingtoneWithPermission(int requestCode, int position)
	{
		pendingRequest = requestCode;
		pendingPosition = position;
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) 
		{
			// Should we show an explanation?
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
			{
				// Show an explanation to the user asynchronously; the permission is requested if confirmed
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int id)
						{
							switch(id)
							{
								case DialogInterface.BUTTON_NEGATIVE:
								{
									// Cancelled
									pendingRequest = -1;
									pendingPosition = -1;
									break;
								}
								
								case DialogInterface.BUTTON_POSITIVE:
								{
									String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
									// pendingRequest is read at click time, when it still holds
									// this request's code.
									ActivityCompat.requestPermissions(Audio71279.this, permissions, pendingRequest);
									break;
								}
								
								default:
								{
									pendingRequest = -1;
									pendingPosition = -1;
								}
							}
						}

					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingRequest = -1;
							pendingPosition = -1;
						}
					});
			}
			else
			{
				// No explanation needed, we can request the permission
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// Permission already granted
			switch(requestCode)
			{
				case REQUEST_RINGTONE:
					setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
					break;
					
				case REQUEST_NOTIFICATION_SOUND:
					setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
					
				case REQUEST_ALARM_SOUND:
					setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingRequest = -1;
			pendingPosition = -1;
		}
	}
	 
	
	/**
	 * Below API 23 WRITE_SETTINGS is granted at install, so true is returned; from API 23 the user
	 * grants it through the system screen, which Settings.System.canWrite reports.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	 
	/**
	 * Stores the request, explains why, and on OK opens the system write-settings screen for this
	 * package; Cancel, back or any other button clears the pending fields.
	 */
	private void requestWriteSettingsPermission(int requestType, int position)
	{
		pendingRequest = requestType;
		pendingPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int id)
				{
					switch(id)
					{
						case DialogInterface.BUTTON_NEGATIVE:
						{
							// Cancelled
							pendingRequest = -1;
							pendingPosition = -1;
							break;
						}
						
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						}
						
						default:
						{
							pendingRequest = -1;
							pendingPosition = -1;
						}
					}
				}

			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingRequest = -1;
					pendingPosition = -1;
				}
			});
	}


	/**
	 * An empty grantResults array, which the platform delivers when a request is interrupted,
	 * counts as denied; the pending fields are cleared after every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) 
	{
		switch(requestCode) 
		{
			case REQUEST_RINGTONE:
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
                    setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			
			case REQUEST_NOTIFICATION_SOUND:
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
                    setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			
			case REQUEST_ALARM_SOUND:
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
                    setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingRequest = -1;
		pendingPosition = -1;
	}
	 
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The grant is read from canWriteSettings rather than resultCode. With it granted, the
		// saved request goes through setRingtoneWithPermission, which may still ask for storage
		// access.
		if(requestCode == REQUEST_WRITE_SETTINGS)
		{
			if(canWriteSettings())
			{
				if(pendingRequest != -1 && pendingPosition != -1)
				{
					setRingtoneWithPermission(pendingRequest, pendingPosition);
				}
			}
			else
			{
				pendingRequest = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	
	/**
	 * The playlist's current index is moved even when playback cannot start below; playing needs
	 * both an adapter item at the index and a bound service.
	 */
	private void playTrackAt(int index) 
	{
		Playlist currentPlaylist = playlist;
		if(currentPlaylist != null) 
		{
            currentPlaylist.setCurrentIndex(index); 
		}
		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
		if(item == null || audioService == null)
		{
			return;
		}
		// The service gets this playlist with auto-start off, then a play intent whose TRACK_INDEX
		// picks the row.
		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setAutoStart(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", index);
		startService(intent);
		// Cleared so setTrackTitle looks the title view up again.
		trackTitleView = null;
		// When not bound, the same play intent binds the service and onServiceConnected refreshes
		// the controls; otherwise they refresh now.
		if(serviceBound == false)
		{
			serviceStartRequested = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updatePlaybackUi();
		}
	}


	// Brings the audio service's playlist in line with a newly loaded playlist
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Hands a newly loaded playlist to the service while keeping the playing track. When the
		// service's playlist differs from this.playlist but matches the new one, the current index
		// comes from the service, or is found by item and then by uri, and is set on the new
		// playlist if valid. Playback state is copied and the new playlist installed without
		// auto-start.
		if(audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				Playlist.prepare();
				if(servicePlaylist.isEqualTo(playlist) == false)
				{
					if(servicePlaylist.matches(newPlaylist) == false)
					{
						// A service playing an unrelated playlist is left entirely alone,
						// including its playlist.
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// Example: service index 3 holds the playing item, so 3 is kept; if index 3
					// holds another item, the new playlist is searched for the current item, then
					// its uri, giving -1 when both fail.
					if(index == -1 || AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) == false)
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							// By item
							index = newPlaylist.indexOf(currentItem);
							// If it didn't work, try by URL
							if(index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's own current index.
					if(newPlaylist.isValidIndex(index))
					{
						// Set current index on the new playlist
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copy the current state to the new playlist
				newPlaylist.playbackState = audioService.getState();
			}
			// Set new playlist on the audio service without auto-starting
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	
	/**
	 * One listener serves both buttons, so callers tell OK from Cancel by the which argument; back
	 * or an outside touch goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, 
		DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}


    /**
     * A single Toast is reused and only its text replaced, so quick repeated changes update one
     * toast instead of queueing several.
     */
    private void showToast(String message)
	{
    	if(message != null && message.length() > 0)
    	{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
    	}
	}


	/**
	 * Pause shows only when playing and the service plays this playlist; the two buttons always
	 * take opposite visibility.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}
	
    
	/**
	 * statusText is kept even when the view is missing, so onSaveInstanceState can save the text
	 * and onCreate can show it again.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
    	if(trackTitleView == null)
    	{
    	    trackTitleView = (TextView)findViewById(R.id.track_title);
    	}
	    if(trackTitleView != null)
	    {
	    	trackTitleView.setText(text);
	    }
	}
	
    
	/**
	 * Views are found lazily and cached in fields; a layout without the view simply skips the
	 * update.
	 */
	private void setCurrentTime(String text)
	{
    	if(currentTimeView == null)
    	{
    	    currentTimeView = (TextView)findViewById(R.id.time_current);
    	}
	    if(currentTimeView != null)
	    {
	    	currentTimeView.setText(text);
	    }
	}
	
    
	private void setTotalTime(String text)
	{
    	if(totalTimeView == null)
    	{
    	    totalTimeView = (TextView)findViewById(R.id.time_total);
    	}
	    if(totalTimeView != null)
	    {
	    	totalTimeView.setText(text);
	    }
	}


	/**
	 * Used on the Stopped broadcast: the seek bar and current time go back to zero.
	 */
	private void resetProgress()
	{
		if(seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if(seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
    
    /**
     * Rebuilds the control strip from the service. When the service plays this playlist the bar
     * gets duration and position, the title is refreshed if it shows no track, and the progress
     * loop starts while playing; otherwise everything resets to 0:00 with the no-track title and
     * the list is redrawn.
     */
    private void updatePlaybackUi()
    {
		// Initialize seek bar
	    seekBar = (SeekBar)findViewById(R.id.seekbar);
	    // The seek bar is looked up on every call because onStop sets the field to null.
	    if(seekBar != null)
	    {
		    if(audioService != null && isPlayingCurrentPlaylist())
		    {
		        seekBar.setEnabled(true);
		        if(audioService.hasTrack())
		        {
		            // Max comes from getDuration, and positions from getCurrentPosition are set on
		            // the same scale.
		            seekBar.setMax(audioService.getDuration());
		            if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
		            {
		                setTrackTitle(audioService.getNowPlayingText());                
		            }
		            int seekbarProgress = audioService.getCurrentPosition();
		            if(seekbarProgress != -1)
		            {
		                seekBar.setProgress(seekbarProgress);
		    			setCurrentTime(formatTime(seekbarProgress));
		            }
		            else
		            {
		                seekBar.setProgress(0);
		    			setCurrentTime("0:00");
		            }
	    			int total = audioService.getDuration();
	    			setTotalTime(total != -1 ? formatTime(total) : "0:00");
		            if(audioService.isPlaying())
		            {
		                seekBar.postDelayed(progressUpdater, 1000);
		            }
		        }
		        else
		        {
		            seekBar.setProgress(0);
		        }
		        // A new listener is installed on each call; only user drags seek, and only on this
		        // playlist, while the time label follows the drag either way.
		        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
		        { 
		            @Override
		            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		            { 
		                if(fromUser && audioService != null) 
		                {
		                    if(isPlayingCurrentPlaylist())
		                    {
		                        audioService.seekTo(progress); 
		                    }
				            setCurrentTime(formatTime(progress));
		                }
		            } 
		            @Override
		            public final void onStartTrackingTouch(SeekBar seekBar) { }
		            @Override
		            public final void onStopTrackingTouch(SeekBar seekBar) { }
		        });
		        updatePlayPauseButtons(audioService.isPlaying());        
		    }
		    else
		    {
		        seekBar.setEnabled(false);
		        seekBar.setProgress(0);
		        updatePlayPauseButtons(false);
		        setCurrentTime("0:00");
		        setTotalTime("0:00");
		        setTrackTitle(getString(R.string.no_track));
		        stopStatusBlink();
	     		// Update playlist view
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
		    }
	    }
    }
	

    /**
     * Builds the analytics event name audio_event.
     */
    private static String getEventName()
    {
    	return ("Audio".toLowerCase() + "_" + "event");
    }
    
    
    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE, separate from the activity preferences used for the
     * scroll row.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", MODE_PRIVATE);
    }
    

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing file name and
	 * maximum age as extras; PlaylistManagerReceiver handles the LOADED and NOT_LOADED replies.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71279.PlaylistManager.action.LOAD", null, this, Audio71279_PlaylistManager.class);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71279_playlist.json");
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
    
    
	/**
	 * Builds a playlist carrying the same id, modes and owner as onCreate but no resource arrays,
	 * parks it as the manager's current playlist, then asks the manager to expand from the four
	 * arrays and save to the same file.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71279.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio71279_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio71279/playlist_496147_504518_71279";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio71279_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71279_track_files);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71279_track_titles);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71279_track_descriptions);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71279_track_types);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71279_playlist.json");
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		showRefreshProgress();
	}
    
    
    /**
     * The playlist travels through the manager's static slot, not the intent, so
     * setCurrentPlaylist must run before the service is started.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71279.PlaylistManager.action.SAVE", null, this, Audio71279_PlaylistManager.class);
        saveIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71279_playlist.json");
        Audio71279_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
    
    
    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll row. With the service bound this is, beside onServiceConnected, where launch-time
     * auto-play happens, under the same stopped-or-paused-elsewhere rule; the flags are cleared so
     * it runs once.
     */
    private void refreshAdapter()
    {
        if(playlistView == null)
        {
            return;
        }
        if(playlistView.getAdapter() == null)
        {
            // The activity serves as context and as both listener interfaces; the row layout is
            // specific to this screen.
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio71279));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        // If there's a playlist...
        if(playlist != null)
        {
            // ...and there's an audio service...
            if(audioService != null)
            {
                if(autoPlayTrack >= 0)
                {
        			boolean playingThis = playlist.matches(audioService.getPlaylist());
                	if(audioService.isStopped() || (audioService.isPaused() && playingThis == false))
                	{
                		playTrackAt(autoPlayTrack);
                	}
                    autoPlayTrack = -1;    // do once only
                }
                else
                if(autoPlayOnStart)
                {
        			boolean playingThis = playlist.matches(audioService.getPlaylist());
                	if(audioService.isStopped() || (audioService.isPaused() && playingThis == false))
                	{
                		playTrackAt(0);
                	}
                }
                autoPlayOnStart = false;    // do once only
            }
        }
    }
    
    
	/**
	 * listIndex defaults to 0, so a first run starts at the top.
	 */
	private void restoreListScroll()
	{
		// Restore saved position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// The ad slot is filled again once the superclass reports a delayed ad load.
		AdHelper.loadAd(this,(LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	
	/**
	 * Needs currentTimeView; until setCurrentTime has found it, the blinker is left running
	 * untouched.
	 */
	private void stopStatusBlink()
	{
	    if(statusBlinker != null && currentTimeView != null)
	    {
    		statusBlinker.stop();
    		currentTimeView.setVisibility(View.VISIBLE);
	    }
	}
	

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE rules it out.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}


	/**
	 * False for a null or empty name or an unbound cache service; otherwise checks that the file
	 * exists at the service's path.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0
			&& new File(cacheService.getFilePath(fileName)).exists();
	}
	

	/**
	 * Checks in order: mounted external storage, a playlist, a valid row, a non-live track, and
	 * telephony for the ringtone type; the first failing check shows its toast. On success
	 * SetRingtoneService receives the item, folder and type.
	 */
	private void setRingtoneFromItem(int position, int ringtoneType)
	{
        if(isExternalStorageMounted())
        {
        	if(playlist != null)
        	{
        		AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        		if(item != null)
        		{
                    if(item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, 
                        	getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
        			else if(hasTelephony() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        	        {
        	            // No ringtone on devices without telephony
        	            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        	        }
        	        else
	                {
        	        	Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        	        	ringtoneIntent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
        	        	ringtoneIntent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        	        	ringtoneIntent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        	        	startService(ringtoneIntent);
                    }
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
        }
        else
        {
     		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
	        		getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
	}
	

    /**
     * Only MEDIA_MOUNTED counts; read-only media reports MEDIA_MOUNTED_READ_ONLY and is refused.
     */
    private static boolean isExternalStorageMounted()
    {
	    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    
	/**
	 * Any type other than alarm, notification or ringtone throws IllegalArgumentException; the
	 * callers here pass only those three.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String typeName = null;
		switch(ringtoneType)
		{
			case RingtoneManager.TYPE_ALARM:
			{
				typeName = getString(R.string.alarm_sound);
				break;
			}
			
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				typeName = getString(R.string.notification_sound);
				break;
			}
			
			case RingtoneManager.TYPE_RINGTONE:
			{
				typeName = getString(R.string.ringtone);
				break;
			}
			
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return typeName;
	}
	

	/**
	 * Formats a track as title (artist, album, year) with empty parts left out, appends the uri
	 * for remote items, and uses the uri alone without a title; the result always goes through the
	 * listening_to string. Example: title T, no artist, album A, year Y gives T (A, Y); with only
	 * a year it is T (Y).
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String msg = "";
		if(audioItem != null)
		{
			String title = audioItem.title;
			// If there's a title...
			if(title != null && title.length() > 0)
			{
				// Build optional track info string
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if(haveArtist || haveAlbum || haveYear)
				{
					msg += title + " (";
					if(haveArtist)
					{
						msg += artist;
						if(haveAlbum)
						{
							msg += ", " + album;
						}
						if(haveYear)
						{
							msg += ", " + year;
						}
					}
					else
					if(haveAlbum)
					{
						msg += album;
						if(haveYear)
						{
							msg += ", " + year;
						}
					}
					else
					{
						msg += year;
					}
					msg += ")";
				}
				else
				{
					msg += title;
				}
				if(audioItem.isRemote())
				{
					if(msg.length() > 0)
					{
						msg += " ";
					}
					msg += audioItem.uri;
				}
			}
			else
			{
				// With no title the uri stands in; an empty uri leaves msg empty.
				title = audioItem.uri;
				if(title != null && title.length() > 0)
				{
					msg += audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, msg);
	}
	

    /**
     * TimeFormatter does the formatting; elsewhere 0:00 is the text shown when no position is
     * known.
     */
    private static String formatTime(int ms)
    {
    	return TimeFormatter.format(ms);
    }
    
	
}

/*
 * Shows a list of audio tracks and drives a separate playback service. The service is bound in
 * onStart, and its progress comes back through local broadcasts. At creation the playlist is
 * either built at once from resource arrays or requested from a playlist manager service, which
 * loads or rebuilds a saved JSON list. Each manager broadcast then replaces the playlist field and
 * hands the new list to the playback service. Shuffle and repeat choices are stored in shared
 * preferences and copied onto both this screen's playlist and the service's playlist. Long-press
 * actions set system sounds through a two-step permission flow, share, manage cached downloads,
 * and open a track details dialog that background metadata tasks fill in.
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

public class Audio71258 extends AndromoActivity 
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;

	// activity communicates with audio service through broadcasts
	private AudioServiceReceiver audioReceiver;
	
	// activity uses set ringtone service to handle setting device ringtone
	private SetRingtoneReceiver ringtoneReceiver;
	
	// activity listens for events from playlist manager
	private PlaylistManagerReceiver playlistReceiver;
	
	// broadcast manager allows activity to register for and unregister broadcast receiver
	private LocalBroadcastManager broadcastManager;
	
	
	// constants for dialogs	
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Dialog ids for showDialog and removeDialog: TRACK_INFO_DIALOG shows gathered details, while
	 * GET_INFO_DIALOG is the progress dialog whose preparation in onPrepareDialog starts the
	 * metadata task.
	 */
	private static final int GET_INFO_DIALOG = 3;
	
	
	// keep track of which file permission we need
	private int pendingPermissionCode = -1;
	/**
	 * Together with pendingPermissionCode, this carries a request across the asynchronous settings
	 * screen and runtime permission prompt; it holds the playlist position passed from
	 * onContextItemSelected, and -1 in either field means nothing is pending.
	 */
	private int pendingTrackType = -1;
	
	/**
	 * Replaced whenever the playlist manager reports a loaded or expanded list, and swapped for
	 * the service's own object on bind when the two lists match, so this screen and the service
	 * then share one current index.
	 */
	private Playlist playlist;
	
	/**
	 * Overwritten from PodcastPreferences in every onStart, so the initial STREAM only lasts until
	 * the screen first starts.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	
	// save the current list position whenever the activity is paused
	private static String LIST_INDEX = "listIndex";
	
	// menu item that we need to animate while refresh is in progress
	private MenuItem refreshItem;

	/**
	 * A single Toast is reused, so a fast run of shuffle or repeat taps replaces the shown text
	 * instead of queuing one toast per tap.
	 */
	private Toast toast = null;

	// color used for the active controls
	private int activeColor = 0xdfffffff; 
	
	// some views use a different color when not active
	private int inactiveColor = 0xdfffffff;
	
	// used to animate refresh icon during playlist refresh
	private boolean needRefreshAction;
	/**
	 * Set when startRefreshAnimation runs before the refresh menu item exists; onCreateOptionsMenu
	 * then starts the animation, and the flag is saved across recreation under
	 * START_PROGRESS_WHEN_ACTION_READY.
	 */
	private boolean refreshPending;
	
	private boolean cacheBound;
	/**
	 * Connection for the cache service. On connect it calls load with the shared cache file name
	 * and then mergeAndDelete with this screen's file name; on disconnect it clears cacheSession
	 * and leaves cacheService set.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			
			cacheService.load("audio_cache.dat");
			cacheService.mergeAndDelete("Audio71258_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheSession = null;
		}
	};
	
	// color of the music controls toolbar
	private int toolbarColor;
	
	// handle for cache state task -- an async task that iterates over the playlist and 
	// updates item cache state.
	private Audio71258.CacheStateTask cacheTask;
	/**
	 * Background pass over the playlist that brings cache entries back in line with files on
	 * storage and with the service's playback state. owner must be set before execute, because
	 * doInBackground dereferences it with no null check. The Boolean result tells onPostExecute
	 * whether any entry changed, so the list is only redrawn when needed.
	 */
	final class CacheStateTask extends AsyncTask {
		Audio71258 owner;
		
		@Override
		protected Object doInBackground(Object[] args) {
			boolean changedState = false;
			
			if (owner.playlist != null && owner.cacheService != null) {

				// Both settings are read once per run; if caching is off, withSD is false and
				// every entry flagged as downloaded is treated as missing.
				boolean withSD = CacheSettings.isCacheEnabled();
				boolean checkQueue = CacheSettings.isAutoDownloadEnabled();

				if (owner.audioService != null) {
					// When the service plays a different list, AudioItem.empty() stands in for the
					// current item, so wasPlaying stays false for every row and all PLAYING or
					// STREAMING marks are cleared below.
					boolean playingPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
					
					AudioItem audioItem = playingPlaylist? owner.audioService.getCurrentItem() : AudioItem.empty();
		
					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {	
						AudioItem item = owner.playlist.getItem(i);
						
						if (item != null) {
							String uri = item.uri;
							
							boolean wasPlaying = item.isSameAs(audioItem);
							
							// if item found in cache, see if it should still be flagged
							if (owner.cacheService.contains(uri)) {
								CacheItem cacheItem = owner.cacheService.getItem(uri);
								
								// A downloaded flag survives only if caching is enabled and the
								// named file still exists; otherwise the flag is dropped so the
								// row no longer offers offline playback.
								if (cacheItem.downloaded) {
									if (!(withSD && owner.isCachedFileAvailable(cacheItem.fileName))) {
										// file no longer exists
										owner.cacheService.setDownloaded(uri, false);
										changedState = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (withSD && owner.isCachedFileAvailable(cacheItem.fileName)) {
										owner.cacheService.setDownloaded(uri, true);
									} else {
										owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									
									changedState = true;
								}
								
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, a QUEUED entry has its download
								// restarted, but only for remote tracks that are not live streams,
								// since a live stream has no finite file to fetch.
								if (checkQueue && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										owner.cacheService.downloadSimple(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingPlaylist || !wasPlaying)) {
									owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changedState = true;
								}						
							}
							
							// if service has current item, make sure it has correct state
							if (playingPlaylist && wasPlaying) {
								CacheItem.CacheState newState;
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!owner.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								
								owner.cacheService.setStatus(uri, newState);
								changedState = true;
							}
						}
					}
					
				} else {
					// Without a bound playback service, only the downloaded flags are reconciled;
					// playback states are left untouched because there is nothing to compare them
					// with.
					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
		
						AudioItem item = owner.playlist.getItem(i);
						
						if (item != null) {
							String uri = item.uri;
							// if item found in cache, see if it should still be flagged
							if (owner.cacheService.contains(uri)) {
								CacheItem cacheItem = owner.cacheService.getItem(uri);
								
								if (cacheItem.downloaded) {
									if (withSD && owner.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									owner.cacheService.setDownloaded(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (withSD && owner.isCachedFileAvailable(cacheItem.fileName)) {
										owner.cacheService.setDownloaded(uri, true);
									} else {
										owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changedState = true;
							}
						}
					}
				}
			}
			
			// The flag is boxed because this raw AsyncTask passes its result as an Object to
			// onPostExecute, which unboxes it again.
			Boolean result = changedState;
			return result;
		}
		
		@Override
		protected void onCancelled() {
		}
		
		@Override
		protected void onPostExecute(Object result) {
			Boolean changedState = (Boolean)result;
			
			// A cancelled task never redraws, and a null recycler view is skipped, so a task that
			// finishes late after onStop cannot touch the list.
			if (!isCancelled() && changedState && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Turns playback service broadcasts into UI updates; it is registered in onStart and
	 * unregistered in onStop, so updates only arrive while the screen is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver 
	{	
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();

			// ignore broadcasts if the service is not playing this playlist
			if (!isPlayingPlaylist()) {
				return;
			}
			
			if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
				
				String s = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
				// Enum valueOf throws if the STATE extra is missing or not a constant name, so the
				// service must send one of the PlaybackState names.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
				switch (state) {
				// Preparing resets progress to zero and shows the pause button early, so the
				// controls respond before audio actually starts.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					resetSeekBar();
					updatePlayButtons(false);
					stopBlinking();
					// On Stopped the title is cleared, except when it already shows the no-track
					// placeholder, which is kept.
					if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayButtons(false);
					// Paused makes the current time blink; each other state stops the blinker so
					// the time is left visible.
					startBlinking();
					break;
				default:
					break;
				}
				
				// Rows draw their own play state, so the whole list is redrawn after every state
				// change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
		
			} else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
				
				if (seekBar != null) {
					// The position is in milliseconds, the same unit updatePlaybackUi uses for the
					// seek bar maximum, so it can be applied to the bar directly.
					int seekPos = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
				
			} else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				
				String text = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
				// Empty or missing text shows the no-track placeholder. Non-empty text is blanked
				// if the service has already stopped and the title is not the placeholder, so a
				// late broadcast cannot put a stale title back.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					// clear the text if the service has stopped
					if (audioService != null 
							&& audioService.getState() == AudioService.PlaybackState.Stopped 
							&& statusText != null
							&& statusText.equals(getString(R.string.no_track)) == false) {
						
						text = "";
					}
				}
				
				setTrackTitle(text);
				
			} else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)) {
				
			} else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
				
				// A null message is ignored; any other message replaces the track title until the
				// next title update.
				String error = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	// uri of the stream for which the last metadata request failed
	volatile String lastHtml;
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver 
	{	
		@Override
		public void onReceive(Context context, Intent intent) 
		{
		}
	}


	
	public class SetRingtoneReceiver extends BroadcastReceiver 
	{	
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();

			if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) 
			{
				
			} else if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action)) {
				
			}
		}
	}
	
	/**
	 * Handles replies from the playlist manager service; the LOADED and EXPANDED branches both
	 * swap in the manager's current playlist and pass it on to the playback service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver 
	{	
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();

			if ("com.pridetia.quranaudiolengkap30juz.Audio71258.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) 
			{
				// isPlaying is true when the service has no playlist yet, so it gets the new one,
				// or when its playlist matches the old list; with no bound service it stays false,
				// which also keeps the audioService calls below from running on null.
				boolean isPlaying = false;
				if (audioService != null) {
					isPlaying = audioService.getPlaylist() != null? audioService
							.getPlaylist().matches(playlist) : true;
				}
				
				// Modes are read before the swap so the incoming list takes the stored shuffle and
				// repeat settings rather than whatever the loaded data carried.
				Playlist.RepeatMode repeatMode = Audio71258.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio71258.this.getShuffleMode();
				Playlist newPlaylist = Audio71258_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// showPlaylistAfterLoad runs before the adapter refresh so the new list's
					// current index already points at the service's playing track when the rows
					// are drawn.
					showPlaylistAfterLoad(playlist);
					refreshPlaylistView();
					
					updateIndicators();
					
					// Only the LOADED branch re-saves; after expansion the manager was already
					// asked to save, through SAVE_AFTER_EXPANDING in expandPlaylist.
					savePlaylist();
					
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					updatePlaybackUi();
					
					// updatePlaybackUi does not start blinking, so a paused track of this list
					// needs the blinker restarted here.
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				
			} else if ("com.pridetia.quranaudiolengkap30juz.Audio71258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				
				// expand playlist to get refreshed list of tracks
				expandPlaylist();
				
			} else if ("com.pridetia.quranaudiolengkap30juz.Audio71258.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				
				boolean isPlaying = false;
				if (audioService != null) {
					isPlaying = audioService.getPlaylist() != null? audioService
							.getPlaylist().matches(playlist) : true;
				}
				
				Playlist.RepeatMode repeatMode = Audio71258.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio71258.this.getShuffleMode();
				Playlist newPlaylist = Audio71258_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					showPlaylistAfterLoad(playlist);
					refreshPlaylistView();
					
					updateIndicators();
					
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
				}
				
				// The spinner stops even when the manager returned no playlist, so a failed
				// expansion does not leave it running.
				stopRefreshAnimation();
								
			} else if ("com.pridetia.quranaudiolengkap30juz.Audio71258.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
				// nothing to do
				
			} else if ("com.pridetia.quranaudiolengkap30juz.Audio71258.PlaylistManager.broadcast.ERROR".equals(action)) {
				
				// Only ERROR_EXPANDING stops the spinner; other statuses are ignored, and an
				// unknown status name makes valueOf throw.
				String statusString = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}


	/**
	 * Inflated by onCreateDialog for TRACK_INFO_DIALOG and filled by onPrepareDialog from the
	 * trackInfo fields below.
	 */
	private View trackInfoView;
	
	// title of the track info dialog
	String trackInfoTitle;
	
	// details shown in the track info dialog
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Vertical scroll of the details dialog; read from the scroll view in onSaveInstanceState,
	 * restored in onCreate, reapplied after preparing the dialog, and reset to 0 for each newly
	 * shown track.
	 */
	int trackInfoScrollY;

	
	/**
	 * Builds share text as the title followed by whichever of artist, album and year are
	 * non-empty, in parentheses and comma-separated, then the uri for remote items. For example,
	 * title "A", artist "B", no album and year "2001" on a local file give "A (B, 2001)". With no
	 * title, only the uri is used, and the result is always wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem audioItem) {
		String result = "";
		
		if (audioItem != null) {
			String description = audioItem.title;
			if (description != null && description.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if (hasArtist || hasAlbum || hasYear) {
					description = description + " (";
					
					if (hasArtist) {
						description = description + artist;
						if (hasAlbum) {
							description = description + ", " + album;
						}
						if (hasYear) {
							description = description + ", " + year;
						}
					} else if (hasAlbum) {
						description = description + album;
						if (hasYear) {
							description = description + ", " + year;
						}
					} else {
						if (hasYear) {
							description = description + year;
						}
					}
					
					description = description + ")";
				}
				
				if (audioItem.isRemote()) {
					if (description.length() > 0) {
						description = description + " ";
					}
					description = description + audioItem.uri;
				}
				
				result = description;
			} else {
				// if no title, show the uri as the item description
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					result = audioItem.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, result);
	}
	
	
	public static final String STATUS_TEXT = "StatusText";
	private String statusText;
	
	/**
	 * Set when the resource arrays describe a list the manager must expand; it decides between
	 * loading and building in onCreate, and between saving and reloading in onStop and onRestart,
	 * and survives recreation.
	 */
	private boolean playlistExpandable;
	
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	// track requested through the intent, played once the service is bound
	private int autoPlayTrack = -1;
	/**
	 * autoPlayTrack comes from the AutoPlayTrack intent extra only on a fresh creation;
	 * autoPlayOnStart is true on a fresh creation unless the launch came from a notification.
	 * Whichever is set is cleared once it has been acted on.
	 */
	private boolean autoPlayOnStart;
	
	/**
	 * Set when the platform asks for a non-configuration instance, which happens during a
	 * configuration change, and cleared again in onPause.
	 */
	private boolean configChanging;

	
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private TextView titleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	
	/**
	 * Recorded once in onCreate from the default display; -1 means the display could not be read.
	 */
	private int displayRotation = -1;
	
	private boolean serviceBound = false;
	/**
	 * serviceStarted marks that bindService has already been called, so onStart does not bind a
	 * second time before the connection callback arrives; onStop clears both flags after
	 * unbinding.
	 */
	private boolean serviceStarted = false;
	
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) 
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			
			// The UI is refreshed first so the controls reflect whatever the service is already
			// doing before the playlist is reconciled.
			updatePlaybackUi();
			if (audioService != null && isPlayingPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			
			if (playlist != null && audioService != null) {
				Playlist updatePlaylist = audioService.getPlaylist();
				
				// A non-empty service playlist is adopted only when it matches this one; a
				// different list is left alone so playback from another screen continues. An empty
				// or missing service playlist receives this screen's list.
				if (updatePlaylist != null && updatePlaylist.size() != 0) {
					if (playlist.matches(updatePlaylist)) {
						// service playlist matches ours, so use the service's copy
						playlist = updatePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(updatePlaylist);
						}
					}
				} else {
					// service has no playlist, so hand it ours
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0; 
					audioService.setAutoStart(false);
				}
				
				// a track requested by the intent wins over the plain start-of-list autoplay. Both
				// flags are cleared so refreshPlaylistView does not play again. As there, autoplay
				// only starts when the service is stopped, or paused on a different playlist.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (canAutoPlay) {
						playTrackAt(0);
					}
					autoPlayOnStart = false;
				}
			}			
			
			// The indicators are redrawn because getShuffleMode and getRepeatMode can fall back to
			// service values once a service is bound.
			updateIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) 
		{
			serviceBound = false;
		}
	};
	
	private AudioCacheService cacheService;
	private CacheSession cacheSession;
	
	private AudioService audioService;

	/**
	 * Shuffle and repeat modes live in this named preferences file, shared by anything using the
	 * same name, while the list position goes to this activity's own getPreferences file.
	 */
	private SharedPreferences getAppPreferences() {
		String prefsName = AUDIO_ACTIVITY_PREFERENCES;
		int mode = MODE_PRIVATE;
		
		SharedPreferences prefs = getSharedPreferences(prefsName, mode);
		return prefs;
	}
	
	private static final String AUDIO_ACTIVITY_PREFERENCES = 
		"com.pridetia.quranaudiolengkap30juz.AudioActivity";

	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	
	/**
	 * The stored preference wins. Because loadSavedShuffleMode defaults to SEQUENTIAL when the key
	 * is absent, the playlist, service and SEQUENTIAL fallbacks are used only when the preferences
	 * object is null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}
	
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			// A stored string that is not a ShuffleMode name makes valueOf throw, so this key must
			// only be written with shuffleMode.name() as setShuffleMode does.
			String s = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(s);
		}
		
		return shuffleMode;
	}
	
	/**
	 * Same lookup order as getShuffleMode: the stored value first, and the playlist, service or
	 * OFF only if the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}
	
	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			String s = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(s);
		}
		
		return repeatMode;
	}
	

	/**
	 * Saves the first fully visible row. findFirstCompletelyVisibleItemPosition returns -1 when no
	 * row fits completely, for example on an empty list or with a row taller than the view, and
	 * that is stored as 0. It also records the playlist's playback state name and current index.
	 */
	private void saveListPosition() {
		
		if (layoutManager != null) {
			// get first completely-visible item and save position. 
			// If could not determine item, set index to 0
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX, listIndex);
					
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					// commit writes synchronously, so the position is on disk by the time onPause
					// returns.
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Scrolls to the stored row, or to row 0 if nothing was saved; it is called after each adapter
	 * setup in refreshPlaylistView.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	public static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	public static final String TRACK_INFO_DIALOG_SHOWN = "ShowingTrackInfo";
	public static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	public static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	public static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	public static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	public static final String TRACK_INFO_YEAR = "TrackInfoYear";
	public static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	public static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	/**
	 * Bundle keys for the state saved in onSaveInstanceState and read back in onCreate.
	 */
	public static final String LAST_BAD_HTML = "LastBad7Html";
	
	// true if the cached file for the given name exists on storage
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	// makes the service use the newly loaded playlist, keeping the current track selected
	private void showPlaylistAfterLoad(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (servicePlaylist != loadedPlaylist) {
					if (!servicePlaylist.matches(loadedPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = loadedPlaylist.indexOf(item);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				loadedPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * True only when a service is bound, this screen has a playlist, and the service's playlist
	 * matches it; most UI updates are gated on this.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}
	
	/**
	 * Before API 23 the system-settings write access is granted at install time, so only newer
	 * systems need the settings screen.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} 
		
		return result;
	}
	
	/**
	 * A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE, as
	 * on a device with no phone radio, returns false, which hides and blocks the ringtone action.
	 */
	private boolean hasTelephony() {
		TelephonyManager t = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return null == t || t.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
	    return Environment.MEDIA_MOUNTED.equals(state);
	}

	
	private static final int MEDIA_PERMISSION_REQUEST_SETTINGS = 50;
	private static final int MEDIA_PERMISSION_REQUEST_RINGTONE = 1;
	private static final int MEDIA_PERMISSION_REQUEST_NOTIFICATION = 2;
	/**
	 * Codes 1 to 3 double as runtime permission request codes and select the sound type in
	 * onRequestPermissionsResult; 50 is the activity result code for the write-settings screen.
	 */
	private static final int MEDIA_PERMISSION_REQUEST_ALARM = 3;
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Resolved once in onCreate and used to name the app in the share text when nothing more
	 * specific is available.
	 */
	int appLabelId = -1;
	
	// update indicator image based on current playlist shuffle state
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			boolean visible = true;
			int color = activeColor;
			switch (shuffleMode) {
			case SEQUENTIAL:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				
				break;
			default:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				visible = false;
				break;
			}
			
			if (visible) {
				image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
		}
	}
	
	/**
	 * Both this screen's playlist and the service's playlist get the new mode. With SHUFFLE, this
	 * list is shuffled first, and the service list is shuffled only when hasSameOrder reports a
	 * different order from it, or when this screen has no list. The mode is then stored, and menu
	 * callers pass a null message so no toast appears.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist loadedPlaylist = null;
		if (audioService != null) {
			loadedPlaylist = audioService.getPlaylist();
		}
		
		if (loadedPlaylist != null) {
			loadedPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (loadedPlaylist.hasSameOrder(playlist) == false) {
						loadedPlaylist.shuffle();
					}
				} else {
					loadedPlaylist.shuffle();
				}	
			}
		}
		
		updateShuffleIndicator(shuffleMode);
		
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	// update indicator image based on current playlist repeat state
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		final ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			boolean visible = true;
			int color = activeColor;
			switch (repeatMode) {
			case ONE_TRACK:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				break;
			case ALL_TRACKS:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				break;
			case OFF:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			default:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				visible = false;
				break;
			}
			
			if (visible) {
				image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
			
		}
	}
	
	/**
	 * The service is told first, then this playlist, and the choice is stored so getRepeatMode
	 * returns it on later reads and after restarts.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);
		
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, ad);
	}
	
	/**
	 * Empty or null text shows nothing; otherwise the shared toast's text is replaced and shown
	 * again.
	 */
	private void showToast(String s) {
		if (s != null && s.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
		
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}
	
	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument; the cancel
	 * listener covers dismissal by back press or an outside tap, so every exit path is reported.
	 */
	private void showConfirmDialog(
			String message, 
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		
		new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	/**
	 * Records the pending request, then asks for confirmation. OK opens the system write-settings
	 * screen for this package with result code 50, and onActivityResult continues from there.
	 * Cancel or dismissal clears the pending values.
	 */
	private void requestSettingsPermission(int requestCode, int trackType) {
		pendingPermissionCode = requestCode;
		pendingTrackType = trackType;
		
		DialogInterface.OnClickListener runnable = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					Uri uri = Uri.parse("package:com.pridetia.quranaudiolengkap30juz");
					intent.setData(uri);
					startActivityForResult(intent, MEDIA_PERMISSION_REQUEST_SETTINGS);
					
					break;
				default:
					pendingPermissionCode = -1;
					pendingTrackType = -1;
				}
			}
		};
		
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface arg0) {
				pendingPermissionCode = -1;
				pendingTrackType = -1;
			}
		};
		
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, runnable, cancelListener);		
	}

	/**
	 * Storage permission step. If it is already granted, the sound is set at once and the pending
	 * values are cleared. If a rationale is due, a confirm dialog asks first and OK requests with
	 * the stored code. Otherwise the system prompt is shown directly. Prompt results arrive in
	 * onRequestPermissionsResult, which reads pendingTrackType as the track position.
	 */
	private void requestWritePermission(int permissionCode, int trackType) {
		pendingPermissionCode = permissionCode;
		pendingTrackType = trackType;
		
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (shouldShowRationale) {
				DialogInterface.OnClickListener runnable = new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio71258.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionCode);
							break;
						default:
							pendingPermissionCode = -1;
							pendingTrackType = -1;
						}
					}
				};
				
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface arg0) {
						pendingPermissionCode = -1;
						pendingTrackType = -1;
					}
				};
				
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, runnable, cancelListener);
				
			} else {
                // No need to show dialog, just ask for the permissions
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionCode);
				
			}
		} else {
			// Permission has already been granted
			switch (permissionCode) {
			case MEDIA_PERMISSION_REQUEST_RINGTONE:
				startSetAsSound(trackType, RingtoneManager.TYPE_RINGTONE);
				break;
			case MEDIA_PERMISSION_REQUEST_NOTIFICATION:
				startSetAsSound(trackType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case MEDIA_PERMISSION_REQUEST_ALARM:
				startSetAsSound(trackType, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			
			pendingPermissionCode = -1;
			pendingTrackType = -1;
		}
	}
	
	/**
	 * The pause button replaces the play button only when playback is on and the service plays
	 * this list; in all other cases the play button is shown. Buttons are looked up lazily because
	 * onStop can leave them unset.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean showPauseButton = playing && isPlayingPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * When real metadata is present (not null and not the object TrackMetadata.empty() returns,
	 * compared by reference), the stream title is added after two line separators, and online
	 * status, listeners, peak, maximum and bitrate are joined one per line. Artist, album and year
	 * are always blanked, so those sections stay hidden in the dialog.
	 */
	private void setTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
		String shoutcast;
		
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String line = System.getProperty("line.separator");
			
			trackInfoTitle = metadata.getStreamTitle().length() > 0
					? audioItem.title + line + line + metadata.getStreamTitle()
					: audioItem.title;
			
			shoutcast = getString(metadata.online != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline);
			shoutcast = shoutcast + line + getString(R.string.metadata_current_listeners,
					metadata.currentListeners, metadata.uniqueListeners);
			shoutcast = shoutcast + line + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
			shoutcast = shoutcast + line + getString(R.string.metadata_max_listeners, metadata.maxListeners);
			shoutcast = shoutcast + line + getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = audioItem.title;
			shoutcast = "";
		}
		
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}
	
	/**
	 * Created during field setup on the main thread, so posted runnables run on the UI thread even
	 * when metadata callbacks arrive from elsewhere.
	 */
	private final Handler handler = new Handler();
	
	boolean showingTrackInfo;
	
	/**
	 * Clears the task fields at once so the progress dialog's cancel listener and
	 * onSaveInstanceState no longer see a running fetch. The dialog swap is posted, so it happens
	 * on the UI thread after the current call returns.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
		
		infoTask = null;
		pendingItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					
					removeDialog(GET_INFO_DIALOG);
					
					setTrackInfo(audioItem, metadata);
					
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
				}
			});
		}
	}

	/**
	 * A null uri is never new; a uri equal to lastHtml skips the network fetch, and the dialog
	 * shows empty metadata instead.
	 */
	private boolean isNewMetadata(String itemUri) {
		return itemUri != null && !itemUri.equals(lastHtml);
	}
	
	
	/**
	 * For TRACK_INFO_DIALOG, each section's heading, divider and text are shown together only when
	 * that field is non-empty, and otherwise hidden together. For GET_INFO_DIALOG the metadata
	 * task starts here, so each preparation of that dialog with a pendingItem starts a new task.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case TRACK_INFO_DIALOG:
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text); 
				if (textView != null) {
					String info = trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle : getString(R.string.track_has_no_title);				
					textView.setText(info);
				}
				
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text); 
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text); 
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text); 
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text); 
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text); 
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							
							// The scroll is posted so it runs after layout, when the description's
							// height is known and the saved offset can be reached.
							scrollView.post(new Runnable() {
								@Override
							    public void run() {
							    	scrollView.scrollTo(0, trackInfoScrollY);
							    }
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}

			break;
		case GET_INFO_DIALOG:
			if (this.pendingItem != null) {
				
				AudioItem audioItem = pendingItem;
				// Live streams are queried over the network for stream metadata, while files and
				// assets are read for their tags.
				if (audioItem.type.isLiveStream()) {
					String itemUri = audioItem.uri;
					if (isNewMetadata(itemUri)) {
						pendingItem = audioItem;
						StreamInfoTask.TrackListener metadCallback = new TrackDownloadListener(this, audioItem);

						StreamInfoTask streamPlayTask = new StreamInfoTask(metadCallback);
						infoTask = streamPlayTask;
						streamPlayTask.execute(new String[]{itemUri});
					} else {
						showTrackInfo(audioItem, TrackMetadata.empty());
					}
				} else {
					pendingItem = audioItem;
					TrackInfoCallback fileCallback = new Audio71258TrackInfoHandler(this, audioItem);
					
					// built-in asset files are read through the asset manager
					if (audioItem.isAsset()) {
		        		AssetMetadataTask task = new AssetMetadataTask(fileCallback);
						infoTask = task;
				        try {
				        	String filePath = audioItem.uri;
							
							// Asset paths are relative to the playlist folder: folder "audio" and
							// uri "a.mp3" open "audio/a.mp3", while an empty or null folder leaves
							// the uri as is.
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								filePath = folder + "/" + filePath;
							}
							
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
				        } catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							
							if (handler != null) {
								final AudioItem errorItem = audioItem;
								handler.post(new Runnable() {
									@Override
									public void run() {
										
										removeDialog(GET_INFO_DIALOG);
										
										showTrackInfo(errorItem, null);
									}
								});
							}
						}
					} else {
		        		FileMetadataTask task = new FileMetadataTask(fileCallback);
						infoTask = task;
				        task.execute(new String[]{audioItem.uri});
					}
				}
			} else {
				// With no pending item there is nothing to fetch, so the progress dialog is
				// removed in a posted runnable that runs after this prepare call returns.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(GET_INFO_DIALOG);
						}
					});
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The details dialog's OK and cancel both clear showingTrackInfo so it is not shown again
	 * after recreation. The progress dialog's cancel interrupts the running task and removes
	 * itself, but only while a task exists.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		case TRACK_INFO_DIALOG:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
 
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setTitle(R.string.audio_context_menu_track_info)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            	@Override
        		public void onClick(DialogInterface dlg, int whichButton) {
        			showingTrackInfo = false;
        		}
        	})
            .setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface arg0) {
					showingTrackInfo = false;
				}
			})
            .create();
			break;

        case GET_INFO_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
											
						removeDialog(GET_INFO_DIALOG);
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
	 * Registers an empty playlist carrying the id, source, modes and owner class with the manager,
	 * then starts the EXPAND action with the resource arrays and file name. The spinner starts at
	 * once and stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.pridetia.quranaudiolengkap30juz.Audio71258.PlaylistManager.action.EXPAND",
				null, 
				getApplicationContext(), 
				Audio71258_PlaylistManager.class);
        
		Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
		
        playlistBuilder.id = "Audio71258/playlist_496147_504518_71258";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        
        Audio71258_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71258_track_files);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71258_track_titles);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71258_track_descriptions);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71258_track_types);
        
        // playlist file
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71258_playlist.json");
        
        // tells service to re-save playlist after expansion
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(intent);
        
        startRefreshAnimation();
	}

		
	/**
	 * The adapter is created once, with this activity as its click and context menu listener;
	 * later calls only swap the playlist, then the saved scroll is restored. Autoplay runs only
	 * with a bound service, and only if it is stopped or paused on another list. For example,
	 * AutoPlayTrack 4 with a stopped service plays row 4. Without a service the flags stay set for
	 * onServiceConnected.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
                    playlist,
					R.layout.audio_list_row_audio71258
			));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		restoreListPosition();
		
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingThis = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayOnStart) {
				boolean playingThis = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
					playTrackAt(0);
				}
			} else {
				return;
			}
			autoPlayOnStart = false;
		}
	}
	
	/**
	 * The menu group selects the action and the item id is the playlist position of the
	 * long-pressed row. Groups 1 to 4 and 6 come from onCreateItemContextMenu; 11 to 19 cover
	 * download, cache and playback actions. An id of -1 and unknown groups go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		
		int groupId = item.getGroupId();
		AudioItem audioItem;
		switch (groupId) {
		case 6: // track info
			if (playlist != null) {
				audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					pendingItem = audioItem;
					showDialog(GET_INFO_DIALOG);
				}
			}
			break;
		case 1: // ringtone
			// Sound actions need two grants in order: system-settings write access, through the
			// settings screen when missing, and then storage permission.
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestWritePermission(MEDIA_PERMISSION_REQUEST_RINGTONE, itemId);
				} else {
					requestSettingsPermission(MEDIA_PERMISSION_REQUEST_RINGTONE, itemId);
				}
			}
			break;
		case 2: // notification sound
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestWritePermission(MEDIA_PERMISSION_REQUEST_NOTIFICATION, itemId);
				} else {
					requestSettingsPermission(MEDIA_PERMISSION_REQUEST_NOTIFICATION, itemId);
				}
			}
			break;
		case 3: // alarm sound
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestWritePermission(MEDIA_PERMISSION_REQUEST_ALARM, itemId);
				} else {
					requestSettingsPermission(MEDIA_PERMISSION_REQUEST_ALARM, itemId);
				}
			}
			break;
		case 4: // share
			if (shareEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						String description = describeTrack(audioItem);
						if (description.length() == 0) {
							description = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));
						}
						
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, description);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		case 11: // download and play when finished
			if (playlist != null) {
				audioItem = playlist.getItem(itemId);
				// Only remote files can be downloaded; local items and live streams are ignored.
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					// Each PendingIntent gets a fresh request code, so a later download-and-play
					// does not reuse or overwrite one still waiting for an earlier download.
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = this.playlist;
					String title = audioItem.title;

					Intent playIntent = new Intent(
							"com.pridetia.quranaudiolengkap30juz.audio.action.PLAY",
							null, 
							this, 
							AudioService.class);

					playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",
							Audio71258_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
					}

					// lets the service load the playlist before playing the selected track
					Intent loadIntent = Audio71258_PlaylistManager.createLoadIntent(this, "Audio71258_playlist.json");
					playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

					PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (playPendingIntent != null) {
						// A bound cache service is called directly; otherwise a DOWNLOAD intent
						// carries the uri, the autoplay flag and the same play PendingIntent to
						// the service.
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, true, playPendingIntent);
						} else {
							Intent intent = new Intent(
									"com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);

							intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
							intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", playPendingIntent);

							startService(intent);
						}

						getEventName();

						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12: // download
			if (playlist != null) {
				audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					if (cacheService == null) {
						Intent intent = new Intent(
								"com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
								null, 
								getApplicationContext(), 
								AudioCacheService.class);
						
				        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
				        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
				        
						startService(intent);
					} else {
						cacheService.downloadSimple(audioItem.uri);
					}
				}
			}
			break;
		case 13: // cancel download
			if (playlist != null && cacheService != null) {
				audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case 14:
		case 15: // play
			playTrackAt(itemId);
			
			getEventName();
			
			getActivityTitleForAnalytics();
			break;
		case 16: // pause, only if this is the current track
			// Pause and stop act only when the long-pressed row is the current track of the list
			// the service is playing; otherwise the selection does nothing.
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case 17: // stop, only if this is the current track
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case 18: // restart from the beginning
			if (audioService != null && playlist != null) {
				boolean needUpdate = false;
				// For the current track the service seeks to 0 and the stored progress is reset.
				// For any other row only the stored progress is reset, which needs the bound cache
				// service. The list redraws only if something changed.
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					
					if (cacheService != null) {
						cacheService.setProgress2(playlist.getUri(itemId), 0);
					}
					
					needUpdate = true;
				} else if (cacheService != null) {
					cacheService.setProgress2(playlist.getUri(itemId), 0);
					needUpdate = true;
				}
				
				if (needUpdate) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}	
				}
			}
			break;
		case 19: // delete download
			if (playlist != null) {
				audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					// Without a bound cache service the deletion goes through a DELETE intent to
					// that service instead.
					if (cacheService == null) {
						Intent intent = new Intent(
								"com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE",
								null, 
								getApplicationContext(), 
								AudioCacheService.class);
						
				        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
				        
						startService(intent);
					} else {
						cacheService.delete(audioItem.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		
		return true;
	}

	
	/**
	 * Checks run in order: storage mounted, playlist present, valid position, not a live stream,
	 * and telephony present for ringtones. Each failure shows its own toast. On success
	 * SetRingtoneService receives the item, the playlist folder and the sound type.
	 */
	private void startSetAsSound(int trackIndex, int type) {
		if (isExternalStorageMounted()) {
			
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this, 
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), 
								Toast.LENGTH_LONG).show();
						return;
					}
					
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this, 
								R.string.unable_to_set_ringtone_on_wifi, 
								Toast.LENGTH_LONG).show();
						return;
					}
					
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this, 
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), 
					Toast.LENGTH_LONG).show();
		}
	}

    /**
     * Only the three RingtoneManager types have names, and any other value throws; the shown
     * callers pass only those three.
     */
    private String getSoundTypeName(int type) {
        int res;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(res);
    }
	
	/**
	 * Sets up the controls and list, restores saved dialog, title and refresh state, then gets a
	 * playlist. An expandable list is requested from the manager unless a load is already running,
	 * while a fixed list is built straight from the resource arrays and shown. Binding and
	 * receivers wait for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio71258_activity_title);
		
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id set in its own layout instead of the
			// stub's id.
			stub.setInflatedId(View.NO_ID);
	        View v = stub.inflate();
	        
	        if (v == null) {
	        	stub.setVisibility(View.GONE);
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

        ImageButton button;
        
        button = (ImageButton) findViewById(R.id.prev);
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
        
        
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
        
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (appLabelId == -1) {
        	appLabelId = AppInfo.getAppNameResId(this);
        }
        
        boolean waitForToast = false;
        if (savedInstanceState != null) {
        	// restore showing track info
        	showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_DIALOG_SHOWN);
        	lastHtml = savedInstanceState.getString(LAST_BAD_HTML);
            
        	// A restored pendingItem means a metadata fetch was under way, so onPrepareDialog can
        	// start it again when the progress dialog returns.
        	pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
        	waitForToast = pendingItem != null;
            
    		trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
    		trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
    		trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
    		trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
    		trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
    		trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
    		trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
    		
    		// restore status text
    		statusText = savedInstanceState.getString(STATUS_TEXT);
    		if (statusText != null) {
    			setTrackTitle(statusText);    			
    		}
    		
        	refreshPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
        	needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
    		playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        
        // handle setting up playlist
        Intent intent = getIntent();
        boolean fromNotification = false;
		if (intent != null) {
	    	// Read only on a fresh creation, so recreating the screen after rotation does not
	    	// replay the requested track.
	    	autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
	    	fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
        autoPlayOnStart = savedInstanceState == null && !fromNotification;
        
        if (!Audio71258_PlaylistManager.isLoading(this)) {
	        playlistExpandable = Playlist.isExpandable(this, 
		    		R.array.Audio71258_track_types,
		    		R.array.Audio71258_track_files);
	        if (playlistExpandable) {
	        	needRefreshAction = true;
	        	
	            // 1000*60*60*24 is 86,400,000 ms, one day; it drops to 0 when the details dialog
	            // is open or a metadata fetch is being restored.
	            long maxAge = !showingTrackInfo && !waitForToast? 1000 * 60 * 60 * 24 : 0;
	
	            loadPlaylist(maxAge);
	
	            // the playlist manager broadcasts when the playlist is loaded
	        } else {
	        	Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				
				builder.id = "Audio71258/playlist_496147_504518_71258";
		    	builder = builder.fromResources(this, 
			    		R.array.Audio71258_track_files,
			    		R.array.Audio71258_track_titles,
			    		R.array.Audio71258_track_descriptions,
			    		R.array.Audio71258_track_types);
		    	
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
		        playlist = builder.build();
		        
		        refreshPlaylistView();
	        }
        } else {            
            if (savedInstanceState == null) {
		        // On a fresh creation during a manager load, expandability is worked out again;
		        // otherwise the restored values are kept.
		        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, 
			    		R.array.Audio71258_track_types,
			    		R.array.Audio71258_track_files);
            }
	        
            // check to see if playlist manager is currently expanding it.
            if (Audio71258_PlaylistManager.isExpanding(this)) {
            	startRefreshAnimation();
            }
        }
        

        // allow user to control media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, ad);
        
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        
        if (defaultDisplay != null) {
        	displayRotation = defaultDisplay.getRotation();
        }
        
        // Colors are first taken from the toolbar theme; onToolbarSwatchReady later reapplies them
        // with the swatch tint.
        applyColorTheme(-1);
    }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// applies the control colors; -1 takes the color from the toolbar theme
	private void applyColorTheme(int color) {
		if (color == -1) {
			int colorTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (colorTheme != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, colorTheme));
				activeColor = color;
			}
		} else {
			activeColor = color;
		}
		
		inactiveColor = activeColor;
		
		int colorTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (colorTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils
					.getThemedContext(this, colorTheme), activeColor);
		}
		
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			// Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
			// updateRepeatIndicator later apply the real mode colors.
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		
	}

	
	private TextView totalTimeView;
	
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * statusText is recorded even when the view is missing, because it is saved with the instance
	 * state and compared with the no-track placeholder elsewhere.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}
	
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	/**
	 * The chosen position becomes this list's current index. The item comes from the adapter, so
	 * nothing plays before the adapter exists or while no service is bound. The playlist is handed
	 * to the service and a play intent carries the position. If the connection was lost, the same
	 * intent is used to bind again.
	 */
	private void playTrackAt(int position) {
	
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
	
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null? (AudioItem) adapter.getItem(position) : null;
	
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			
			Intent intent = new Intent(
					audioService.getPlayAction(),
					null, 
					this, 
					audioService.getClass());
			
			intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", position);
			startService(intent);
	
			// Cleared so the next title update looks the view up again.
			titleView = null;
			
			if (serviceBound) {
				updatePlaybackUi();
			} else {
				serviceStarted = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
		}
	}

	
	/**
	 * The manager reads the list through its static current-playlist slot, so it is registered
	 * before the SAVE action starts; PLAYLIST_SAVED comes back when done.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.pridetia.quranaudiolengkap30juz.Audio71258.PlaylistManager.action.SAVE", 
				null, 
				this, 
				Audio71258_PlaylistManager.class);
		
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71258_playlist.json");
	
        Audio71258_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	
	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which are handled by
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"com.pridetia.quranaudiolengkap30juz.Audio71258.PlaylistManager.action.LOAD", 
				null, 
				this, 
				Audio71258_PlaylistManager.class);
		
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71258_playlist.json");
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	// true while the current time is hidden by the blinker
	private boolean timeHidden = false;

	// blinks the current time while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the time between visible and invisible; stopBlinking forces it
			// visible, so a stop in mid-cycle never leaves the time hidden.
			if (currentTimeView != null) {
				if (timeHidden) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeHidden = !timeHidden;
			}
		}
	});

	/**
	 * Copies the service position into the seek bar and time text, and reposts itself every 1000
	 * ms while the service reports playing; a position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() 
	{
		@Override
		public void run() 
		{
			if (audioService != null) {
				if (seekBar != null) {
					int milliseconds = audioService.getCurrentPosition();
					if (milliseconds != -1) {
						seekBar.setProgress(milliseconds);
						setCurrentTimeText(TimeFormatter.format(milliseconds));
					} else {
						seekBar.setProgress(milliseconds);
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * With this list playing and a track loaded, the bar's maximum becomes the duration, position
	 * and total time are shown, the progress loop starts and user seeks are forwarded. Any other
	 * case disables the bar, resets the times, shows the no-track title and redraws the list.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null) {
			boolean playing = audioService != null && isPlayingPlaylist();
			if (playing) {
				seekBar.setEnabled(true);
				
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The service title is taken only when no title is shown yet or the
					// placeholder is showing, so an error message set by the receiver is not
					// overwritten.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					String currentTime;
					int milliseconds = audioService.getCurrentPosition();
					if (milliseconds != -1) {
						seekBar.setProgress(milliseconds);
						currentTime = TimeFormatter.format(milliseconds);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					
					setCurrentTimeText(currentTime);
					
					String totalTime;
					milliseconds = audioService.getDuration();
					if (milliseconds != -1) {
						totalTime = TimeFormatter.format(milliseconds);
					} else {
						totalTime = "0:00";
					}
					
					setTotalTimeText(totalTime);
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// User drags update the time text in every case, but seek only when the
						// service plays this list.
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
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
				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				
				seekBar.setProgress(0);
				
				updatePlayButtons(false);
				
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}	
			}
		}			
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
		
		// The player type is re-read on every start so a preference change takes effect on return
		// to this screen.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Binding uses a START action with player type 0 and runs only when no bind is active or
		// pending, which matches the unbind in onStop.
		if (serviceBound == false && serviceStarted == false) {
			serviceStarted = true;

			Intent intent = new Intent(
					"com.pridetia.quranaudiolengkap30juz.audio.action.START",
					null, 
					this, 
					AudioService.class);
			
			intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
			
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		} 
		
		// Each receiver is created and registered only when its field is null; onStop unregisters
		// and nulls it, so no receiver is ever registered twice.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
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
			IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71258.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71258.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71258.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71258.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
		
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		
		updatePlaybackUi();
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
		// A swatch of -1 leaves the controls bar background unchanged, while the tint is applied
		// either way.
		if (swatchColor != -1) {
			// swatch color is used for music controls toolbar
			toolbarColor = swatchColor;
			
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
    	applyColorTheme(tintColor);
	}
    

	@Override
	public void onDestroy() 
	{
		// A running metadata task is interrupted, so its callback is not left holding this
		// destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		
		pendingItem = null;

		stopBlinking();

		audioService = null;
		
		super.onDestroy();
	}
	
	/**
	 * For expandable lists, the manager's stored status decides the next step: EXPANDED starts a
	 * new expansion, SAVED reloads with a one-day maximum age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio71258_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24);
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
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * The details dialog's scroll offset is captured only while it is showing; the other fields
	 * are always written, nulls included, so onCreate restores them as they were.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		
		if (pendingItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(LAST_BAD_HTML, lastHtml);

		outState.putBoolean(TRACK_INFO_DIALOG_SHOWN, showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshPending);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		
		outState.putString(STATUS_TEXT, statusText);
	}


	/**
	 * Started by the Paused state and on connect or load while paused.
	 */
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Needs currentTimeView, which is set lazily by setCurrentTimeText, before it can stop the
	 * blinker and force the time visible.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
    		currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each flag enables the matching long-press action; onCreateItemContextMenu and
	 * onContextItemSelected both check it.
	 */
	private boolean ringtoneEnabled = true;

	private boolean notificationEnabled = true;

	private boolean alarmEnabled = true;

	private boolean shareEnabled = true;

	/**
	 * Decides in onCreateOptionsMenu whether the share action stays pinned in the toolbar or is
	 * removed.
	 */
	private boolean shareMenuEnabled = true;

	
	/**
	 * Saves an expandable list unless a save is already running, cancels the cache task, unbinds,
	 * and unregisters all three receivers. Cached view references are dropped and the spinner
	 * stops; onStart repeats the binding and registration.
	 */
	@Override
	public void onStop() 
	{
		super.onStop();
		
		if (playlistExpandable && !Audio71258_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		if (serviceBound) {
			unbindService(audioConnection);
			
			serviceBound = false;
			serviceStarted = false;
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
		
		titleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio71258_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	/**
	 * Always returns "audio_event", the lower-cased type name with "_event" appended.
	 */
	private static String getEventName() {
		String name = "Audio";
		name = name.toLowerCase();
		String event = name + "_event";
		return event;
	}
	
	/**
	 * The list position is stored on each pause so refreshPlaylistView can scroll back after
	 * reloads and recreation.
	 */
	@Override
    public void onPause() {
		super.onPause();
		
		saveListPosition();
		
		configChanging = false;
	}
	
	private ImageButton playButton;
	private ImageButton pauseButton;

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Play hands this list to the service and plays its current index, or 0 with no list. Previous
	 * and next go to the service when it plays this list, and otherwise only move this list's
	 * cursor and redraw it. Shuffle toggles between its two modes, and repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			
			if (id == R.id.play) {
				
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					
					Intent intent = new Intent(
							audioService.getPlayAction(),
							null, 
							this, 
							audioService.getClass());
					
					int trackIndex = playlist != null? playlist.getCurrentIndex() : 0;
					
					intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
					
					startService(intent);
					
					getEventName();
					
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getPauseAction(),
							null, 
							this, 
							audioService.getClass());
					
					startService(intent);
				}
			} else if (id == R.id.stop) {
				
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(),
							null, 
							this, 
							audioService.getClass());
					
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					
					Intent intent = new Intent(
							audioService.getPreviousAction(),
							null, 
							this, 
							audioService.getClass());
					
					startService(intent);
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
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					
					Intent intent = new Intent(
							audioService.getNextAction(),
							null, 
							this, 
							audioService.getClass());
					
					startService(intent);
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
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = Audio71258.this.getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = Audio71258.this.getRepeatMode();
				switch (repeatMode) {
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
	 * Returning from the write-settings screen continues to the storage permission step only if
	 * access is now granted and a request is pending; otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == MEDIA_PERMISSION_REQUEST_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionCode != -1 && pendingTrackType != -1) {
					requestWritePermission(pendingPermissionCode, pendingTrackType);
				}
			} else {
				pendingPermissionCode = -1;
				pendingTrackType = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The permission result carries only the request code, so the track position comes from
	 * pendingTrackType; both pending values are cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case MEDIA_PERMISSION_REQUEST_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetAsSound(pendingTrackType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case MEDIA_PERMISSION_REQUEST_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetAsSound(pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case MEDIA_PERMISSION_REQUEST_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetAsSound(pendingTrackType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		pendingPermissionCode = -1;
		pendingTrackType = -1;
	}
	
	/**
	 * Share is pinned in the toolbar when enabled. Refresh is kept only when needRefreshAction is
	 * set, and a spinner requested before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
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
		
		// set the refresh icon visible if we were displaying it before rotation
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			
			if (refreshPending) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int checkedId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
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
	 * Refresh saves the scroll position first, so the restoreListPosition call after the reload
	 * scrolls back to it. The shuffle items leave handled false, so the base class also receives
	 * them; the repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
		case R.id.refresh:

			saveListPosition();
			expandPlaylist();
			
			getEventName();
			
			getActivityTitleForAnalytics();
			
			handled = true;
			break;
			
		case R.id.goto_current_track :
			
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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
			
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.stop:
			
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			
			handled = true;
			break;
			
		// The share text prefers the service's now-playing text plus the uri of a remote track,
		// then a description of this list's current item, and finally a generic line naming the
		// app.
		case R.id.share:
			String description = "";
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
					description = getString(R.string.listening_to, nowPlaying);
				}
				
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				description = describeTrack(playlist.getCurrentItem());
			} 
			
			if (description.length() == 0) {
				description = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, description);
			
			startActivity(sendIntent);
			
			handled = true;
			break;
		default:
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}	

	/**
	 * Negative positions from the adapter are ignored; any other position starts playback there.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
			
		playTrackAt(position);
		
		getEventName();
		
		getActivityTitleForAnalytics();
	}
	
	/**
	 * The group ids given here are the ones onContextItemSelected switches on. The details entry
	 * needs a non-null item, and the ringtone entry also needs telephony. An invalid position
	 * produces no entries.
	 */
	@Override
	public void onCreateItemContextMenu(
			ContextMenu menu,
			int position) {
		
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}			
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}			
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}			
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}			
		}
	}
	
	/**
	 * Expands the refresh item's action view as the progress display; without the item the request
	 * is remembered in refreshPending until onCreateOptionsMenu runs.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}
	
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		
		refreshPending = false;
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
}

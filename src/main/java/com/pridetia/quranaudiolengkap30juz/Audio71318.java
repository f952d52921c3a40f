/*
 * Runs a screen that lists one playlist of audio tracks and drives playback through AudioService,
 * which the activity binds to in onStart and unbinds from in onStop. The playlist is either built
 * straight from resource arrays or loaded and expanded by the Audio71318_PlaylistManager service,
 * whose results come back as local broadcasts to PlaylistManagerReceiver. Service state changes
 * come back the same way through AudioServiceReceiver, which updates the seek bar, time labels,
 * title and play or pause buttons. Shuffle and repeat modes live in a named preferences file and
 * are pushed into both the local playlist and the service playlist. A per-track context menu sets
 * ringtones after a chain of permission steps, shares track text, shows track info through two
 * managed dialogs, and issues cache download, delete and reset commands.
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
 * Activity for playing audio. Shows the playlist in a RecyclerView together with
 * music control buttons and uses AudioService to play the selected tracks.
 */
public class Audio71318 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Context menu group ids: the group of a menu item picks the action in onContextItemSelected,
	 * while the item id carries the track index.
	 */
	private static final int RINGTONE_MENU_GROUP_ID = 1;
	private static final int NOTIFICATION_SOUND_MENU_GROUP_ID = 2;
	private static final int ALARM_SOUND_MENU_GROUP_ID = 3;
	private static final int SHARE_MENU_GROUP_ID = 4;
	private static final int DOWNLOAD_AND_PLAY_MENU_GROUP_ID = 11;
	private static final int DOWNLOAD_ONLY_MENU_GROUP_ID = 12;
	private static final int CANCEL_DOWNLOAD_MENU_GROUP_ID = 13;
	private static final int DELETE_FROM_CACHE_MENU_GROUP_ID = 19;
	private static final int PLAY_MENU_GROUP_ID = 14;
	private static final int PLAY_LIVE_STREAM_MENU_GROUP_ID = 15;
	private static final int PAUSE_MENU_GROUP_ID = 16;
	private static final int STOP_MENU_GROUP_ID = 17;
	private static final int RESET_MENU_GROUP_ID = 18;
	private static final int TRACK_INFO_MENU_GROUP_ID = 6;
	/**
	 * These codes are used as permission request codes and as the switch keys in
	 * requestTrackSettingPermission and onRequestPermissionsResult; they share values with menu
	 * group ids, but the two sets are never compared with each other.
	 */
	private static final int REQUEST_EXTERNAL_STORAGE_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_EXTERNAL_STORAGE_NOTIFICATION_PERMISSION = 2;
	private static final int REQUEST_EXTERNAL_STORAGE_ALARM_PERMISSION = 3;
	/**
	 * Extra read by AudioService with the play action to choose which playlist index to start.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT";

	/**
	 * Static, so one checker instance is shared by every instance of this activity;
	 * isParentReachable queries it.
	 */
	private static ParentChecker navigationHelper = new ParentChecker();
	/**
	 * -1 means the app name resource is not resolved yet; onCreate looks it up once and the share
	 * actions pass it to AppInfo.getAppName.
	 */
	int appNameResId = -1;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheTask;
	/**
	 * Holds a pending ringtone, notification or alarm request while permission dialogs or the
	 * write-settings screen are up; -1 in either field means nothing is pending, and every outcome
	 * path resets both.
	 */
	private int permissionRequestCode = -1;
	private int permissionItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting tint for highlighted controls; applyThemeColors replaces it from the toolbar theme
	 * in onCreate, and onToolbarSwatchReady replaces it again.
	 */
	private int highlightColor = -536870913;
	private int dimColor = -536870913;
	private int toolbarColor;
	/**
	 * Set before bindService so a second onStart does not bind again while the first bind is still
	 * pending; onStop clears it together with serviceBound.
	 */
	private boolean serviceBindRequested = false;
	private boolean cacheBound;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionVisible = true;
	/**
	 * Flipped on each blinker tick to alternate the current-time label between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;


	private final Handler handler = new Handler();
	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra; -1 means no explicit
	 * track. It is consumed by whichever of onServiceConnected or updateRecyclerAdapter finds both
	 * the playlist and the service ready.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True on a fresh launch that did not come from a notification; asks for the first track to
	 * start once playback becomes possible.
	 */
	private boolean autoPlayPending;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean serviceBound = false;
	/**
	 * Records that a refresh animation was requested before the refresh menu item existed, so
	 * onCreateOptionsMenu can start it; also saved across recreation.
	 */
	private boolean refreshAnimating;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; true only for expandable
	 * playlists.
	 */
	private boolean needRefresh;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private String statusText;
	/**
	 * Builds the analytics event name, which comes out as "audio_event"; the click handlers call
	 * it and discard the result.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}


	/**
	 * Background pass that reconciles cache records with files on disk and with the service's
	 * playback state, returning whether any record changed so onPostExecute can redraw the list.
	 * The activity field must be set before execute, because doInBackground reads it without a
	 * null check.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio71318 activity;

		CacheSyncTask() {

		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// Stays false unless some record is rewritten; it becomes the task result.
			boolean listChanged = false;
			if (activity.playlist != null
					&& activity.cacheService != null) {
				// When this flag is false, cacheFileExists is never consulted, so every item
				// marked downloaded is treated as missing and cleared below.
				boolean wifiAllowed = CacheSettings.isCacheEnabled();
				// Gates the automatic download of items the cache has in the QUEUED state.
				boolean streamAllowed = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// The service's current item only counts when it is playing this same
					// playlist; otherwise AudioItem.empty() is used so no row is treated as
					// current.
					boolean property = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = property ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					// Checking isCancelled on each pass lets onStop end a long scan early.
					for (int track = 0; track < trackCount && !isCancelled(); ++track) {
						AudioItem item = activity.playlist.getItem(track);
						boolean itemChecked = (item != null);
						if (itemChecked) {
							String itemUrl = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.cacheService.contains(itemUrl)) {
								CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
								// A record flagged downloaded whose file is gone loses the flag. A
								// record in state DOWNLOADED without the flag either gains it when
								// the file exists or falls back to NONE, and both of these count
								// as a change.
								if (cacheItem.downloaded) {
									boolean cacheFileExists = wifiAllowed
											&& activity.cacheFileExists(cacheItem.fileName);
									if (!cacheFileExists) {
										activity.cacheService.setDownloaded(itemUrl,
												false);
										listChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheFileExists = wifiAllowed
											&& activity.cacheFileExists(cacheItem.fileName);
									if (cacheFileExists) {
										activity.cacheService
												.setDownloaded(itemUrl, true);
									} else {
										activity.cacheService.setStatus(itemUrl,
												CacheItem.CacheState.NONE);
									}
									listChanged = true;
								}
								// Queued remote items are downloaded when auto download is on;
								// live streams are skipped because they have no fixed file to
								// fetch.
								CacheItem.CacheState status = cacheItem.state;
								if (streamAllowed
										&& (status == CacheItem.CacheState.QUEUED)) {
									boolean downloadable = item.isRemote()
											&& !item.type.isLiveStream();
									if (downloadable) {
										activity.cacheService.downloadSimple(item.uri);
									}
								} else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
										&& (!property || !isCurrent)) {
									activity.cacheService.setStatus(itemUrl,
											CacheItem.CacheState.STOPPED);
									listChanged = true;
								}
							}
							// The current row mirrors the service: STREAMING or PLAYING while
							// playing, PAUSED while paused; a stopped service leaves the status as
							// it was.
							if (property && isCurrent) {
								if (activity.audioService.isPlaying()) {
									CacheItem.CacheState cacheState
											= activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING
											: CacheItem.CacheState.PLAYING;
									activity.cacheService.setStatus(itemUrl, cacheState);
									listChanged = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
									listChanged = true;
								}
							}
						}
					}
				} else {
					// Without a bound playback service only the file reconciliation runs; playback
					// states are left untouched.
					int trackCount = activity.playlist.size();
					for (int track = 0; track < trackCount && !isCancelled(); ++track) {
						AudioItem item = activity.playlist.getItem(track);
						boolean itemChecked = (item != null);
						if (itemChecked) {
							String itemUrl = item.uri;
							if (activity.cacheService.contains(itemUrl)) {
								CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
								if (cacheItem.downloaded) {
									boolean cacheFileExists = wifiAllowed
											&& activity.cacheFileExists(cacheItem.fileName);
									if (!cacheFileExists) {
										activity.cacheService.setDownloaded(itemUrl,
												false);
										listChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheFileExists = wifiAllowed
											&& activity.cacheFileExists(cacheItem.fileName);
									if (cacheFileExists) {
										activity.cacheService
												.setDownloaded(itemUrl, true);
									} else {
										activity.cacheService.setStatus(itemUrl,
												CacheItem.CacheState.NONE);
									}
									listChanged = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}
			return listChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The result is the Boolean returned by doInBackground.
			Boolean listChanged = (Boolean) result;
			// A cancelled task does not touch the adapter, so a task cut short by onStop does not
			// redraw a stopped screen.
			if (!isCancelled() && listChanged && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Registered in onStart and unregistered in onStop for the ringtone-set and error actions of
	 * SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the replies of Audio71318_PlaylistManager to load, expand, save and error events;
	 * the new playlist is read from the manager's static current playlist rather than from the
	 * intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String actionString = intent.getAction();
			if ("com.pridetia.quranaudiolengkap30juz.Audio71318.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionString)) {
				// Evaluated before the playlist is replaced, so it compares against the old list.
				// It is true when the service exists and either holds no playlist or holds one
				// that matches the old list; when it is false the service keeps playing its own
				// playlist untouched.
				boolean streamUpdated = !(audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().matches(playlist));
				// Modes are read before the swap and copied onto the new playlist, so a reload
				// keeps the user's shuffle and repeat choices.
				Playlist.RepeatMode savedRepeat = getRepeatMode();
				Playlist.ShuffleMode savedShuffle = getShuffleMode();
				Playlist newPlaylist = Audio71318_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = savedRepeat;
					playlist.shuffleMode = savedShuffle;
					syncServicePlaylist(playlist);
					updateRecyclerAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A freshly loaded playlist is written back through the manager's save action.
					savePlaylist();
					if (streamUpdated) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					// If the service is paused on this playlist, the time label resumes blinking,
					// just as a Paused broadcast would make it.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.pridetia.quranaudiolengkap30juz.Audio71318.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionString)) {
				// When no saved playlist could be loaded, the playlist is rebuilt from the
				// resource arrays through an expand request.
				expandPlaylist();
			} else if ("com.pridetia.quranaudiolengkap30juz.Audio71318.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionString)) {
				boolean streamUpdated = !(audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode savedRepeat = getRepeatMode();
				Playlist.ShuffleMode savedShuffle = getShuffleMode();
				Playlist newPlaylist = Audio71318_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = savedRepeat;
					playlist.shuffleMode = savedShuffle;
					syncServicePlaylist(playlist);
					updateRecyclerAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (streamUpdated) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Runs even when the manager has no playlist, so the refresh animation always ends
				// after an expand reply.
				stopRefreshAnimation();
			} else if ("com.pridetia.quranaudiolengkap30juz.Audio71318.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionString)) {
			} else if ("com.pridetia.quranaudiolengkap30juz.Audio71318.PlaylistManager.broadcast.ERROR".equals(actionString)) {
				String statusString = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The extra must name a PlaylistStatus constant; only ERROR_EXPANDING acts
					// here, ending the refresh animation that expandPlaylist started.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	/**
	 * Binding callbacks for AudioService; connecting is the point where the local playlist and the
	 * service playlist are reconciled and where deferred autoplay can finally run.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service; the result may be null, which the
			// later checks allow for.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// An empty service gets this activity's playlist without autostart; a service already
			// holding a matching playlist keeps it, and the activity adopts the service's instance
			// so rows show the live index and state. A service playing some other playlist is left
			// alone.
			if (playlist != null && audioService != null) {
				Playlist streamPlaylist = audioService.getPlaylist();
				if (streamPlaylist == null
						|| streamPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else if (playlist.matches(streamPlaylist)) {
					playlist = streamPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(streamPlaylist);
					}
				}
				// Autoplay waits for the bind because playTrack needs audioService. An explicit
				// track index from the launching intent wins over the first-track default. Both
				// requests are cleared so a rebind does not replay. As in updateRecyclerAdapter, a
				// pause on this same playlist or a playing service is left alone.
				boolean isCurrent = playlist.matches(audioService.getPlaylist());
				// With && binding tighter than ||, this reads as stopped, or paused on a different
				// playlist. For example, a service paused on another playlist allows autoplay,
				// while one paused on this playlist does not.
				boolean canAutoPlay = audioService.isStopped() || audioService.isPaused()
						&& !isCurrent;
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}


			// Indicators are redrawn after binding, since getShuffleMode and getRepeatMode may
			// fall back to the service's modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};
	/**
	 * Binding callbacks for AudioCacheService; on connect, the shared cache file is loaded first
	 * and then this activity's own cache file is passed to mergeAndDelete.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.load("audio_cache.dat");
			cacheService.mergeAndDelete("Audio71318_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The cache session is dropped together with the connection.
			pendingLoader = null;
		}
	};
	private CacheSession pendingLoader;
	/**
	 * Blink callback run by BlinkTimer: each tick shows or hides the current-time label, so the
	 * time flashes while playback is paused. The Paused state starts it; hideStatusText and
	 * onDestroy stop it.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
						: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Progress poller: it copies the service position to the seek bar and time label, then reposts
	 * itself after 1000 ms only while the service is playing, so it stops by itself after pause or
	 * stop. A position of -1 shows as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, passed as the maximum age of a saved playlist when
	 * loading.
	 */
	private static final long ONE_DAY_IN_MILLISECONDS = 24 * 60 * 60 * 1000;
	private static final long UPDATE_CHECK_INTERVAL = ONE_DAY_IN_MILLISECONDS;
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;
	private static final int OPTIONS_MENU_SHUFFLE_MODE_ID = R.id.shuffle_mode;
	private static final int OPTIONS_MENU_REPEAT_MODE_ID = R.id.repeat_mode;
	private static boolean isAppSet = true;
	/**
	 * Scroll offset of the track info dialog, saved in onSaveInstanceState and reapplied by
	 * onPrepareDialog so recreation keeps the reading position.
	 */
	int trackInfoScrollY;
	private int displayRotation = -1;
	private MenuItem refreshItem;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;
	/**
	 * True when the resource arrays describe a playlist that must be expanded by the manager
	 * service; it controls loading, saving on stop and re-expansion on restart.
	 */
	private boolean playlistExpandable;
	/**
	 * True while the track info dialog should be up; the dialog's OK button and cancel clear it,
	 * and it is saved across recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;

	/**
	 * Item whose track info is being fetched; the progress dialog reads it in onPrepareDialog, and
	 * it is saved so a recreated activity can resume the fetch.
	 */
	AudioItem pendingItem;

	/**
	 * Running metadata task; onDestroy and a cancel of the progress dialog cancel it.
	 */
	TrackInfoTask currentTask;
	/**
	 * A live stream uri equal to this value skips the network fetch in onPrepareDialog and shows
	 * empty metadata instead; it is saved under the LastBad7Html key.
	 */
	volatile String lastBadHtml;

	/**
	 * Below Android M the write-settings permission does not exist, so it counts as granted; from
	 * M on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean hasPermission;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			hasPermission = true;
		} else {
			hasPermission = Settings.System.canWrite(this);
		}
		return hasPermission;
	}

	/**
	 * First step of the ringtone flow when system settings cannot be written: it stores the
	 * request, asks for confirmation, and on OK opens the write-settings screen for this package
	 * with request code 50, which onActivityResult handles. Cancel or back clears the pending
	 * request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
		permissionRequestCode = requestCode;
		permissionItemIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// fall through
							default:
								permissionRequestCode = -1;
								permissionItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionItemIndex = -1;
					}
				});
	}

	/**
	 * Second step of the ringtone flow: with storage permission already granted it applies the
	 * sound at once and clears the pending request. Otherwise it shows a rationale dialog when the
	 * system asks for one, or requests directly, and onRequestPermissionsResult finishes using the
	 * stored item index.
	 */
	private void requestTrackSettingPermission(int requestCode, int itemIndex) {
		permissionRequestCode = requestCode;
		permissionItemIndex = itemIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			switch (requestCode) {
				case REQUEST_EXTERNAL_STORAGE_RINGTONE_PERMISSION:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_EXTERNAL_STORAGE_NOTIFICATION_PERMISSION:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_EXTERNAL_STORAGE_ALARM_PERMISSION:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			permissionItemIndex = -1;
		} else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int button) {
								switch (button) {
									case DialogInterface.BUTTON_POSITIVE:
										// Reads the stored field rather than the parameter; both
										// hold the same code unless a cancel cleared it first.
										ActivityCompat.requestPermissions(Audio71318.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// fall through
									default:
										permissionRequestCode = -1;
										permissionItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionItemIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
	}

	/**
	 * Reuses one Toast so quick successive mode changes replace the text instead of queueing
	 * several toasts; a null or empty message shows nothing.
	 */
	private void showToast(String message) {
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
	 * Dispatches the music control buttons. Play hands the local playlist to the service and
	 * starts at its current index, or 0 when there is no playlist. Previous and next go through
	 * the service only when it holds this playlist; otherwise they just move the local index and
	 * redraw.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					// The index comes from the local playlist, so a row chosen with next or
					// previous while stopped is where play begins.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra(Audio71318.EXTRA_TRACK_INDEX, trackIndex);
					intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, and each change shows a toast.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * True whenever the service holds a playlist matching the local one, whatever its playback
	 * state; most controls use it to decide whether to talk to the service.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean currentPlaylist = (audioService != null) && (playlist != null)
				&& (playlist.matches(audioService.getPlaylist()));
		return currentPlaylist;
	}

	/**
	 * The pause button is shown only while the service is playing this playlist; in every other
	 * case the play button is shown. The buttons are looked up lazily because onStop does not keep
	 * them.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean currentPlaylist = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(currentPlaylist ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(currentPlaylist ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Builds the share and label text for one item. Example: title "A", artist "B", no album, year
	 * "2" gives "A (B, 2)". A remote item then gets its uri appended after a space, and an item
	 * without a title uses its uri alone. The result is always wrapped in the listening_to string,
	 * even for a null item.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String trackString = "";
		if (item != null) {
			String title = item.title;
			boolean hasTitle = (title != null && title.length() > 0);
			if (hasTitle) {
				trackString = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					String details = " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasAlbum) {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}
					details += ")";

					trackString += details;
				}


				boolean isShoutcast = item.isRemote();
				if (isShoutcast) {
					String info = item.uri;
					if (trackString.length() > 0) {
						trackString += " ";
					}
					trackString += info;
				}
			} else {
				boolean hasPath = (item.uri != null
						&& item.uri.length() > 0);
				if (hasPath) {
					trackString = item.uri;
				}
			}
		}
		String text = getString(R.string.listening_to, trackString);

		return text;
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only an explicit PHONE_TYPE_NONE
	 * reports none, which hides the ringtone option and blocks setting a ringtone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasPhone = (manager == null || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
		return hasPhone;
	}

	/**
	 * A null uri counts as not new, so no fetch starts for it.
	 */
	private boolean hasNewHtml(String html) {
		boolean isNew = (html != null && !html.equals(lastBadHtml));

		return isNew;
	}

	/**
	 * Resolves the cache file name to a path through the cache service; it is false when the
	 * service is unbound or the name is null or empty.
	 */
	private boolean cacheFileExists(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getFilePath(path)).exists();
	}

	private static boolean isExternalStorageMounted() {
		boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		return mounted;
	}

	/**
	 * One listener serves both buttons and tells them apart by the button argument; back or an
	 * outside touch reaches the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create()
				.show();
	}

	/**
	 * Asks the manager service to load the saved playlist JSON, rejecting it when older than the
	 * timeout in milliseconds; the reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long timeout) {
		Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71318.PlaylistManager.action.LOAD", null,
				this, Audio71318_PlaylistManager.class);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
				"Audio71318_playlist.json");
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", timeout);
		startService(intent);
	}

	/**
	 * Starts a rebuild from the resource arrays: an empty playlist carrying the id, source,
	 * current modes and owner class is registered as the manager's current playlist before the
	 * expand intent is sent. The reply is PLAYLIST_EXPANDED or an ERROR broadcast, either of which
	 * ends the refresh animation started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71318.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio71318_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio71318/playlist_496147_504518_71318";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist newPlaylist = expander.build();
		Audio71318_PlaylistManager.setCurrentPlaylist(newPlaylist);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio71318_track_files);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio71318_track_titles);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio71318_track_descriptions);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio71318_track_types);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
				"Audio71318_playlist.json");
		// Asks the manager to save the result after expanding, so the next launch can load it.
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The text is kept in statusText even when the view is missing, because refreshPlaybackUi
	 * compares it with the no_track string and instance state saves it.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Selects a track and, when both the row item and the service exist, hands the playlist to the
	 * service and sends a play action for that index. The row comes from the adapter, so the
	 * adapter and playlist indexes must agree; with no adapter item or no service, only the local
	 * index moves.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra(Audio71318.EXTRA_TRACK_INDEX, index);
			startService(intent);
			// Forgetting the title view makes refreshPlaybackUi rewrite the title from the
			// service's now-playing text.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				// Binding with the same intent covers the case where playback starts before
				// onStart's bind has connected.
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Hands the given playlist to the service, keeping the service's current track
	 * selected in it when the service is already playing the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Index recovery runs only when the service holds another instance than
				// newPlaylist.
				if (servicePlaylist != newPlaylist) {
					// A service playing a different playlist is left alone and receives nothing.
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service index is kept when it still points at the service's current
					// item. Otherwise the item is looked up in the new list, first as an item and
					// then by uri. Example: if the current item moved from index 3 to index 5 in
					// the new list, index becomes 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or one out of range leaves the new playlist's own index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied so the rows of the new list can show it.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Applies a shuffle mode to the local playlist and to the service playlist. The service
	 * playlist is reshuffled only when it is not equal to the local one, which was already
	 * shuffled above. The mode is committed synchronously under PLAYLIST_MODE, the key
	 * getShuffleMode reads first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		Playlist newPlaylist = null;
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			newPlaylist = audioService.getPlaylist();
		}
		if (newPlaylist != null) {
			newPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean isCurrent = (playlist != null) ? newPlaylist.isEqualTo(playlist) : false;
				if (!isCurrent) {
					newPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences settings = getPlayerPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies a repeat mode to the service, the local playlist and the indicator, then commits it
	 * under REPEAT_MODE, the key getRepeatMode reads first.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences settings = getPlayerPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SEQUENTIAL and unknown modes reset the icon and use the dim tint; SHUFFLE keeps the current
	 * icon and uses the highlight tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton modeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (modeButton != null) {
			int color;
			PorterDuff.Mode colorMode = PorterDuff.Mode.SRC_IN;
			switch (mode) {
				case SEQUENTIAL:
					modeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = dimColor;
					break;
				case SHUFFLE:
					color = highlightColor;
					break;
				default:
					modeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = dimColor;
					break;
			}

			modeButton.setColorFilter(color, colorMode);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. The setColorFilter call after the switch decides
	 * the final tint: highlight for either repeat mode, dim for OFF.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView modeButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (modeButton != null) {
			int color;
			PorterDuff.Mode colorMode = PorterDuff.Mode.SRC_IN;
			switch (mode) {
				case OFF:
					modeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = dimColor;
					break;
				case ONE_TRACK:
					modeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = highlightColor;
					break;
				case ALL_TRACKS:
					modeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					modeButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = highlightColor;
					break;
				default:
					modeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = dimColor;
					break;
			}
			modeButton.setColorFilter(color, colorMode);
		}
	}

	/**
	 * The default for a missing key is OFF, so this returns null only when there are no
	 * preferences. A stored name that is not a RepeatMode constant makes valueOf throw.
	 */
	private Playlist.RepeatMode readSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences settings = getPlayerPreferences();
		if (settings != null) {
			String modeName = settings.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		return mode;
	}

	/**
	 * Saved preferences win; the playlist, the service and then OFF are used only when
	 * readSavedRepeatMode returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = readSavedRepeatMode();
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
	 * The default is SEQUENTIAL, so this returns null only when there are no preferences; an
	 * unknown stored name makes valueOf throw.
	 */
	private Playlist.ShuffleMode readSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences settings = getPlayerPreferences();
		if (settings != null) {
			String modeName = settings.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		return mode;
	}

	/**
	 * Saved preferences win; the playlist, the service and then SEQUENTIAL are used only when
	 * readSavedShuffleMode returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = readSavedShuffleMode();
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
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist state
	 * and current index, in this activity's private preferences; restoreListScroll reads the row
	 * back.
	 */
	private void saveListState() {
		if (layoutManager != null) {

			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}


			SharedPreferences state = getPreferences(MODE_PRIVATE);
			if (state != null) {
				SharedPreferences.Editor editor = state.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}

		}
	}

	/**
	 * Scrolls to the row saved by saveListState, defaulting to the top.
	 */
	private void restoreListScroll() {
		SharedPreferences state = getPreferences(MODE_PRIVATE);
		if (state != null) {
			int index = state.getInt("listIndex", 0);


			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Player settings use a fixed file name rather than getPreferences, so any code opening the
	 * same name shares these modes.
	 */
	private SharedPreferences getPlayerPreferences() {
		SharedPreferences p = getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);

		return p;
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, then restores the scroll
	 * position. Autoplay needs both an adapter item and a bound service, so whichever of this
	 * method and onServiceConnected runs second performs it, under the same
	 * stopped-or-paused-elsewhere rule, and clears the request.
	 */
	private void updateRecyclerAdapter() {
		if (recyclerView == null) {
			return;
		}


			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this,
						this, playlist, R.layout.audio_list_row_audio71318));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}


		restoreListScroll();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist streamPlaylist = audioService.getPlaylist();
				boolean isCurrent = playlist.matches(streamPlaylist);
				if (audioService.isStopped() || audioService.isPaused()
						&& !isCurrent) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				Playlist streamPlaylist = audioService.getPlaylist();
				boolean isCurrent = playlist.matches(streamPlaylist);
				if (audioService.isStopped() || audioService.isPaused()
						&& !isCurrent) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Without a menu item yet, the flag stays true and onCreateOptionsMenu starts the animation
	 * once the item exists.
	 */
	private void startRefreshAnimation() {
		refreshAnimating = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshAnimating = false;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshAnimating = false;
	}

	/**
	 * Redraws the playback area. When the service holds this playlist and has a track, the bar
	 * takes its duration and position, the title is filled when unknown or showing no_track, and
	 * polling starts while playing. Otherwise everything resets to 0:00 and no_track, and blinking
	 * stops. The seek bar is looked up again on each call because onStop drops it.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean playingThis = audioService != null && isPlayingCurrentPlaylist();
			seekBar.setEnabled(playingThis);
			if (playingThis) {
				boolean isVod = audioService.hasTrack();
				if (isVod) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// playTrack and onStop clear trackTitleView, which forces a fresh title here.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					} else if (statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					duration = audioService.getDuration();
					String timeString = "0:00";
					// A duration of -1 shows as 0:00.
					if (duration != -1) {
						timeString = TimeFormatter.format(duration);
					}
					setTotalTime(timeString);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek; programmatic progress updates arrive with
						// fromUser false and are ignored.
						if (fromUser && (audioService != null)) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				hideStatusText();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}


	/**
	 * The playlist is registered as the manager's current playlist before the save action is sent;
	 * the PLAYLIST_SAVED reply is received but needs no handling.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71318.PlaylistManager.action.SAVE", null,
				this, Audio71318_PlaylistManager.class);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
				"Audio71318_playlist.json");
		Audio71318_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stops the pause blinking and leaves the time label visible, so it cannot stay hidden
	 * mid-blink.
	 */
	private void hideStatusText() {
		if (blinker != null && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Applies service broadcasts to the playback area; every broadcast is ignored unless the
	 * service holds this playlist, so another playlist's playback never changes this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String actionString = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(actionString)) {
				String stateString = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
				intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant for valueOf to succeed.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// Preparing shows the upcoming title and the pause button early, and resets
					// the time to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						hideStatusText();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						hideStatusText();
						// On stop the title is blanked, unless it already reads no_track.
						if (statusText != null && !statusText.equals(
								getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						hideStatusText();
						break;
					// Pause shows the play button and starts blinking the time label.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
				}
				// Every state change redraws the rows so their status markers follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(actionString)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionString)) {
				String nowPlayingText = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A non-empty text that arrives while the service
				// is stopped becomes blank, unless the title already reads no_track, which matches
				// the Stopped handling above.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(actionString)) {
			} else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(actionString)) {
				// Errors replace the title line; a missing message leaves the title as it was.
				String errorMessage = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * Row taps with a negative index are ignored.
	 */
	@Override
	public void onItemClick(int index) {
		if (index >= 0) {
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
		}

	}

	/**
	 * Builds a row's context menu: every entry uses the row index as its item id and an action
	 * constant as its group. Track info needs a non-null item, and the ringtone entry also needs
	 * phone service.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO_MENU_GROUP_ID, index, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			boolean hasPhoneService = hasPhoneService();
			if (ringtoneMenuEnabled && hasPhoneService) {
				menu.add(RINGTONE_MENU_GROUP_ID, index, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(NOTIFICATION_SOUND_MENU_GROUP_ID, index, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(ALARM_SOUND_MENU_GROUP_ID, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(SHARE_MENU_GROUP_ID, index, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
	 */
	private String getSetTypeLabel(int type) {
		String typeName = null;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * Checks in order: external storage mounted, playlist present, item present, not a live
	 * stream, and phone service for the ringtone type. Each failure shows its own toast; success
	 * hands the item, the playlist folder and the type to SetRingtoneService.
	 */
	private void setAsRingtone(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSetTypeLabel(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio71318_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Asks the shared static checker whether a parent screen can be navigated to.
	 */
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Builds the screen, restores saved dialog and refresh state, reads autoplay requests from the
	 * intent, and starts or resumes getting a playlist. Binding to the service is left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio71318_activity_title);

		// Inflating the controls stub must happen before the buttons below are looked up. NO_ID
		// lets the inflated root keep the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain the recycler, since it is used here without a null check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}

		// Only a fresh creation honours AutoPlayTrack, so recreation after rotation does not
		// restart a track.
		boolean justCreated = (savedInstanceState == null);
		boolean showingTrackInfo = false;

		boolean fromNotification = false;
		if (savedInstanceState != null) {
			// Chained assignment sets both the local flag and the field from saved state.
			showingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means an info fetch was under way, so the screen behaves as if
			// track info is showing.
			if (pendingItem != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		final String AUTOPLAY_TRACK_KEY = "AutoPlayTrack";
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = justCreated ? intent.getIntExtra(AUTOPLAY_TRACK_KEY, -1) : -1;
			final String fromNotificationKey = "fromNotification";
			fromNotification = intent.getBooleanExtra(fromNotificationKey, false);
		}
		autoPlayPending = justCreated && !fromNotification;

		// When the manager is idle, an expandable playlist is loaded from its saved file and any
		// other playlist is built directly from the resource arrays and shown. When the manager is
		// busy, its reply will deliver the playlist; expandability is recomputed only on a fresh
		// start, and the animation restarts if an expansion is running.
		if (!Audio71318_PlaylistManager.isLoadingOrExpanding(this)) {

			int trackTypesResId = R.array.Audio71318_track_types;
			int trackFilesResId = R.array.Audio71318_track_files;

			playlistExpandable = Playlist.isExpandable(this, trackTypesResId, trackFilesResId);
			if (playlistExpandable) {
				needRefresh = true;
				// A max age of 0 when track info is showing; otherwise saved playlists up to one
				// day old are accepted.
				long timeout = (this.showingTrackInfo || showingTrackInfo) ? 0
						: UPDATE_CHECK_INTERVAL;
				loadPlaylist(timeout);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio71318/playlist_496147_504518_71318";
				int filesResId = R.array.Audio71318_track_files;
				int titlesResId = R.array.Audio71318_track_titles;
				int descriptionsResId = R.array.Audio71318_track_descriptions;
				trackTypesResId = R.array.Audio71318_track_types;
				Playlist.PlaylistExpander filledExpander = expander.fromResources(this, filesResId, titlesResId,
						descriptionsResId, trackTypesResId);
				filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				filledExpander.shuffleMode = getShuffleMode();
				filledExpander.repeatMode = getRepeatMode();
				filledExpander.ownerClassName = getClass().getName();
				playlist = filledExpander.build();
				updateRecyclerAdapter();
			}
		} else {
			if (savedInstanceState == null) {

				int trackTypesResId = R.array.Audio71318_track_types;
				int trackFilesResId = R.array.Audio71318_track_files;
				playlistExpandable = Playlist.isExpandable(this, trackTypesResId, trackFilesResId);
				needRefresh = playlistExpandable;
			}
			if (Audio71318_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyThemeColors resolve colors from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}


	/**
	 * Cancels a running info task, drops the service reference and stops blinking before the
	 * activity goes.
	 */
	@Override
	public void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (blinker != null) {
			blinker.stop();
		}
		super.onDestroy();
	}


	/**
	 * Binds to AudioService with the start action unless a bind is bound or pending, then
	 * registers the three local receivers. Each is null-checked, so a repeated onStart registers
	 * nothing twice, and onStop sets them back to null.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71318.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71318.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71318.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71318.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71318.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Redraws at once from whatever the service already holds; the bind callback redraws again
		// when it connects.
		refreshPlaybackUi();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * The list position is saved whenever the activity leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		configChanging = false;
	}

	/**
	 * After the activity returns, an expanded playlist is expanded again and a saved one is
	 * reloaded with a one-day max age, so changes in the resources or the saved file show up.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {

			AdHelper.reset();

			PlaylistStatus status = Audio71318_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(UPDATE_CHECK_INTERVAL);
			}
		}
	}

	/**
	 * Saves dialog content, the pending info item and refresh flags; the scroll offset is read
	 * from the dialog view only while info is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		boolean hasInfo = (pendingItem != null);
		if (hasInfo) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			final int SCROLL_VIEW_ID = R.id.scrollview;
			View scrollView = trackInfoView.findViewById(SCROLL_VIEW_ID);
			if (scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache pass, unbinds and clears both bind flags so the next onStart binds again, unregisters
	 * the receivers, and forgets cached views that are looked up again later.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio71318_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * The info dialog keeps its inflated view in trackInfoView, where onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll. Cancelling the progress dialog cancels the running
	 * task and discards the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		LayoutInflater inflater = null;
		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int button) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case TRACK_INFO_PROGRESS_DIALOG_ID:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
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
	 * For the info dialog, fills each section and hides its heading, rule and text when the value
	 * is empty. For the progress dialog, starts the metadata fetch for pendingItem each time the
	 * dialog is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG_ID) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {

					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					boolean hasContent = trackInfoTitle != null && trackInfoTitle.length() > 0;
					if (textView != null) {
						String text = hasContent ? trackInfoTitle
								: getString(R.string.track_has_no_title);
						textView.setText(text);
					}
					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					hasContent = (trackInfoArtist != null && trackInfoArtist.length() > 0);
					if (hasContent) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					hasContent = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
					if (hasContent) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					hasContent = (trackInfoYear != null && trackInfoYear.length() > 0);
					if (hasContent) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					hasContent = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
					if (hasContent) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					hasContent = (trackInfoDescription != null && trackInfoDescription.length() > 0);
					if (hasContent) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the description is laid out;
							// scrolling earlier would be clamped to the old content height.
							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == TRACK_INFO_PROGRESS_DIALOG_ID) {
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams query stream metadata unless their uri equals lastBadHtml, in which
				// case empty metadata is shown at once.
				if (item.type.isLiveStream()) {
					boolean hasNewHtml = hasNewHtml(item.uri);
					if (hasNewHtml) {
						pendingItem = item;
						final StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio71318MetadataListener(this, item));
						currentTask = streamInfoTask;

						streamInfoTask.execute(new String[]{item.uri});
					} else {
						TrackMetadata metadata = TrackMetadata.empty();
						showTrackInfo(item, metadata);
					}
				} else {
					pendingItem = item;
					final TrackInfoCallback metadataListener = new Audio71318TrackInfoLoadedCallback(this, item);
					boolean isAsset = item.isAsset();
					if (isAsset) {
						final AssetMetadataTask assetInfoTask = new AssetMetadataTask(metadataListener);
						currentTask = assetInfoTask;
						try {


							// Asset paths get the playlist folder as a prefix, for example folder
							// "audio" and uri "a.mp3" open "audio/a.mp3".
							String filename = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							boolean hasFolder = folder != null && !"".equals(folder);
							if (hasFolder) {
								filename = folder + "/" + item.uri;
							}
							AssetFileDescriptor fd = getAssets().openFd(filename);

							assetInfoTask.execute(new AssetFileDescriptor[]{fd});
						} catch (IOException e) {
							e.printStackTrace();
							currentTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										showTrackInfo(item, null);
									}
								});
							}

						}
					} else {
						final FileMetadataTask infoTask = new FileMetadataTask(metadataListener);
						currentTask = infoTask;

						infoTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// With nothing to fetch, the dialog is removed through a post, so the removal runs
				// after the current show call has returned.
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
						}
					});
				}
				return;
			}
		}
	}


	/**
	 * The share action is pinned to the toolbar. The refresh item is kept only when needRefresh is
	 * set, and a refresh animation requested earlier starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(OPTIONS_MENU_SHUFFLE_MODE_ID);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				shuffleMenuItem = shuffleMenu.findItem(itemId);
				if (shuffleMenuItem != null) {
					shuffleMenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(OPTIONS_MENU_REPEAT_MODE_ID);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId;
				switch (mode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				repeatMenuItem = repeatMenu.findItem(itemId);
				if (repeatMenuItem != null) {
					repeatMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returning false hands the item on to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		String text;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;


		switch (item.getItemId()) {
			// This entry always answers with the no_current_track toast.
			case R.id.goto_current_track:
				text = getString(R.string.no_current_track);
				Toast.makeText(this, text, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

				setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;

				setShuffleMode(shuffleMode, null);
				break;
			// Repeat entries change the mode only when a playlist exists.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			// The list position is saved before expanding, so the rebuilt list can scroll back to
			// it.
			case R.id.refresh:
				saveListState();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			// Prefers the service's now-playing text plus the uri of a remote current item, then
			// the local current item's text, and finally the listening_to text with the app name.
			case R.id.share:
				String share = "";
				if (audioService != null && audioService.hasTrack()) {
					text = audioService.getNowPlayingText();

					if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
						share = getString(R.string.listening_to, text);
					}
					AudioItem playingItem = audioService.getCurrentItem();
					boolean shoutcastTrack = playingItem != null && playingItem.isRemote();
					if (shoutcastTrack) {
						if (share.length() > 0) {
							share += " ";
						}
						share += playingItem.uri;
					}
				} else if (playlist != null
						&& playlist.getCurrentIndex() != -1) {
					share = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (share.length() == 0) {
					share = getString(R.string.listening_to,
							AppInfo.getAppName(this, appNameResId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, share);
				startActivity(shareIntent);

				result = true;
				break;
			default:
				break;
		}
		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * The item id is the track index and the group selects the action; -1 and unknown groups go to
	 * the superclass, and every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index != -1) {
			int group = item.getGroupId();
			switch (group) {
				case RINGTONE_MENU_GROUP_ID:
					if (ringtoneMenuEnabled) {
						// The write-settings check comes first; once it passes, storage permission
						// is handled next.
						if (canWriteSettings()) {
							requestTrackSettingPermission(REQUEST_EXTERNAL_STORAGE_RINGTONE_PERMISSION, index);
						} else {
							requestWriteSettingsPermission(REQUEST_EXTERNAL_STORAGE_RINGTONE_PERMISSION, index);
						}
					}
					break;
				case NOTIFICATION_SOUND_MENU_GROUP_ID:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestTrackSettingPermission(REQUEST_EXTERNAL_STORAGE_NOTIFICATION_PERMISSION, index);
						} else {
							requestWriteSettingsPermission(REQUEST_EXTERNAL_STORAGE_NOTIFICATION_PERMISSION, index);
						}
					}
					break;
				case ALARM_SOUND_MENU_GROUP_ID:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestTrackSettingPermission(REQUEST_EXTERNAL_STORAGE_ALARM_PERMISSION, index);
						} else {
							requestWriteSettingsPermission(REQUEST_EXTERNAL_STORAGE_ALARM_PERMISSION, index);
						}
					}
					break;
				case SHARE_MENU_GROUP_ID:
					if (shareMenuEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(index);
							if (trackItem != null) {
								String nowPlaying = buildNowPlayingText(trackItem);
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to,
											AppInfo.getAppName(this, appNameResId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case TRACK_INFO_MENU_GROUP_ID:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null) {
							pendingItem = trackItem;
							showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
						}
					}
					break;
				// Both play groups start the chosen row.
				case PLAY_MENU_GROUP_ID:
					// falls through
				case PLAY_LIVE_STREAM_MENU_GROUP_ID:
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case PAUSE_MENU_GROUP_ID:
					if (audioService != null && playlist != null) {
						boolean isCurrent = playlist.matches(audioService.getPlaylist());
						// Pause, stop and reset act on the service only when it holds this
						// playlist and the row is its current index.
						isCurrent = isCurrent && playlist.isCurrentIndex(index);
						if (isCurrent) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case RESET_MENU_GROUP_ID:
					if (audioService != null && playlist != null) {
						boolean changed = false;
						boolean isCurrent = playlist.matches(audioService.getPlaylist());
						isCurrent = isCurrent && playlist.isCurrentIndex(index);
						if (isCurrent) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							// Resetting the current row seeks to 0 as well as clearing the stored
							// progress; any other row only has its stored progress set to 0.
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress2(playlist.getUri(index), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(index), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case STOP_MENU_GROUP_ID:
					if (audioService != null && playlist != null) {
						boolean isCurrent = playlist.matches(audioService.getPlaylist());
						isCurrent = isCurrent && playlist.isCurrentIndex(index);
						if (isCurrent) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case DOWNLOAD_AND_PLAY_MENU_GROUP_ID:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null && trackItem.isRemote()
								&& !trackItem.type.isLiveStream()) {
							// Download-then-play builds a pending play intent carrying the index,
							// the playlist id, the manager prefix, the title and a pending load
							// intent for the saved playlist, so playback can start once the file
							// is cached. Each PendingIntent takes its own IdGenerator request
							// code, so it does not match or replace an earlier one.
							int requestCode = IdGenerator.next();
							Playlist streamPlaylist = playlist;
							String titleString = trackItem.title;
							Intent playIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null,
									this, AudioService.class);
							playIntent.putExtra(EXTRA_TRACK_INDEX, index);
							playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
							if (streamPlaylist != null) {

								playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID",
										streamPlaylist.id);
							}
							String prefix = Audio71318_PlaylistManager.getActionPrefix();
							playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",
									prefix);
							if ((titleString != null) && (!titleString.isEmpty())) {
								playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", titleString);
							}
							Intent loadIntent = Audio71318_PlaylistManager
									.createLoadIntent(this, "Audio71318_playlist.json");


							PendingIntent loadPendingIntent
									= PendingIntent.getService(this,
									IdGenerator.next(), loadIntent, 0);

							playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
									loadPendingIntent);

							PendingIntent playPendingIntent
									= PendingIntent.getService(this, requestCode, playIntent, 0);
							if (playPendingIntent != null) {
								// With the cache service bound the download is requested directly;
								// otherwise AudioCacheService is started with a DOWNLOAD intent
								// carrying the same pending play intent.
								if (cacheService != null) {
									cacheService.download(trackItem.uri, false, true,
											playPendingIntent);
								} else {
									final String EXTRA_FROM_URI = "com.pridetia.quranaudiolengkap30juz.extra.FROM_URI";
									final String EXTRA_AUTOPLAY = "com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY";
									Intent operatorIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									operatorIntent.putExtra(EXTRA_FROM_URI, trackItem.uri);
									operatorIntent.putExtra(EXTRA_AUTOPLAY, true);
									operatorIntent.putExtra(EXTRA_AUTOPLAY_INTENT,
											playPendingIntent);
									startService(operatorIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
										.show();
							}
						}
					}
					break;
				case DOWNLOAD_ONLY_MENU_GROUP_ID:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null && trackItem.isRemote()
								&& !trackItem.type.isLiveStream()) {
							// Download only follows the same path, without a play intent and with
							// autoplay false.
							if (cacheService != null) {
								cacheService.downloadSimple(trackItem.uri);
							} else {
								Intent operatorIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								final String EXTRA_FROM_URI = "com.pridetia.quranaudiolengkap30juz.extra.FROM_URI";
								final String EXTRA_AUTOPLAY = "com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY";
								operatorIntent.putExtra(EXTRA_FROM_URI, trackItem.uri);
								operatorIntent.putExtra(EXTRA_AUTOPLAY, false);
								startService(operatorIntent);
							}
						}
					}
					break;
				case CANCEL_DOWNLOAD_MENU_GROUP_ID:
					if (playlist != null) {
						if (cacheService != null) {
							AudioItem trackItem = playlist.getItem(index);
							if (trackItem != null) {
								cacheService.cancelDownload(trackItem.uri);
							}
						}
					}
					break;
				case DELETE_FROM_CACHE_MENU_GROUP_ID:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null) {
							// Deletion goes straight to the bound cache service, or through a
							// DELETE intent when it is not bound.
							if (cacheService != null) {
								cacheService.delete(trackItem.uri);
							} else {
								Intent operatorIntent = new Intent(
										"com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								final String EXTRA_FROM_URI = "com.pridetia.quranaudiolengkap30juz.extra.FROM_URI";
								operatorIntent.putExtra(EXTRA_FROM_URI, trackItem.uri);
								startService(operatorIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * A swatch of -1 means no swatch, so only the text color is applied, as the new highlight.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	/**
	 * -1 means no color was given: the highlight is then read from the toolbar theme, and left
	 * unchanged when the theme attribute does not resolve. The dim color is derived from the
	 * highlight and used for the shuffle and repeat tints. The parameter shadows the field, hence
	 * the this. prefix.
	 */
	private void applyThemeColors(int highlightColor) {
		if (highlightColor == -1) {
			int stylesResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (stylesResId != 0) {
				highlightColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, stylesResId));
				this.highlightColor = highlightColor;
			}
		} else {
			this.highlightColor = highlightColor;
		}
		dimColor = this.highlightColor;
		int stylesResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (stylesResId != 0) {
			dimColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, stylesResId), this.highlightColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.highlightColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.highlightColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.highlightColor);
		}
	}

	/**
	 * Request code 50 matches the write-settings screen opened by requestWriteSettingsPermission;
	 * once the permission is granted, the stored request moves on to the storage permission step,
	 * and otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: /* write settings screen */
				boolean canWriteSettings = canWriteSettings();
				if (canWriteSettings) {
					if (permissionRequestCode != -1 && permissionItemIndex != -1) {
						requestTrackSettingPermission(permissionRequestCode, permissionItemIndex);
					}
				} else {
					permissionRequestCode = -1;
					permissionItemIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A grant applies the stored item with the sound type named by the request code. An empty
	 * result, as after an interrupted request, applies nothing. The pending request is cleared in
	 * every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_EXTERNAL_STORAGE_RINGTONE_PERMISSION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			case REQUEST_EXTERNAL_STORAGE_NOTIFICATION_PERMISSION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			case REQUEST_EXTERNAL_STORAGE_ALARM_PERMISSION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permissionItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		permissionItemIndex = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Finishes an info fetch: task state is cleared at once, and the dialog work is posted to the
	 * handler created with the activity, so it runs on that thread. Stream metadata becomes a
	 * status block of online state, listeners and bitrate joined by line separators; other items
	 * show only title and description.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
					String trackInfoString = "";
					// Identity comparison with TrackMetadata.empty() treats the empty placeholder
					// like missing metadata.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String headerFooter = System.getProperty("line.separator");
						// A non-empty stream title goes below the item title after a blank line.
						if (metadata.getStreamTitle().length() > 0) {
							trackInfoTitle = item.title + headerFooter + headerFooter
									+ metadata.getStreamTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoString = getString(metadata.online != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline);

						trackInfoString += headerFooter + getString(
								R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners);

						trackInfoString += headerFooter + getString(
								R.string.metadata_peak_listeners,
								metadata.peakListeners);

						trackInfoString += headerFooter + getString(
								R.string.metadata_max_listeners,
								metadata.maxListeners);
						trackInfoString += headerFooter + getString(
								R.string.metadata_bitrate,
								metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = trackInfoString;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(TRACK_INFO_DIALOG_ID);
					hasNewHtml(item.uri);
				}
			});
		}
	}
}

/*
 * Shows one fixed playlist of audio tracks in a RecyclerView with a player bar (play/pause,
 * previous/next, seek bar, shuffle and repeat toggles), and drives playback by sending intents to
 * a bound AudioService. The playlist is either built straight from four resource arrays or, when
 * it is expandable, loaded, expanded and saved by the Audio71231_PlaylistManager service, which
 * replies through local broadcasts that PlaylistManagerReceiver handles. Player events arrive as
 * local broadcasts to AudioServiceReceiver, which updates the title, seek bar and buttons only
 * while the service is playing this screen's playlist. Long-pressing a row offers ringtone,
 * notification and alarm setting behind permission checks, sharing, track info fetched by
 * background metadata tasks into managed dialogs, and cache actions. The service binding and all
 * three receivers are set up in onStart and torn down in onStop, and shuffle and repeat modes are
 * kept in shared preferences.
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

public class Audio71231 extends AndromoActivity implements
		 View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
	private static boolean initialFlag = true;
	
	/**
	 * Static, so every instance shares it; isParentReachable asks it whether the parent screen is
	 * reachable for the "material" key.
	 */
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

	/**
	 * Passed with every playlist manager request (load, expand-and-save, save), so all three act
	 * on the same saved file.
	 */
	private static final String PLAYLIST_FILENAME = "Audio71231_playlist.json";
	/**
	 * Set as the id of every playlist this screen builds, both in onCreate from resources and in
	 * expandPlaylist.
	 */
	private static final String PLAYLIST_ID = "Audio71231/playlist_496147_504518_71231";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000. This is the age limit that onCreate and onRestart pass to
	 * loadPlaylistFile; onCreate passes 0 instead while a track info dialog is pending.
	 */
	private static final long ONE_DAY_MILLIS = 86400000L;

	/**
	 * Ids for the managed dialog API: showDialog creates the dialog once through onCreateDialog
	 * and refills it through onPrepareDialog on each show.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult. It differs
	 * from 1 to 3 because those menu ids double as runtime permission request codes.
	 */
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

	/**
	 * The context menu stores one of these as the item's group id and the track position as the
	 * item id, and onContextItemSelected decodes both. Values 1 to 3 are also the request codes
	 * for the storage permission, so onRequestPermissionsResult switches on the same constants.
	 */
	private static final int MENU_RINGTONE = 1;
	private static final int MENU_NOTIFICATION_SOUND = 2;
	private static final int MENU_ALARM_SOUND = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_STREAM_CURRENT = 11;
	private static final int MENU_DOWNLOAD_CURRENT = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_SELECT = 14;
	private static final int MENU_PLAY_CURRENT = 15;
	private static final int MENU_PAUSE_CURRENT = 16;
	private static final int MENU_STOP_CURRENT = 17;
	private static final int MENU_REFRESH_CACHE = 18;
	private static final int MENU_DELETE_PATH = 19;

	/**
	 * The first two keys are read from the launching intent; the rest name saved-instance-state
	 * entries or preference entries.
	 */
	private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
	private static final String FROM_NOTIFICATION_KEY = "fromNotification";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String STATUS_TEXT_KEY = "StatusText";
	/**
	 * Written into activity-private preferences by saveListState; only LIST_INDEX_KEY is read
	 * back, by restoreListScroll.
	 */
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_INDEX_KEY = "currentTrack";
	private static final String LIST_INDEX_KEY = "listIndex";
	/**
	 * Stored as enum name() strings in the shared app preferences file and parsed back with
	 * valueOf, so a stored name that no longer matches a constant makes loading throw
	 * IllegalArgumentException.
	 */
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

	/**
	 * PLAY and START are sent to AudioService. DOWNLOAD and DELETE go to AudioCacheService as
	 * startService intents when no bound cache service instance is at hand.
	 */
	private static final String ACTION_PLAY = "com.pridetia.quranaudiolengkap30juz.audio.action.PLAY";
	private static final String ACTION_START = "com.pridetia.quranaudiolengkap30juz.audio.action.START";
	private static final String ACTION_DOWNLOAD = "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD";
	private static final String ACTION_DELETE = "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE";

	private static final String EXTRA_TRACK_INDEX = "com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = "com.pridetia.quranaudiolengkap30juz.extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_FROM_URI = "com.pridetia.quranaudiolengkap30juz.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT";

	/**
	 * Actions and extras of the playlist manager service. The playlist itself is not put in the
	 * intent; it is handed over through the manager's static
	 * setCurrentPlaylist/getCurrentPlaylist.
	 */
	private static final String PLAYLIST_ACTION_LOAD = "com.pridetia.quranaudiolengkap30juz.Audio71231.PlaylistManager.action.LOAD";
	private static final String PLAYLIST_ACTION_EXPAND = "com.pridetia.quranaudiolengkap30juz.Audio71231.PlaylistManager.action.EXPAND";
	private static final String PLAYLIST_ACTION_SAVE = "com.pridetia.quranaudiolengkap30juz.Audio71231.PlaylistManager.action.SAVE";
	private static final String EXTRA_PLAYLIST_MANAGER_FILENAME = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_MANAGER_FILES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_TYPES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_MANAGER_STATUS = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS";

	/**
	 * Filter for PlaylistManagerReceiver. Like the two groups below it, it is registered with
	 * LocalBroadcastManager, so only senders in this process reach it.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.pridetia.quranaudiolengkap30juz.Audio71231.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pridetia.quranaudiolengkap30juz.Audio71231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.pridetia.quranaudiolengkap30juz.Audio71231.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.pridetia.quranaudiolengkap30juz.Audio71231.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_ERROR = "com.pridetia.quranaudiolengkap30juz.Audio71231.PlaylistManager.broadcast.ERROR";

	/**
	 * Filter for AudioServiceReceiver, covering playback state, position, now-playing text, track
	 * change and error.
	 */
	private static final String BROADCAST_STATE_CHANGED = "com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.pridetia.quranaudiolengkap30juz.broadcast.ERROR";

	private static final String BROADCAST_RINGTONE_SET = "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_RINGTONE_ERROR = "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR";

	/**
	 * getEventName lowercases this to "audio_event".
	 */
	private static final String EVENT_NAME = "Audio" + "_event";

	/**
	 * Toolbar title color from onToolbarSwatchReady, used as the player bar background.
	 */
	private int toolbarColor;
	/**
	 * Mirrors the last text given to setTrackTitle, even when the view is missing. It is saved
	 * across recreation, and a value equal to the no_track string means no title is shown yet.
	 */
	private String statusText;
	/**
	 * Set when playerConnection connects and cleared in onDestroy; nearly every use checks it for
	 * null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * When this is null, download and delete requests fall back to startService intents on
	 * AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view of the track info dialog, inflated in onCreateDialog and filled in
	 * onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * The track info texts and scroll offset are filled by fillTrackInfo and kept in the saved
	 * state, so a recreated activity can show the same dialog again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog is up. It is parcelled into the
	 * saved state, so after recreation onPrepareDialog starts the fetch again.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running metadata task. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and cleared by showTrackInfo.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared against a live stream URI in hasNewLastBad, and the stream info task only runs when
	 * they differ. volatile makes a write from any thread visible to the others.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that the manager must expand. It decides
	 * whether onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification. It is cleared once an
	 * autoplay decision has been made in onServiceConnected or refreshList.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in the next onPause.
	 */
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item. Until then startProgressPending
	 * records that the refresh animation was asked for.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressPending;
	/**
	 * Whether the refresh action stays in the options menu; it is saved across recreation.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * The screen's playlist. onServiceConnected may replace it with the service's own instance
	 * when the two match, so both then share one object.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSession pendingCallback;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate reads the app name resource id.
	 */
	int appNameResId = -1;
	/**
	 * Menu id and track position of a ringtone request that is waiting for a permission, -1 when
	 * none is waiting; every outcome of the request resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both start as the same translucent white (alpha 0xdf); applyThemeColors recomputes them from
	 * the theme.
	 */
	private int iconColorOn = 0xdfffffff, iconColorOff = 0xdfffffff;
	/**
	 * serviceStarted blocks a second bindService in onStart before the connection callback has set
	 * serviceBound; onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	/**
	 * Switches for the context and options menu entries; all are true in this class.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped on every blink tick to alternate the visibility of the current time label.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that built
	 * the activity.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index from the launching intent on a fresh start, otherwise -1; it is consumed once,
	 * like autoPlayOnStart.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection playerConnection = new ServiceConnection() {
		// Runs on each connection. It adopts the service instance, refreshes the player bar,
		// brings the service and screen playlists into agreement, then decides whether to
		// autoplay.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
			serviceBound = true;
			updatePlayerUi();
			isSeekLoggingEnabled();
			// Picks up a pause that started while the screen was away, so the time label blinks as
			// it does after a live Paused broadcast.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// When the service already holds a non-empty playlist that matches ours, we adopt the
			// service's instance so both sides share one current index and state. When the service
			// has no playlist or an empty one, it is given ours. When it holds a different
			// non-empty playlist, nothing changes and that playlist keeps playing.
			if (null != playlist && null != audioService) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (null != servicePlaylist && 0 != servicePlaylist.size()) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(isAutoSyncEnabled());
						isAutoSyncEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (null != adapter) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(isAutoSyncEnabled());
				}
				isAutoSyncEnabled();
				boolean isCurrent = playlist.matches(audioService.getPlaylist());
				// && binds tighter than ||, so this reads stopped || (paused && !isCurrent).
				// Autoplay never interrupts a playing track and never restarts this playlist's own
				// paused track.
				boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !isCurrent;
				// An explicit index from the launching intent wins over autoPlayOnStart. Both
				// flags are cleared even when nothing played, so a later reconnect does not
				// autoplay.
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
			updateIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			// The shared cache file is loaded before mergeAndDelete is called on this screen's own
			// cache file.
			audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.load("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio71231_cache.dat");
			isAutoSyncEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			pendingCallback = null;
			isAutoSyncEnabled();
		}
	};

	/**
	 * Each tick flips the current time label between visible and invisible. startBlinking runs it
	 * while paused, and stopBlinking leaves the label visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reposts itself every 1000 ms only while the service reports playing, so the loop ends by
	 * itself after a pause or stop. A position of -1 is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					if (-1 != currentPosition) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(formatTime(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio71231.this.progressUpdater, 1000L);
					}
					return;
				}
				isSeekLoggingEnabled();
			}
		}
	};

	// Build-time switches that are fixed in this build.
	private static boolean isPlayerRefreshEnabled() {
		return true;
	}

	private static boolean isSeekLoggingEnabled() {
		return false;
	}

	private static boolean isNowPlayingEnabled() {
		return true;
	}

	private static boolean isAutoSyncEnabled() {
		return false;
	}

	private static String formatTime(int time) {
		return TimeFormatter.format(time);
	}

	/**
	 * Builds the share text as title, then optional details in parentheses, then the URI for
	 * remote items, all wrapped in the listening_to string. For example, title "Track", artist
	 * "A", empty album and year "1999" give "Track (A, 1999)"; with only an album "B" it gives
	 * "Track (B)". An item without a title falls back to its URI alone.
	 */
	private String describeItem(AudioItem item) {
		String fullSong = "";
		if (null != item) {
			String itemTitle = item.title;
			if (null != itemTitle && itemTitle.length() > 0) {
				String artist = item.artist, album = item.album, year = item.year;
				boolean hasArtist = null != artist && artist.length() > 0;
				boolean hasAlbum = null != album && album.length() > 0;
				boolean hasYear = null != year && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String doing = itemTitle + " (";
					if (hasArtist) {
						doing = doing + artist;
						if (hasAlbum) {
							doing = doing + ", " + album;
						}
						if (hasYear) {
							doing = doing + ", " + year;
						}
					} else if (hasAlbum) {
						doing = doing + album;
						if (hasYear) {
							doing = doing + ", " + year;
						}
					} else if (hasYear) {
						doing = doing + year;
					}
					itemTitle = doing + ")";
				}
				// Only remote items carry their URI, separated from the title by a space.
				if (item.isRemote()) {
					fullSong = (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + item.uri;
				} else {
					fullSong = itemTitle;
				}
			} else {
				String source = item.uri;
				if (null != source && source.length() > 0) {
					fullSong = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, fullSong);
	}

	/**
	 * Runs the ringtone action only once the storage permission is held. Without the permission it
	 * either shows a rationale dialog, whose OK requests the permission, or requests it directly.
	 * In both cases the request code is the menu id, so onRequestPermissionsResult can resume with
	 * pendingTrackIndex.
	 */
	private void startSetRingtoneWithPermission(int menu, int position) {
		pendingRequestCode = menu;
		pendingTrackIndex = position;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Cancel, back and any other button drop the pending request, so a later
						// permission result has nothing to resume.
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio71231.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								return;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, menu);
			return;
		}
		// Only the three sound menu ids act; every path then resets the pending request.
		switch (menu) {
			case MENU_RINGTONE:
				setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case MENU_NOTIFICATION_SOUND:
				setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case MENU_ALARM_SOUND:
				setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the manager service to load the saved playlist file with the given age limit. The
	 * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver fall
	 * back to expandPlaylist.
	 */
	private void loadPlaylistFile(long maxAgeMillisecs) {
		Intent intent = new Intent(PLAYLIST_ACTION_LOAD, null, this, Audio71231_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra(EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS, maxAgeMillisecs);
		startService(intent);
	}

	// Fills the track info dialog fields from the item and the stream metadata.
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
		String shoutcast;
		// Compares by reference with the shared empty instance. With metadata whose stream title
		// is "Now", the title becomes the item title, two line separators, then "Now", and the
		// statistics text lists status, listeners, peak, maximum and bitrate on separate lines.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String crlf = System.getProperty("line.separator");
			trackInfoTitle = metadata.getStreamTitle().length() > 0
					? item.title + crlf + crlf + metadata.getStreamTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(metadata.online != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(crlf)
					.append(getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners)).append(crlf)
					.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(crlf)
					.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(crlf)
					.append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are always blanked here, so onPrepareDialog hides those rows.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Callable from a metadata task callback. The dialog work is posted to the handler so it runs
	 * on the handler's thread. The task and pending item are cleared first, so a saved state taken
	 * afterwards does not restart the fetch.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (null != handler) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed, not just dismissed, so the next showDialog
					// builds a fresh one and onPrepareDialog reads the new pending item.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only tints it with the on color. SEQUENTIAL and any
	 * other value reset the drawable and use the off color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (null != imageView) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = iconColorOff;
					break;
				case SHUFFLE:
					color = iconColorOn;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(iconColorOff, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the screen's playlist and to the service's playlist, then updates the
	 * indicator, stores the mode name and shows the toast when one is given. The service's list is
	 * reshuffled only when the screen has no playlist or hasSameOrder reports that the two orders
	 * differ.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleModeNew, String toastMessage) {
		if (null != playlist) {
			playlist.shuffleMode = shuffleModeNew;
			if (shuffleModeNew == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (null != audioService) {
			serviceList = audioService.getPlaylist();
		}
		if (null != serviceList) {
			serviceList.shuffleMode = shuffleModeNew;
			if (shuffleModeNew == Playlist.ShuffleMode.SHUFFLE && (null == playlist || !serviceList.hasSameOrder(playlist))) {
				serviceList.shuffle();
			}
		}
		updateShuffleIndicator(shuffleModeNew);
		SharedPreferences preferences = getAppPreferences();
		if (null != preferences) {
			SharedPreferences.Editor editor = preferences.edit();
			if (null != editor) {
				editor.putString(PLAYLIST_MODE_KEY, shuffleModeNew.name());
				// commit() writes synchronously, so the mode is on disk before the toast appears.
				editor.commit();
			}
		}
		if (null != toastMessage && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS use the plain repeat icon and
	 * differ in tint (off color versus on color).
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (null != imageView) {
			int color;
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = iconColorOff;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = iconColorOn;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = iconColorOn;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(iconColorOff, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service is told first, so a track ending right now already follows the new mode; the
	 * screen's playlist, indicator, preference and toast follow.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (null != audioService) {
			audioService.setRepeatMode(repeatMode);
		}
		if (null != playlist) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getAppPreferences();
		if (null != preferences) {
			SharedPreferences.Editor editor = preferences.edit();
			if (null != editor) {
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}
		if (null != toastMessage && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument;
	 * cancelListener covers back presses and touches outside the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when the service is playing or
	 * buffering this screen's playlist, so playback of another list still shows play here. Buttons
	 * are looked up lazily because onStop does not keep them.
	 */
	private void updatePlayPauseButtons(boolean playingOrBuffering) {
		boolean isPlaying = playingOrBuffering && isPlayingCurrentPlaylist();
		if (null == playButton) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (null == pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when the cache service is not bound or the path is null or empty; otherwise it checks
	 * that the file exists at the path the service resolves.
	 */
	private boolean isCachedFileAvailable(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * True for a non-null URI that differs from lastBadHtml. While lastBadHtml is null, every
	 * non-null URI counts as new.
	 */
	private boolean hasNewLastBad(String newLastBad) {
		return newLastBad != null && !newLastBad.equals(lastBadHtml);
	}

	/**
	 * On OK, opens the system screen where the user allows this package to change system settings.
	 * onActivityResult then sees PERMISSION_REQUEST_WRITE_SETTINGS and resumes the pending
	 * ringtone request if the grant was given.
	 */
	private void requestWriteSettingsPermission(int menu, int position) {
		pendingRequestCode = menu;
		pendingTrackIndex = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						return;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
						Audio71231.this.startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
						return;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	// Hands the new playlist to the audio service, keeping the service's current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				// If the service already holds a list equal to our current one, only the playback
				// state is copied over. If it holds neither that list nor one matching the new
				// list, we return without touching the service, and the other list keeps playing.
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.matches(newPlaylist)) {
						return;
					}
					// The service's index is kept when it still points at the item being played.
					// Otherwise the playing item is looked up in the new list, first by identity
					// and then by URI, and the index becomes -1 if it is not found. Only a valid
					// index is applied.
					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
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
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * One Toast is reused, so quick repeated toggles replace the text instead of queueing a row of
	 * toasts.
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
	 * -1 means no swatch color. The on color is then taken from the toolbar theme's primary color,
	 * and if there is no such theme the previous on color stays. The off color is the theme's
	 * inactive variant of the on color. onCreate passes -1 and onToolbarSwatchReady passes the
	 * tint.
	 */
	private void applyThemeColors(int swatchColor) {
		if (swatchColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
				iconColorOn = swatchColor;
			}
		} else {
			iconColorOn = swatchColor;
		}
		iconColorOff = iconColorOn;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			iconColorOff = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), iconColorOn);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (null != imageView) {
			imageView.setColorFilter(iconColorOn, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (null != imageView) {
			imageView.setColorFilter(iconColorOn, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (null != textView) {
			textView.setTextColor(iconColorOn);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (null != textView) {
			textView.setTextColor(iconColorOn);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (null != imageView) {
			imageView.setColorFilter(iconColorOn, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (null != imageView) {
			imageView.setColorFilter(iconColorOn, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (null != imageView) {
			imageView.setColorFilter(iconColorOff, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (null != imageView) {
			imageView.setColorFilter(iconColorOff, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (null != textView) {
			textView.setTextColor(iconColorOn);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid item, not a live
	 * stream, and telephony present for the ringtone type. Each failed check shows a long toast
	 * and stops. On success the item, folder and type go to SetRingtoneService, which reports back
	 * through the RINGTONE_SET and ERROR broadcasts.
	 */
	private void setRingtoneFromItem(int position, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (null != playlist) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (null != item) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && RingtoneManager.TYPE_RINGTONE == ringtoneType) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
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
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	private void setTotalTime(String text) {
		if (null == totalTimeView) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (null != totalTimeView) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Needs both the adapter item at that position and a connected service. It hands over our
	 * playlist, turns auto-start off and sends the play action with the index. When the service is
	 * not bound, it binds with the same intent and leaves the UI update to onServiceConnected.
	 */
	private void playTrackAt(int position) {
		if (null != playlist) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (null != item && null != audioService) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, position);
			startService(intent);
			// Dropping the cached title view makes the next setTrackTitle look the view up again.
			trackTitleView = null;
			if (!serviceBound) {
				serviceStarted = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlayerUi();
		}
	}

	private void setCurrentTime(String text) {
		if (null == currentTimeView) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (null != currentTimeView) {
			currentTimeView.setText(text);
		}
	}

	private static String getEventName() {
		return EVENT_NAME.toLowerCase();
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
	 * for any other type; all callers here pass one of the three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resourceId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resourceId);
	}

	/**
	 * statusText is updated even when the view is missing, so the saved state and the no_track
	 * checks see the latest title.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (null == trackTitleView) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (null != trackTitleView) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Builds an empty playlist shell with the id, current modes and owner class, and hands it to
	 * the manager through its static setter before starting it. The intent carries the four track
	 * resource arrays and asks the manager to save after expanding. The manager answers with
	 * PLAYLIST_EXPANDED or ERROR, and both stop the refresh animation started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(PLAYLIST_ACTION_EXPAND, null, getApplicationContext(), Audio71231_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = PLAYLIST_ID;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio71231_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra(EXTRA_PLAYLIST_MANAGER_FILES_RES_ID, R.array.Audio71231_track_files);
		intent.putExtra(EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID, R.array.Audio71231_track_titles);
		intent.putExtra(EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID, R.array.Audio71231_track_descriptions);
		intent.putExtra(EXTRA_PLAYLIST_MANAGER_TYPES_RES_ID, R.array.Audio71231_track_types);
		intent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra(EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING, true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps in the playlist, then
	 * restores the saved scroll position. The autoplay rules match onServiceConnected.
	 * autoPlayOnStart is cleared only when both a playlist and a service exist, so with no service
	 * yet the decision waits for the connection.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio71231));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrent = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayOnStart) {
					return;
				}
				boolean isCurrent = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
					playTrackAt(0);
				}
			}
			autoPlayOnStart = false;
		}
	}

	private SharedPreferences getAppPreferences() {
		// Fixed file name that is not tied to this class, unlike the getPreferences file used for
		// list state, so code using the same name shares these modes.
		return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored preference wins. The playlist, the service and then OFF are used only when the
	 * preferences object is null. Because getString defaults to "OFF", a fresh install yields OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatModePref();
		if (null == repeatMode) {
			if (null != playlist) {
				repeatMode = playlist.repeatMode;
			} else if (null != audioService) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
		if (null == shuffleMode) {
			if (null != playlist) {
				shuffleMode = playlist.shuffleMode;
			} else if (null != audioService) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * valueOf throws if the stored string is not a RepeatMode name.
	 */
	private Playlist.RepeatMode loadRepeatModePref() {
		SharedPreferences preferences = getAppPreferences();
		return preferences != null
				? Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()))
				: null;
	}

	private Playlist.ShuffleMode loadShuffleModePref() {
		SharedPreferences preferences = getAppPreferences();
		return preferences != null
				? Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	/**
	 * Reads from the activity-private preferences written by saveListState; 0 scrolls to the top.
	 */
	private void restoreListScroll() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (null != preferences) {
			int listIndex = preferences.getInt(LIST_INDEX_KEY, 0);
			if (null != layoutManager) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible, plus the playlist's
	 * playback state name and current index.
	 */
	private void saveListState() {
		if (null != layoutManager) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (-1 == firstVisibleItem) {
				firstVisibleItem = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (null != preferences) {
				SharedPreferences.Editor editor = preferences.edit();
				if (null != editor) {
					editor.putInt(LIST_INDEX_KEY, firstVisibleItem);
					if (null != playlist) {
						editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK_INDEX_KEY, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Gate for most player updates: true only when the service's playlist matches the one shown
	 * here.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Before API 23 no grant is needed, so the answer is always true.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only a device reporting
	 * PHONE_TYPE_NONE is treated as lacking it.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * If the options menu has not been created yet, the request is remembered, and
	 * onCreateOptionsMenu replays it.
	 */
	private void startRefreshAnimation() {
		if (null != refreshMenuItem) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}

	private void stopRefreshAnimation() {
		if (null != refreshMenuItem) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressPending = false;
	}

	/**
	 * Looks the seek bar up again on every call because onStop clears it. When the service is not
	 * playing our playlist, the bar is reset to a disabled "no track" state and the rows are
	 * redrawn.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (null != seekBar) {
			if (null == audioService || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only while none is shown, so a text set earlier by a
				// broadcast is not overwritten.
				if (null == trackTitleView || null == statusText || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentPosition = audioService.getCurrentPosition();
				String formattedCurrentPosition;
				if (-1 != currentPosition) {
					seekBar.setProgress(currentPosition);
					formattedCurrentPosition = TimeFormatter.format(currentPosition);
				} else {
					seekBar.setProgress(0);
					formattedCurrentPosition = "0:00";
				}
				setCurrentTime(formattedCurrentPosition);
				int duration = audioService.getDuration();
				setTotalTime(-1 != duration ? TimeFormatter.format(duration) : "0:00");
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}
			// The listener seeks only while the service still plays our playlist, but it moves the
			// time label either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(formatTime(progress));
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
		}
	}

	/**
	 * setCurrentPlaylist must run before startService, because the save request carries only the
	 * file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(PLAYLIST_ACTION_SAVE, null, this, Audio71231_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, PLAYLIST_FILENAME);
		Audio71231_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Makes the label visible again, so it is not left hidden halfway through a blink.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry stores its action as the group id and the track position as the item id. Track
	 * info is offered only for a non-null item, and the ringtone entry only on a device with
	 * telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (null != playlist && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (null != item) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio71231_activity_title);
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

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * After the write-settings screen returns, the request goes back through
	 * startSetRingtoneWithPermission, so the storage permission is checked as well. Without the
	 * grant, the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (PERMISSION_REQUEST_WRITE_SETTINGS == requestCode) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					startSetRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play re-sends our playlist and its current index, or 0 without a playlist. Previous and next
	 * go to the service only while it plays our list; otherwise they just move the playlist's
	 * current index and redraw the rows without starting playback. Repeat cycles OFF, then
	 * ONE_TRACK, then ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (null != view) {
			int viewId = view.getId();
			Intent intent;
			if (viewId == R.id.play) {
				if (null != audioService) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra(EXTRA_TRACK_INDEX, null != playlist ? playlist.getCurrentIndex() : 0);
					intent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (null != audioService) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (null != audioService) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (null != playlist) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (null != playlist) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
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
	 * The item id carries the track position, and -1 falls through to super. The track info group
	 * goes to the else branch: it stores the item and shows the progress dialog, whose
	 * onPrepareDialog starts the metadata task.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (-1 != position) {
			int groupId = item.getGroupId();
			if (groupId != MENU_TRACK_INFO) {
				Intent intent;
				switch (groupId) {
					case MENU_RINGTONE:
						if (ringtoneEnabled) {
							if (canWriteSettings()) {
								startSetRingtoneWithPermission(MENU_RINGTONE, position);
							} else {
								requestWriteSettingsPermission(MENU_RINGTONE, position);
							}
						}
						break;
					case MENU_NOTIFICATION_SOUND:
						if (notificationEnabled) {
							if (canWriteSettings()) {
								startSetRingtoneWithPermission(MENU_NOTIFICATION_SOUND, position);
							} else {
								requestWriteSettingsPermission(MENU_NOTIFICATION_SOUND, position);
							}
						}
						break;
					case MENU_ALARM_SOUND:
						if (alarmEnabled) {
							if (canWriteSettings()) {
								startSetRingtoneWithPermission(MENU_ALARM_SOUND, position);
							} else {
								requestWriteSettingsPermission(MENU_ALARM_SOUND, position);
							}
						}
						break;
					case MENU_SHARE:
						if (shareEnabled) {
							intent = null;
							if (null != playlist) {
								AudioItem audioItem = playlist.getItem(position);
								if (null != audioItem) {
									String shareText = describeItem(audioItem);
									// If the description is empty, the app name is used inside the
									// listening_to text instead.
									if (shareText.length() == 0) {
										shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
									}
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, shareText);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (null != intent) {
								startActivity(intent);
							}
						}
						break;
					// Only for remote items that are not live streams. The play intent is wrapped
					// in a PendingIntent and handed to the cache service, either directly or
					// through a DOWNLOAD intent with autoplay on.
					case MENU_STREAM_CURRENT:
						if (null != playlist) {
							AudioItem audioItem = playlist.getItem(position);
							if (null != audioItem && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
								// PendingIntent equality ignores extras, so fresh request codes
								// from IdGenerator keep this intent and the playlist load intent
								// from replacing earlier ones with the same action.
								int requestCode1 = IdGenerator.next();
								String title = audioItem.title;
								intent = new Intent(ACTION_PLAY, null, this, AudioService.class);
								intent.putExtra(EXTRA_TRACK_INDEX, position);
								intent.putExtra(EXTRA_PLAYER_TYPE, 0);
								if (null != playlist) {
									intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								}
								intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio71231_PlaylistManager.getStatusPrefix());
								if (null != title && !title.isEmpty()) {
									intent.putExtra(EXTRA_TITLE, title);
								}
								// The player reloads the playlist itself once the download has started.
								Intent playlistLoadIntent = Audio71231_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
								intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
										PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
								PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode1, intent, 0);
								if (null != autoPlayIntent) {
									if (null != audioCacheService) {
										audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
									} else {
										Intent downloadIntent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
										downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
										downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
										startService(downloadIntent);
									}
									getEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
						break;
					// Same eligibility as streaming, but the download runs without autoplay.
					case MENU_DOWNLOAD_CURRENT:
						if (null != playlist) {
							AudioItem audioItem = playlist.getItem(position);
							if (null != audioItem && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
								if (null == audioCacheService) {
									intent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
									intent.putExtra(EXTRA_AUTOPLAY, false);
									startService(intent);
								} else {
									audioCacheService.downloadSimple(audioItem.uri);
								}
							}
						}
						break;
					case MENU_CANCEL_DOWNLOAD:
						if (null != playlist && null != audioCacheService) {
							AudioItem audioItem = playlist.getItem(position);
							if (null != audioItem) {
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
						break;
					case MENU_SELECT:
					case MENU_PLAY_CURRENT:
						playTrackAt(position);
						getEventName();
						getActivityTitleForAnalytics();
						break;
					// Pause and stop act only when the pressed row is the current track of our
					// playlist in the service; other rows are ignored.
					case MENU_PAUSE_CURRENT:
						if (null != audioService && null != playlist
								&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
						break;
					case MENU_STOP_CURRENT:
						if (null != audioService && null != playlist
								&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
						break;
					// Resets the stored progress for the track to 0. If it is the track now
					// playing, the service also seeks to 0, and the rows are redrawn when anything
					// changed.
					case MENU_REFRESH_CACHE:
						if (null != audioService && null != playlist) {
							boolean refreshUI = false;
							if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
								audioService.startIndex = 0;
								audioService.setAutoStart(false);
								audioService.seekTo(0);
								if (null != audioCacheService) {
									audioCacheService.setProgress2(playlist.getUri(position), 0);
								}
								refreshUI = true;
							} else if (null != audioCacheService) {
								audioCacheService.setProgress2(playlist.getUri(position), 0);
								refreshUI = true;
							}
							if (refreshUI) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (null != adapter) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					case MENU_DELETE_PATH:
						if (null != playlist) {
							AudioItem audioItem = playlist.getItem(position);
							if (null != audioItem) {
								if (null == audioCacheService) {
									intent = new Intent(ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
									startService(intent);
								} else {
									audioCacheService.delete(audioItem.uri);
								}
							}
						}
						break;
					default:
						return super.onContextItemSelected(item);
				}
			} else if (null != playlist) {
				AudioItem audioItem = playlist.getItem(position);
				if (null != audioItem) {
					pendingTrackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Order: inflate the player bar, wire its buttons, set up the list, restore saved fields, read
	 * the launching intent, then choose the playlist source. If the manager is idle, an expandable
	 * playlist is loaded from file and a plain one is built from resources at once. If the manager
	 * is already loading, no second request is made; the flags are restored and the animation
	 * resumes when expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio71231_activity_title);
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (null != viewStub) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID makes the inflated root keep the id from its own layout instead of being given
			// a new one.
			viewStub.setInflatedId(View.NO_ID);
			if (null == viewStub.inflate()) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (null == playButton) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton) {
			playButton.setOnClickListener(this);
		}
		if (null == pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (null != prevButton) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (null != nextButton) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (null != shuffleButton) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (null != repeatButton) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// -1 marks the value as not read yet. It is later passed to AppInfo.getAppName for share
		// text.
		if (appNameResId == -1) {
			// The id is later passed to AppInfo.getAppName for the share fallback text.
			appNameResId = AppInfo.getAppNameResId(this);
		}
		boolean trackInfoPending;
		if (null != savedInstanceState) {
			trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
			pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			if (null != pendingTrackInfoItem) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (null != statusText) {
				setTrackTitle(statusText);
			}
			startProgressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		} else {
			trackInfoPending = false;
		}
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (null != intent) {
			// The intent's autoplay index is honored only on a fresh start, so recreation after
			// rotation does not restart a track.
			autoPlayTrack = null == savedInstanceState ? intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1) : -1;
			fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
		}
		autoPlayOnStart = null == savedInstanceState && !fromNotification;
		if (!Audio71231_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio71231_track_types, R.array.Audio71231_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// An age limit of 0 is passed while a track info dialog is open or pending, and
				// one day otherwise.
				loadPlaylistFile(!showingTrackInfo && !trackInfoPending ? ONE_DAY_MILLIS : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = PLAYLIST_ID;
				Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio71231_track_files,
						R.array.Audio71231_track_titles, R.array.Audio71231_track_descriptions,
						R.array.Audio71231_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshList();
			}
		} else {
			if (null == savedInstanceState) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio71231_track_types, R.array.Audio71231_track_files);
			}
			if (Audio71231_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (null != display) {
			rotation = display.getRotation();
		}
		applyThemeColors(-1);
	}

	/**
	 * Builds the two managed dialogs once; their content comes from onPrepareDialog. OK or cancel
	 * on the info dialog clears showingTrackInfo, so it is not shown again after recreation.
	 * Cancelling the progress dialog stops the task and removes the dialog, so the next request
	 * builds it anew.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (null != trackInfoTask) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The share action is pinned to the toolbar when enabled and removed otherwise. The refresh
	 * item is kept only while needRefreshAction is set, and a refresh animation asked for earlier
	 * is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (null != shareItem) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (null != shareItem) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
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

	/**
	 * Stops the metadata task and blinking and drops the service reference. Unbinding is left to
	 * onStop.
	 */
	@Override
	public void onDestroy() {
		if (null != trackInfoTask) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		stopBlinking();
		super.onDestroy();
	}

	/**
	 * Refresh saves the scroll position, then asks the manager to rebuild the playlist. The
	 * shuffle items leave consumed false, so super also sees them. Share builds its text from the
	 * service's now-playing text plus the URI of a remote item, falls back to describeItem of the
	 * playlist's current item, and otherwise uses the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				consumed = true;
				break;
			case R.id.repeat_mode_all:
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
					break;
				}
				consumed = false;
				break;
			case R.id.repeat_mode_off:
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
					break;
				}
				consumed = false;
				break;
			case R.id.repeat_mode_single:
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
					break;
				}
				consumed = false;
				break;
			case R.id.share:
			{
				String message = "";
				if (null != audioService && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (null != title && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (message.length() > 0) {
							message = message + " ";
						}
						message = message + currentItem.uri;
					}
				} else if (null != playlist && playlist.getCurrentIndex() != -1) {
					message = describeItem(playlist.getCurrentItem());
				}
				String finalMessage = message.length() == 0
						? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : message;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, finalMessage);
				startActivity(shareIntent);
				consumed = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				consumed = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				consumed = false;
				break;
			case R.id.stop:
				if (null != audioService) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				consumed = true;
				break;
			default:
				consumed = false;
				break;
		}
		return consumed || super.onOptionsItemSelected(item);
	}

	/**
	 * List position and playback state are saved on every pause, not only when the activity is
	 * destroyed.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainingConfig = false;
	}

	/**
	 * For the info dialog, each of the artist, album, year, statistics and description rows is
	 * shown only when its text is non-empty. For the progress dialog, a fetch starts for the
	 * pending item: live streams use StreamInfoTask, assets are opened from the playlist folder,
	 * and other items use FileMetadataTask on the URI.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && null != trackInfoView) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (null != textView) {
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
					if (null != artistHeading) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (null != artistLine) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (null != artistText) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != artistHeading) {
						artistHeading.setVisibility(View.GONE);
					}
					if (null != artistLine) {
						artistLine.setVisibility(View.GONE);
					}
					if (null != artistText) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
					if (null != albumHeading) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (null != albumLine) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (null != albumText) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != albumHeading) {
						albumHeading.setVisibility(View.GONE);
					}
					if (null != albumLine) {
						albumLine.setVisibility(View.GONE);
					}
					if (null != albumText) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (null != trackInfoYear && trackInfoYear.length() > 0) {
					if (null != yearHeading) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (null != yearLine) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (null != yearText) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != yearHeading) {
						yearHeading.setVisibility(View.GONE);
					}
					if (null != yearLine) {
						yearLine.setVisibility(View.GONE);
					}
					if (null != yearText) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
					if (null != shoutcastHeading) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (null != shoutcastLine) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (null != shoutcastText) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != shoutcastHeading) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (null != shoutcastLine) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (null != shoutcastText) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
					if (null != descriptionHeading) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (null != descriptionLine) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (null != descriptionText) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new text has been laid out;
						// until then, the saved offset would not fit the content.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (null != scrollView) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (null != descriptionHeading) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (null != descriptionLine) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (null != descriptionText) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem finalInfoItem = pendingTrackInfoItem;
			if (null != finalInfoItem) {
				// A live stream whose URI equals lastBadHtml is not queried again; the dialog
				// opens with empty metadata instead.
				if (finalInfoItem.type.isLiveStream()) {
					if (hasNewLastBad(finalInfoItem.uri)) {
						pendingTrackInfoItem = finalInfoItem;
						StreamInfoTask.TrackListener listener = new Audio71231MetadataListener(this, finalInfoItem);
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{finalInfoItem.uri});
						return;
					}
					showTrackInfo(finalInfoItem, TrackMetadata.empty());
					return;
				}
				pendingTrackInfoItem = finalInfoItem;
				TrackInfoCallback listener = new Audio71231TrackInfoLoadedCallback(this, finalInfoItem);
				if (finalInfoItem.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(listener);
					trackInfoTask = task;
					try {
						String fileName = finalInfoItem.uri;
						String base = null != playlist ? playlist.folder : null;
						// With folder "audio" and URI "01.mp3", the path is "audio/01.mp3". With a
						// null or empty folder, it is just "01.mp3".
						String path = base != null && !"".equals(base) ? base + "/" + fileName : fileName;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (null != handler) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(finalInfoItem, TrackMetadata.empty());
								}
							});
						}
						return;
					}
				}
				FileMetadataTask task = new FileMetadataTask(listener);
				trackInfoTask = task;
				task.execute(new String[]{finalInfoItem.uri});
				return;
			}
			// With no pending item, for example after the task finished before recreation, the
			// progress dialog is removed by a posted call that runs after this prepare step.
			if (null != handler) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes, as read through
	 * the preference-first getters.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (null != menuItem) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (null != subMenu) {
				MenuItem menuItem2 = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (null != menuItem2) {
					menuItem2.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (null != repeatItem) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (null != subMenu) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem menuItem2 = subMenu.findItem(menuId);
				if (null != menuItem2) {
					menuItem2.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request codes are the sound menu ids, and the first grant result is the storage
	 * permission. The pending request is cleared whatever the result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case MENU_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case MENU_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case MENU_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For an expandable playlist, the manager's last status decides: EXPANDED rebuilds the
	 * playlist, SAVED reloads the file with a one-day age limit, and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio71231_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(ONE_DAY_MILLIS);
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
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll offset is read from the live view only while the info dialog is shown;
	 * otherwise the last stored value is kept.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (null != pendingTrackInfoItem) {
			outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
		}
		outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		if (showingTrackInfo && null != trackInfoView) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (null != scrollView) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, startProgressPending);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	/**
	 * Binds with an ACTION_START intent and BIND_AUTO_CREATE, which creates the service if needed;
	 * a bind does not deliver the action to onStartCommand. Each receiver is registered only if
	 * onStop cleared it, so calling this twice does not register one twice.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent intent = new Intent(ACTION_START, null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
			filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(BROADCAST_POSITION_CHANGED);
			filter.addAction(BROADCAST_TRACK_CHANGED);
			filter.addAction(BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
			filter.addAction(BROADCAST_RINGTONE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_SAVED);
			filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
			filter.addAction(BROADCAST_PLAYLIST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updatePlayerUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels cache syncing,
	 * unbinds the player and unregisters all three receivers. Cached views are dropped so the next
	 * start looks them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio71231_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * -1 means no toolbar color was found, and the player bar then keeps its background; the tint
	 * is always passed on to applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarTitleColor, int tintColor) {
		if (toolbarTitleColor != -1) {
			toolbarColor = toolbarTitleColor;
			LinearLayout llContainer = (LinearLayout) findViewById(R.id.music_controls);
			if (null != llContainer) {
				llContainer.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(tintColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!BROADCAST_RINGTONE_SET.equals(action)) {
				BROADCAST_RINGTONE_ERROR.equals(action);
			}
		}
	}

	/**
	 * For LOADED and EXPANDED, isCurrent is computed before the playlist is replaced: it is true
	 * when the service has no playlist or its playlist matches the old one. The new playlist takes
	 * the user's stored modes and is synced into the service. Only LOADED saves it again, since
	 * EXPANDED comes after the manager's own save-after-expanding. NOT_LOADED starts an expansion,
	 * and ERROR_EXPANDING stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
				boolean isCurrent = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio71231_PlaylistManager.getCurrentPlaylist();
				if (null != loadedPlaylist) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateIndicators();
					savePlaylist();
					// When the service was on this screen's list or had none, it now gets the new
					// instance directly; syncServicePlaylist has already set the index and state.
					if (isCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					isPlayerRefreshEnabled();
					updatePlayerUi();
					isSeekLoggingEnabled();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					isAutoSyncEnabled();
				}
				return;
			}
			if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				expandPlaylist();
				return;
			}
			if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				boolean isCurrent = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio71231_PlaylistManager.getCurrentPlaylist();
				if (null != expandedPlaylist) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateIndicators();
					if (isCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					isAutoSyncEnabled();
				}
				stopRefreshAnimation();
				return;
			}
			if (!BROADCAST_PLAYLIST_SAVED.equals(action) && BROADCAST_PLAYLIST_ERROR.equals(action)) {
				String statusName = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_STATUS);
				if (null != statusName) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isAutoSyncEnabled();
		}
	}

	/**
	 * Every event is ignored while the service plays another screen's playlist. State changes
	 * update the title, buttons, blinking and seek bar, then redraw the rows. Position events move
	 * the seek bar and time label. Now-playing text is shown or replaced by no_track. Errors put
	 * their message in the title slot.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if (BROADCAST_STATE_CHANGED.equals(action)) {
				String playbackStateName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				switch (AudioService.PlaybackState.valueOf(playbackStateName)) {
					case Preparing:
						if (null != audioService) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (null != seekBar) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop, the title is blanked unless it already reads no_track, so the
						// no_track text is kept.
						if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						isPlayerRefreshEnabled();
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if (BROADCAST_POSITION_CHANGED.equals(action)) {
				if (seekBar != null) {
					int currentPosition = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTime(formatTime(currentPosition));
					return;
				}
				isSeekLoggingEnabled();
				return;
			}
			if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				isNowPlayingEnabled();
				String nowPlayingText = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
				if (null != nowPlayingText && nowPlayingText.length() != 0) {
					// Text arriving after a stop, while some title is still shown, is blanked
					// rather than shown.
					if (null != audioService && audioService.getState() == AudioService.PlaybackState.Stopped
							&& null != statusText && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			if (!BROADCAST_TRACK_CHANGED.equals(action) && BROADCAST_ERROR.equals(action)) {
				String errorText = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
				if (null != errorText) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	// Brings the cache states of the playlist items in line with the files on disk and the player state.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The screen whose playlist and services the task reads.
		 */
		Audio71231 activity;

		/**
		 * Walks the playlist on a worker thread and stops early when cancelled. Each cached item's
		 * downloaded flag is matched against caching being enabled and the file existing. With
		 * auto-download on, queued remote non-live items are downloaded. PLAYING or STREAMING
		 * marks move to STOPPED on every item except the service's current track. The return value
		 * tells whether anything changed; for example, an item flagged downloaded whose file was
		 * deleted is unflagged and counts as a change.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean allowCaching = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another list, a placeholder from AudioItem.empty()
					// stands in for the current item.
					AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String sourceUri = audioItem.uri;
							boolean isCurrentTrack = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.contains(sourceUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(sourceUri);
								if (cacheItem.downloaded) {
									if (!(allowCaching && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(sourceUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (allowCaching && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(sourceUri, true);
									} else {
										activity.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.downloadSimple(audioItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!isCurrent || !isCurrentTrack)) {
									activity.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. When the service is neither
							// playing nor paused, the state is left as it was.
							if (isCurrent && isCurrentTrack) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(sourceUri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a player service, only the downloaded flags and DOWNLOADED states
					// are checked against the files.
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String sourceUri = audioItem.uri;
							if (activity.audioCacheService.contains(sourceUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(sourceUri);
								if (cacheItem.downloaded) {
									if (allowCaching && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(sourceUri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (allowCaching && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(sourceUri, true);
									} else {
										activity.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * The rows are redrawn only when the task was not cancelled and reported a change.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}

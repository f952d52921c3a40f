/*
 * Shows one playlist of audio tracks, lets the user play it through a bound AudioService, and
 * offers per-track actions: a track info dialog, setting a track as ringtone, notification or
 * alarm sound, sharing, and cache download or delete. onCreate either builds the playlist at once
 * from four resource arrays or, when it is expandable, asks the playlist manager service to load
 * or expand it. The result comes back as a local broadcast to PlaylistManagerReceiver, which
 * installs it in the playlist field and syncs it to the audio service. onStart binds the audio
 * service and registers three local receivers, and onStop saves an expandable playlist, unbinds
 * and unregisters them, so service updates reach the screen only between the two. Shuffle and
 * repeat modes live in private shared preferences and are pushed to both this activity's playlist
 * and the service's.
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
import android.graphics.drawable.Drawable;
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
 * The adapter reports row taps to onItemClick and context menu creation to
 * onCreateItemContextMenu, in both cases with the row position. That position is the playlist
 * index used by every later step.
 */
public class Audio71250 extends AndromoActivity
	implements PlaylistAdapter.ItemClickListener, View.OnClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Name of the private SharedPreferences file that holds the shuffle and repeat mode names. The
	 * list scroll position is kept elsewhere, in the activity-scoped preferences from
	 * getPreferences.
	 */
	private static final String AUDIO_PREFS = "com.pridetia.quranaudiolengkap30juz.AudioActivity";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	/**
	 * Bundle keys for state written in onSaveInstanceState and read back in onCreate. They must
	 * stay identical in both places.
	 */
	private static final String STATUS_TEXT_KEY = "StatusText";
	private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
	private static final String IS_PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
	/**
	 * The playlist manager reads and writes the saved playlist under this file name, and
	 * PLAYLIST_ID is the id given to every playlist this class builds.
	 */
	protected static final String PLAYLIST_FILENAME = "Audio71250_playlist.json";
	protected static final String PLAYLIST_ID = "Audio71250/playlist_496147_504518_71250";
	/**
	 * 24 * 60 * 60 * 1000 milliseconds, the max age sent with a playlist load request when no
	 * track info dialog is open or pending.
	 */
	private static final long ONE_DAY_MILLISECONDS = 86400000L;
	/**
	 * Interval between seek bar refreshes while a track is playing; progressUpdater reschedules
	 * itself with it.
	 */
	private static final int PLAY_DELAY_MILLISECONDS = 1000;
	/**
	 * Ids passed to showDialog and removeDialog and switched on in onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

	/**
	 * Extras and actions sent to the audio and cache services; the services must read the same
	 * strings.
	 */
	private static final String TRACK_INDEX_KEY = "com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX";
	private static final String PLAYER_TYPE_KEY = "com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE";
	private static final String FROM_URI_KEY = "com.pridetia.quranaudiolengkap30juz.extra.FROM_URI";
	private static final String AUTOPLAY_KEY = "com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY";
	private static final String CACHE_DOWNLOAD_ACTION = "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD";
	private static final String CACHE_DELETE_ACTION = "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE";

	/**
	 * Local broadcasts from the audio service, received by AudioServiceReceiver.
	 */
	private static final String STATE_CHANGED_ACTION = "com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED";
	private static final String NOW_PLAYING_TEXT_CHANGED_ACTION = "com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String POSITION_CHANGED_ACTION = "com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED";
	private static final String TRACK_CHANGED_ACTION = "com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED";
	private static final String AUDIO_ERROR_ACTION = "com.pridetia.quranaudiolengkap30juz.broadcast.ERROR";

	private static final String RINGTONE_SET_ACTION = "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET";
	private static final String RINGTONE_ERROR_ACTION = "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR";

	/**
	 * Local broadcasts from the playlist manager, received by PlaylistManagerReceiver. STATUS_KEY
	 * carries the PlaylistStatus name on an error broadcast.
	 */
	private static final String PLAYLIST_LOADED_ACTION = "com.pridetia.quranaudiolengkap30juz.Audio71250.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_ACTION = "com.pridetia.quranaudiolengkap30juz.Audio71250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED_ACTION = "com.pridetia.quranaudiolengkap30juz.Audio71250.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED_ACTION = "com.pridetia.quranaudiolengkap30juz.Audio71250.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_ERROR_ACTION = "com.pridetia.quranaudiolengkap30juz.Audio71250.PlaylistManager.broadcast.ERROR";
	private static final String STATUS_KEY = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS";

	/**
	 * Actions and extras of the requests sent to the playlist manager. The playlist itself travels
	 * through Audio71250_PlaylistManager.setCurrentPlaylist, not in the intent.
	 */
	private static final String LOAD_PLAYLIST_ACTION = "com.pridetia.quranaudiolengkap30juz.Audio71250.PlaylistManager.action.LOAD";
	private static final String SAVE_PLAYLIST_ACTION = "com.pridetia.quranaudiolengkap30juz.Audio71250.PlaylistManager.action.SAVE";
	private static final String EXPAND_PLAYLIST_ACTION = "com.pridetia.quranaudiolengkap30juz.Audio71250.PlaylistManager.action.EXPAND";
	private static final String FILENAME_KEY = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_KEY = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String FILES_RES_ID_KEY = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_KEY = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_KEY = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_KEY = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_KEY = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Extras read by SetRingtoneService: the track, the playlist folder and a RingtoneManager
	 * type.
	 */
	private static final String AUDIO_ITEM_KEY = "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM";
	private static final String AUDIO_FOLDER_KEY = "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER";
	private static final String RINGTONE_TYPE_KEY = "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE";

	// Permission request codes; they are also the context menu group ids of the "set as" entries
	private static final int REQUEST_WRITE_PERMISSION_FOR_RINGTONE = 1;
	private static final int REQUEST_WRITE_PERMISSION_FOR_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_PERMISSION_FOR_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	// Context menu group ids
	private static final int CONTEXT_GROUP_SHARE = 4;
	private static final int CONTEXT_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_GROUP_PLAY = 14;
	private static final int CONTEXT_GROUP_STREAM = 15;
	private static final int CONTEXT_GROUP_PAUSE = 16;
	private static final int CONTEXT_GROUP_STOP = 17;
	private static final int CONTEXT_GROUP_RESET_PROGRESS = 18;
	private static final int CONTEXT_GROUP_DELETE = 19;

	private static boolean enabledByDefault = true;
	/**
	 * Shared by every instance; isParentReachable delegates to it.
	 */
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

	private LocalBroadcastManager broadcastManager;
	/**
	 * Set when a bind is requested, so that onStart does not bind a second time before
	 * onServiceConnected. onStop clears it only when the service was bound.
	 */
	private boolean serviceStarting = false;
	private boolean serviceBound = false;
	private boolean cacheBound;
	private Audio71250.CacheSyncTask cacheTask;

	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean configChanging;
	private boolean playlistExpandable;
	/**
	 * True when the refresh spinner should show but the options menu did not exist yet;
	 * onCreateOptionsMenu applies it. It is saved across recreation.
	 */
	private boolean refreshPending;
	/**
	 * Whether the options menu keeps its refresh entry. It is set only for an expandable playlist.
	 */
	private boolean refreshNeeded;
	private MenuItem refreshItem;
	/**
	 * Switches for the entries of the track context menu. They are also checked again when an
	 * entry is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuShown = true;

	private int toolbarColor;

	private AudioService audioService;
	private AudioCacheService cacheService;
	private Playlist playlist;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private View trackInfoView;
	/**
	 * Autoplay of track 0, requested on a fresh launch that did not come from a notification. It
	 * is consumed by the first place that has both a playlist and a service.
	 */
	private boolean autoPlayPending;
	/**
	 * Values shown by the track info dialog. They are saved in the bundle so that a dialog that is
	 * open survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. While it is non-null the progress dialog is up, and
	 * onCreate uses it to choose a max age of 0 for the playlist load.
	 */
	AudioItem pendingTrack;
	/**
	 * Running metadata task. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask metadataLoader;
	boolean showingTrackInfo;
	int fallbackTitleId = -1;
	/**
	 * A live stream whose uri equals this value is not queried and gets empty metadata. The value
	 * is kept in the bundle.
	 */
	volatile String lastBadHtml;
	/**
	 * Ringtone request waiting for a permission result. -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private PlayerType playMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint for enabled controls and for indicators that are switched on. applyToolbarColors
	 * replaces the initial value from the theme.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing, so that it can
	 * be saved and restored.
	 */
	private String statusText;

	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the main thread, so runnables posted from metadata callbacks
	 * touch dialogs and fields on that thread.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;

	/**
	 * Track index from the AutoPlayTrack extra, read only on a fresh launch. -1 means no request.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to AudioService. Each successful bind reconciles the two playlists and may start
	 * autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder hands out the service through serviceRef, and the result is null-checked
			// below before any use.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Draws the seek bar, times and buttons from the service's current state.
			updatePlaybackUi();

			// Restores the blinking paused time after a reconnect, because the paused broadcast
			// may have come while unbound.
			if (audioService != null && isCurrentPlaylistPlaying()
				&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist localPlaylist = audioService.getPlaylist();
				// An empty service playlist is treated like a missing one.
				if (localPlaylist != null && localPlaylist.size() != 0) {
					// If the service holds a different non-empty playlist, nothing is adopted or
					// replaced, and autoplay below switches it to ours only when it is stopped or
					// paused.
					if (playlist.matches(localPlaylist)) {
						// From here the activity and the service share one Playlist object, so
						// index changes the service makes show in the list without a copy.
						playlist = localPlaylist;
						// The same startIndex and auto-start reset that every hand-over of a
						// playlist to the service in this class performs.
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter =
							(PlaylistAdapter) recyclerView.
								getAdapter();
						if (adapter != null)
							adapter.setPlaylist(localPlaylist);
					}
				} else {
					// The service has no usable playlist, so it takes this one.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}

				// An explicit AutoPlayTrack extra beats the generic autoplay of track 0. Both
				// flags are cleared so a reconnect does not start playback again. As in the list
				// refresh, autoplay never interrupts.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. audioService keeps its last reference until onDestroy, so
			// null checks on it do not show whether the service is connected.
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService. On connect it loads the cache record file before merging in
	 * this activity's file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.load("audio_cache.dat");
			cacheService.mergeAndDelete("Audio71250_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheServiceHolder = null;
		}
	};
	private CacheSession cacheServiceHolder;

	/**
	 * Blinks the current time while the track is paused
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the time view between visible and invisible. stopBlinking forces it
			// back to visible.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Builds the share and playing text for one item, always wrapped in the listening_to string.
	 * Examples: title "T", album "A", year "Y", remote uri U gives "T (A, Y) U"; title "T" and
	 * artist "R" only gives "T (R)". With no title only the uri is used and nothing is appended,
	 * and a null item gives an empty description.
	 */
	private String buildTrackDescription(AudioItem item) {
		String trackDescription = "";
		if (item != null) {
			String title = item.title;
			if (title == null || title.length() <= 0) {
				String fileURL = item.uri;
				if (fileURL != null && fileURL.length() > 0)
					trackDescription = item.uri;
			} else {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean albumOK = false, artistOK = false, yearOK = false;
				if (album != null && album.length() > 0) {
					albumOK = true;
				}
				if (artist != null && artist.length() > 0) {
					artistOK = true;
				}
				if (year != null && year.length() > 0) {
					yearOK = true;
				}

				trackDescription = title;
				// Parentheses are added only when at least one of album, artist and year is
				// non-empty. The comma list follows the order album, artist, year.
				if (albumOK || artistOK || yearOK) {
					trackDescription += " (";
					if (albumOK) {
						trackDescription += album;
						if (artistOK) {
							trackDescription += ", " + artist;
						}
						if (yearOK) {
							trackDescription += ", " + year;
						}
					} else if (artistOK) {
						trackDescription += artist;
						if (yearOK) {
							trackDescription += ", " + year;
						}
					} else if (yearOK) {
						trackDescription += year;
					}
					trackDescription += ")";
				}
				// Only remote items get their uri appended, separated by one space.
				if (item.isRemote()) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}
					trackDescription += item.uri;
				}
			}
		}

		String playingMessage = getString(R.string.listening_to,
			trackDescription);
		return playingMessage;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio71250_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names taken from a resource array, handed to the superclass for up navigation.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Handles the transport and mode buttons wired up in onCreate. A null view is ignored.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands this playlist to the service and starts it at the playlist's
					// current index, or at 0 without a playlist. It goes through startService, so
					// the service keeps running after this activity unbinds.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int position = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra(TRACK_INDEX_KEY, position);
					intent.putExtra(PLAYER_TYPE_KEY, 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service is on this playlist, previous and next are sent to the service.
				// Otherwise only the highlighted index in the local list moves and the rows are
				// redrawn; nothing starts playing.
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
				// The shuffle button toggles between the two modes and shows a toast for the new
				// one.
				Playlist.ShuffleMode mode = getPlaylistMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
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
				default:
					break;
				}
			}
		}
	}

	/**
	 * Brings the cache states of the playlist items in line with the cached files and the player
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, because doInBackground reads the playlist and both services
		 * through it.
		 */
		Audio71250 owner;

		/**
		 * Returns Boolean true when any cache entry changed, so onPostExecute knows whether to
		 * redraw. With no audio service the second loop only reconciles downloaded files, and play
		 * states are left unchanged. The loop stops early once the task is cancelled.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean cacheChanged = false;
			if (owner.playlist != null && owner.cacheService != null) {
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean wifiOnlyMode = CacheSettings.isAutoDownloadEnabled();

				if (owner.audioService != null) {
					boolean currentPlaylist = owner.playlist
						.matches(owner.audioService.getPlaylist());
					AudioItem currentTrack = currentPlaylist ? owner.audioService.getCurrentItem()
						: AudioItem.empty();
					int itemCount = owner.playlist.size();
					for (int i = 0; i < itemCount; i++) {
						if (isCancelled())
							break;
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							String fileURL = audioItem.uri;
							boolean currentTrackIndex = audioItem.isSameAs(currentTrack);
							if (owner.cacheService.contains(fileURL)) {
								CacheItem localCI = owner.cacheService.getItem(fileURL);
								// A downloaded flag whose file is gone, or whose caching is
								// switched off, is cleared.
								if (localCI.downloaded) {
									boolean cacheExists = cachingEnabled && owner.cacheFileExists(localCI.fileName);
									if (!cacheExists) {
										owner.cacheService.setDownloaded(fileURL, false);
										cacheChanged = true;
									}
								} else if (localCI.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheExists = cachingEnabled && owner.cacheFileExists(localCI.fileName);
									if (cacheExists) {
										owner.cacheService.setDownloaded(fileURL, true);
									} else {
										owner.cacheService.setStatus(fileURL, CacheItem.CacheState.NONE);
									}
									cacheChanged = true;
								}
								CacheItem.CacheState cacheState = localCI.state;
								// With auto-download on, a QUEUED entry is requested again, except for
								// live streams or items that cannot be downloaded.
								if (wifiOnlyMode && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable()
										&& !audioItem.type.isLiveStream()) {
										owner.cacheService.downloadSimple(audioItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING)
									&& (!currentPlaylist || !currentTrackIndex)) {
									owner.cacheService.setStatus(fileURL, CacheItem.CacheState.STOPPED);
									cacheChanged = true;
								}
							}
							// The service's current track takes its state from the service. A
							// stopped service hits continue, which skips cacheChanged for that
							// item.
							if (currentPlaylist && currentTrackIndex) {
								if (owner.audioService.isPlaying()) {
									owner.cacheService.setStatus(fileURL,
										owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING
											: CacheItem.CacheState.PLAYING);
								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setStatus(fileURL, CacheItem.CacheState.PAUSED);
								} else {
									continue;
								}
								cacheChanged = true;
							}
						}
					}
				} else {
					int itemCount = owner.playlist.size();
					for (int i = 0; i < itemCount; i++) {
						if (isCancelled())
							break;
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							String fileURL = audioItem.uri;
							if (owner.cacheService.contains(fileURL)) {
								CacheItem localCI = owner.cacheService.getItem(fileURL);
								if (localCI.downloaded) {
									boolean cacheExists = cachingEnabled && owner.cacheFileExists(localCI.fileName);
									if (!cacheExists) {
										owner.cacheService.setDownloaded(fileURL, false);
										cacheChanged = true;
									}
								} else if (localCI.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheExists = cachingEnabled && owner.cacheFileExists(localCI.fileName);
									if (cacheExists) {
										owner.cacheService.setDownloaded(fileURL, true);
									} else {
										owner.cacheService.setStatus(fileURL, CacheItem.CacheState.NONE);
									}
									cacheChanged = true;
								}
							}
						}
					}
				}
			}
			return cacheChanged;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Redraws the list only when something changed and the task was not cancelled
			// meanwhile.
			boolean cacheChanged = (Boolean) result;
			if (!isCancelled() && cacheChanged && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio71250_activity_title);

		// Inflates the player controls into the stub. Play, pause, prev, next and the two
		// indicators are looked up after this, and any that are missing are skipped.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// An inflated id of View.NO_ID means the inflated view keeps the id from its own layout.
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
		ImageButton btn = (ImageButton) findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		// The layout must contain this RecyclerView; it is used without a null check here and
		// later.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// App name resource, used in share texts when nothing else can be described.
		if (fallbackTitleId == -1) {
			fallbackTitleId = AppInfo.getAppNameResId(this);
		}
		boolean gettingTracki = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
				.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState
				.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState
				.getParcelable("GettingTrackInfo");
			// True when the activity was recreated while track info was still loading.
			gettingTracki = pendingTrack != null;
			trackInfoTitle = savedInstanceState
				.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState
				.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
				.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
				.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
				.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
				0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			// Puts the saved title text back before any service connection arrives.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState.getBoolean(START_PROGRESS_KEY);
			refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
			playlistExpandable = savedInstanceState
				.getBoolean(IS_PLAYLIST_EXPANDABLE_KEY);
		}

		boolean podcastFromIntent = false;
		Intent intent = getIntent();
		if (intent != null) {
			// An explicit track to autoplay counts only on a fresh launch. Example:
			// AutoPlayTrack=3 on first creation gives 3; after a rotation the bundle is non-null,
			// so it gives -1.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			podcastFromIntent = intent
				.getBooleanExtra("fromNotification", false);
		}

		// Autoplay of track 0 is skipped after recreation and when the launch came from a
		// notification.
		autoPlayPending = savedInstanceState == null
						  && !(podcastFromIntent);

		// A new load or build starts only when the playlist manager is idle. Otherwise its pending
		// result arrives through the receiver registered in onStart.
		if (!Audio71250_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio71250_track_types, R.array.Audio71250_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				boolean dayOld = false;
				// A load with a one-day max age is used unless a track info dialog is shown or
				// being fetched, in which case the max age is 0.
				if (!(showingTrackInfo || gettingTracki)) {
					dayOld = true;
				}
				loadPlaylistWithMaxAge((dayOld) ? ONE_DAY_MILLISECONDS
									   : 0L);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and shown at once, with the saved shuffle and repeat modes.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = PLAYLIST_ID;
				expander = expander.fromResources(this,
					R.array.Audio71250_track_files,
					R.array.Audio71250_track_titles,
					R.array.Audio71250_track_descriptions,
					R.array.Audio71250_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// On a fresh launch the expandable flag is computed again so that the refresh entry
			// appears even though no request is started here.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio71250_track_types, R.array.Audio71250_track_files);
				refreshNeeded = playlistExpandable;
			}
			// Shows the refresh spinner for an expansion that is still running.
			if (Audio71250_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 asks applyToolbarColors to take the tint from the toolbar theme.
		applyToolbarColors(-1);
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending track is written only when a fetch is in progress, so onCreate reads null
		// otherwise.
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown. Otherwise the key
		// is left out and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView
				.findViewById(R.id.scrollview);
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
		outState.putBoolean(START_PROGRESS_KEY, refreshPending);
		outState.putBoolean(NEED_REFRESH_KEY, refreshNeeded);
		outState.putBoolean(IS_PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * On return from the stopped state the manager's last status is read again. EXPANDED triggers
	 * a new expansion, and SAVED a load with a one-day max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();

			PlaylistStatus playlistStatus = Audio71250_PlaylistManager.readStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(ONE_DAY_MILLISECONDS);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListScroll();
		configChanging = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the return from the system write-settings screen. If writing is now allowed, the
	 * remembered set-as request goes on to the storage permission step. Otherwise the pending
	 * request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSystemSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermissionForSet(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Expands the refresh action view when the menu item exists. Otherwise it records the request
	 * in refreshPending for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		boolean pending = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		}
		refreshPending = pending;
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		// Cleared even when there is no menu item, so a later menu creation shows no spinner.
		refreshPending = false;
	}

	private SharedPreferences getAppPreferences() {
		SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS, Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Reads the saved shuffle mode, SEQUENTIAL when none is stored. valueOf throws
	 * IllegalArgumentException for a stored name that is not a constant. It returns null only when
	 * no preferences object is returned.
	 */
	private Playlist.ShuffleMode loadSavedPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			String shuffleModeName = prefs.getString(PLAYLIST_MODE_KEY,
				Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode
							  .valueOf(shuffleModeName);
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			String repeatModeName = prefs.getString(REPEAT_MODE_KEY,
				Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode
							 .valueOf(repeatModeName);
		}
		return repeatMode;
	}

	/**
	 * The saved preference wins. The playlist, then the service, then SEQUENTIAL are used only
	 * when loadSavedPlaylistMode returns null.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleModevar = loadSavedPlaylistMode();
		if (shuffleModevar == null) {
			if (playlist != null) {
				shuffleModevar = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleModevar = audioService.getShuffleMode();
			} else {
				shuffleModevar = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleModevar;
	}

	/**
	 * The same fallback chain as getPlaylistMode, ending at OFF.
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

	/**
	 * Asks the playlist manager to load the saved file. It answers with PLAYLIST_LOADED, or with
	 * PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
	 */
	private void loadPlaylistWithMaxAge(long maxAge) {
		Intent loadIntent = new Intent(LOAD_PLAYLIST_ACTION, null,
			this, Audio71250_PlaylistManager.class);
		loadIntent.putExtra(FILENAME_KEY, PLAYLIST_FILENAME);
		loadIntent.putExtra(MAX_AGE_KEY, maxAge);
		startService(loadIntent);
	}

	/**
	 * The playlist must be handed to the manager through the static setter before the service
	 * starts, because the intent carries only the file name.
	 */
	private void savePlaylistToFile() {
		Intent saveIntent = new Intent(SAVE_PLAYLIST_ACTION, null,
			this, Audio71250_PlaylistManager.class);
		saveIntent.putExtra(FILENAME_KEY, PLAYLIST_FILENAME);
		Audio71250_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Builds a playlist with only the id, source, modes and owner set and hands it to the manager,
	 * together with the resource ids of the four track arrays. The manager fills it in, saves it
	 * and then broadcasts PLAYLIST_EXPANDED. The refresh spinner stays up until that broadcast or
	 * ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(EXPAND_PLAYLIST_ACTION, null,
			getApplicationContext(),
			Audio71250_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio71250.this);
		expander.id = PLAYLIST_ID;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		Playlist.ShuffleMode playlistMode = getPlaylistMode();
		expander.shuffleMode = playlistMode;
		Playlist.RepeatMode repeatMode = getRepeatMode();
		expander.repeatMode = repeatMode;
		expander.ownerClassName = Audio71250.this.getClass().getName();
		Audio71250_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra(FILES_RES_ID_KEY, R.array.Audio71250_track_files);
		expandIntent.putExtra(TITLES_RES_ID_KEY, R.array.Audio71250_track_titles);
		expandIntent.putExtra(DESCRIPTIONS_RES_ID_KEY, R.array.Audio71250_track_descriptions);
		expandIntent.putExtra(TRACK_TYPES_RES_ID_KEY, R.array.Audio71250_track_types);
		expandIntent.putExtra(FILENAME_KEY, PLAYLIST_FILENAME);
		expandIntent.putExtra(SAVE_AFTER_EXPANDING_KEY, true);

		startService(expandIntent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on the first call and later swaps the playlist in, then restores the
	 * saved scroll. Any pending autoplay runs only when both a playlist and a service are present.
	 * Example: autoPlayTrack 2 with the service stopped plays track 2 and resets the field, while
	 * a service that is playing leaves the field reset and nothing started.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this,
				this, playlist,
				R.layout.audio_list_row_audio71250));

		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();
		if (playlist == null || audioService == null)
			return;

		if (autoPlayTrack >= 0) {
			Playlist localPlaylist = audioService.getPlaylist();
			boolean samePlaylist = playlist.matches(localPlaylist);
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrackAt(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else if (autoPlayPending) {
			Playlist localPlaylist = audioService.getPlaylist();
			boolean samePlaylist = playlist.matches(localPlaylist);
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrackAt(0);
			}
		} else {
			return;
		}
		autoPlayPending = false;
	}

	/**
	 * Selects the track in the local playlist, then starts the service on it only when the adapter
	 * returns an item for that position and the service is connected.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(TRACK_INDEX_KEY, position);
			startService(intent);
			// Clearing the cached view makes the next setTrackTitle look the title view up again.
			titleView = null;
			// If the connection was lost, the play intent doubles as the bind intent, and
			// serviceStarting blocks a second bind from onStart.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private static boolean isExternalStorageReady() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Counts as a phone when no telephony manager is available or its phone type is anything but
	 * NONE. It decides whether a ringtone may be set.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Before Android M an app holding the permission in its manifest could write system settings,
	 * so only M and later ask Settings.System.canWrite.
	 */
	private boolean canWriteSystemSettings() {
		boolean writePermissionOK = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			writePermissionOK = Settings.System.canWrite(this);
		}
		return writePermissionOK;
	}

	/**
	 * Remembers the request, then explains why system settings access is needed. OK opens the
	 * system screen for this app, and cancel, another button or dismissing the dialog drops the
	 * request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		String msg = getString(R.string.write_settings_permission_request);

		showPermissionDialog(msg,
			new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;

					return;

				case DialogInterface.BUTTON_POSITIVE:
					Intent settingsIntent = new Intent(
						Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package: URI opens the write-settings page of this app instead of a
					// generic list.
					settingsIntent.setData(Uri
						.parse("package:com.pridetia.quranaudiolengkap30juz"));
					startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS_PERMISSION);
					break;

				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		},
			new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * requestCode is one of the REQUEST_WRITE_PERMISSION_FOR_* codes and trackIndex a track index. Without the
	 * storage permission, requestCode is used as the request code and the pending values are kept for
	 * onRequestPermissionsResult. They are cleared here only on the already-granted path.
	 */
	private void requestStoragePermissionForSet(final int requestCode,
												final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String msg = getString(R.string.file_save_permission_request);
				showPermissionDialog(msg,
					new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio71250.this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
					new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			}
			// The early return keeps pendingRequestCode and pendingTrackIndex for the permission result.
			return;
		} else {
			// Storage access is already granted, so the request code maps straight to its
			// RingtoneManager type.
			switch (requestCode) {
			case REQUEST_WRITE_PERMISSION_FOR_RINGTONE:
				startSetRingtoneService(trackIndex,
					RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_WRITE_PERMISSION_FOR_NOTIFICATION:
				startSetRingtoneService(trackIndex,
					RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_WRITE_PERMISSION_FOR_ALARM:
				startSetRingtoneService(trackIndex,
					RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * False for a null value, so a live stream without a uri gets empty metadata instead of a
	 * query.
	 */
	private boolean isDifferentFromLastBadHtml(String html) {
		boolean result = html != null && !html.equals(lastBadHtml);
		return result;
	}

	/**
	 * True only when the cache service is connected, a file name is given and the file exists at
	 * the path the service builds for it.
	 */
	private boolean cacheFileExists(String path) {
		return cacheService != null && path != null && path.length() > 0
			&& new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * One Toast is reused and its text replaced, so quick toggles update the message on screen
	 * instead of queuing several.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Audio71250.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * The seek bar is looked up lazily, because onStop drops the cached reference.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Redraws the controls from the service. Positions and durations are in the same unit as the
	 * seek bar's range, and -1 means unknown and is shown as 0:00. The title is replaced only when
	 * it is unset or still shows no_track. Polling starts only while playing. If the service is on
	 * another playlist, everything resets to the no_track state.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
			return;
		boolean currentPlaylist = audioService != null && isCurrentPlaylistPlaying();
		if (currentPlaylist) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				if (titleView == null || statusText == null
					|| statusText.equals(getString(R.string.no_track))) {
					String trackTitle = audioService.getNowPlayingText();
					setTrackTitle(trackTitle);
				}
				int curTime = audioService.getCurrentPosition();
				String timeString;
				if (curTime != -1) {
					seekBar.setProgress(curTime);
					timeString = TimeFormatter.format(curTime);
				} else {
					seekBar.setProgress(0);
					timeString = "0:00";
				}
				setCurrentTimeText(timeString);
				int totalTime = audioService.getDuration();
				if (totalTime != -1) {
					timeString = TimeFormatter.format(totalTime);
				} else {
					timeString = "0:00";
				}
				setTotalTimeText(timeString);

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, PLAY_DELAY_MILLISECONDS);
				}
			} else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar,
											  int progress,
											  boolean fromUser) {
					// Seeks only when the change came from the user and the service is on this
					// playlist. The time text follows the thumb either way.
					if (fromUser && audioService != null) {
						if (isCurrentPlaylistPlaying()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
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

	/**
	 * Shows exactly one of play and pause. Playing is treated as false when the service is on
	 * another playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The index saved by saveListScroll, 0 when none is stored.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListScroll() {
		if (layoutManager != null) {
			// NO_POSITION occurs when no row is fully visible, for example in an empty list, and
			// is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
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
	 * True whenever the service holds a playlist that matches this one, whatever its playback
	 * state is.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null
			&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Applies the mode to this playlist and the service's, updates the icon and saves the mode
	 * name with a synchronous commit. The service's playlist is reshuffled only when hasSameOrder
	 * reports an order different from this one.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
								String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist localPlaylist = null;
		if (audioService != null) {
			localPlaylist = audioService.getPlaylist();
		}
		if (localPlaylist != null) {
			localPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean samePlaylist = playlist != null ? localPlaylist.hasSameOrder(playlist) : false;
				if (!samePlaylist) {
					localPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String modeName = shuffleMode.name();
				editor.putString(PLAYLIST_MODE_KEY, modeName);
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shuffle keeps the current drawable and takes the active tint. Sequential and any other mode
	 * reset the drawable and take the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button == null) {
			return;
		}
		int tint;
		switch (shuffleMode) {
		case SHUFFLE:
			tint = activeColor;
			button.setColorFilter(tint,
				PorterDuff.Mode.SRC_IN);
			break;
		case SEQUENTIAL:
			button.setImageDrawable(getResources().
									getDrawable(R.drawable.ic_shuffle_black_24dp));
			tint = inactiveColor;
			button.setColorFilter(tint,
				PorterDuff.Mode.SRC_IN);
			break;
		default:
			button.setImageDrawable(getResources().
									getDrawable(R.drawable.ic_shuffle_black_24dp));
			button.setColorFilter(inactiveColor,
				PorterDuff.Mode.SRC_IN);
			break;
		}

	}

	/**
	 * The service is updated first so that its next track choice already uses the new mode. The
	 * mode name is saved with a synchronous commit.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String modeName = repeatMode.name();
				editor.putString(REPEAT_MODE_KEY, modeName);
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);

		if (button == null) {
			return;
		}
		Drawable drawable;
		int tint;
		switch (repeatMode) {
		case ONE_TRACK:
			drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
			button.setImageDrawable(drawable);
			tint = activeColor;
			button.setColorFilter(tint,
				PorterDuff.Mode.SRC_IN);
			break;
		case ALL_TRACKS:
			drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
			button.setImageDrawable(drawable);
			tint = ThemeUtils.resolveColor(this,
				R.attr.colorPrimary);
			// The following setColorFilter replaces this filter, so the active tint is what shows.
			button.setColorFilter(tint);
			tint = activeColor;
			button.setColorFilter(tint,
				PorterDuff.Mode.SRC_IN);
			break;
		case OFF:
			drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
			button.setImageDrawable(drawable);
			tint = inactiveColor;
			button.setColorFilter(tint,
				PorterDuff.Mode.SRC_IN);
			break;
		default:
			drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
			button.setImageDrawable(drawable);
			button.setColorFilter(inactiveColor,
				PorterDuff.Mode.SRC_IN);
			break;
		}

	}

	private void updateModeIcons() {
		updateShuffleIcon(getPlaylistMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * A color of -1 means the active tint comes from the toolbar theme. The inactive tint is
	 * always derived from the active one through the theme when a toolbar theme exists. Controls
	 * get the active tint and the two indicators the inactive one, and updateModeIcons later tints
	 * the indicators whose modes are on.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(
				ThemeUtils.getThemedContext(this, toolbarThemeResId), activeColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(activeColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(activeColor);
		}
	}

	/**
	 * The controls background follows a swatch color other than -1, and the text color passed on
	 * becomes the active tint.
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
		applyToolbarColors(textColor);
	}

	/**
	 * Codes 1 to 3 are this activity's storage requests. The track comes from pendingTrackIndex,
	 * stored before the request. The pending values are cleared on every path, including the one
	 * handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_WRITE_PERMISSION_FOR_RINGTONE:
			// pendingTrackIndex still holds the track index stored in requestStoragePermissionForSet.
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtoneService(pendingTrackIndex,
					RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case REQUEST_WRITE_PERMISSION_FOR_NOTIFICATION:
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtoneService(pendingTrackIndex,
					RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case REQUEST_WRITE_PERMISSION_FOR_ALARM:
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtoneService(pendingTrackIndex,
					RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
				grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Used only in user messages. Any type other than the three RingtoneManager types throws.
	 */
	private String getRingtoneTypeName(int type) {
		int resid;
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
			throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}
		return getString(resid);
	}

	/**
	 * Checks in order: external storage mounted, playlist present, index valid, not a live stream,
	 * and for the ringtone type a phone device. The first check that fails chooses the toast, and
	 * only a full pass starts SetRingtoneService.
	 */
	private void startSetRingtoneService(int trackIndex, int ringtoneType) {
		boolean externalStorageAvailable = isExternalStorageReady();
		CharSequence toastMsg = null;
		if (externalStorageAvailable) {
			if (playlist != null) {
				AudioItem item = null;
				boolean validIndex = playlist.isValidIndex(trackIndex);
				if (validIndex) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (!item.type.isLiveStream()) {
						boolean canSetRingtone = true;
						if (!isPhoneDevice()) {
							if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
								canSetRingtone = false;
								toastMsg = getText(R.string.unable_to_set_ringtone_on_wifi);
							}
						}
						if (canSetRingtone) {
							Intent setRingtoneIntent = new Intent(this,
								SetRingtoneService.class);
							setRingtoneIntent.putExtra(AUDIO_ITEM_KEY, item);
							setRingtoneIntent.putExtra(AUDIO_FOLDER_KEY, playlist.folder);
							setRingtoneIntent.putExtra(RINGTONE_TYPE_KEY, ringtoneType);

							startService(setRingtoneIntent);
						}
					} else {
						toastMsg = getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType));
					}
				} else {
					toastMsg = getText(R.string.error_could_not_get_selected_item);
				}
			} else {
				toastMsg = getText(R.string.error_no_playlist);
			}
		} else {
			toastMsg = getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(ringtoneType));
		}

		if (toastMsg != null) {
			Toast.makeText(this, toastMsg,
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument. Dismissing the
	 * dialog goes to the cancel listener.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Copies the shoutcast metadata of a live stream into the track info fields
	 */
	private void setShoutcastTrackInfo(AudioItem item, TrackMetadata metadata) {
		String shoutcastText;
		// Compared against TrackMetadata.empty() by reference.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String newline = System.getProperty("line.separator");
			// With a stream title the dialog heading becomes item title, a blank line, then the
			// stream title. Otherwise it is the item title alone.
			trackInfoTitle = metadata.getStreamTitle().length() > 0
				? item.title + newline + newline + metadata.getStreamTitle() : item.title;
			shoutcastText = new StringBuilder()
				.append(getString(metadata.online != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(newline)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
				.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(metadata.peakListeners))).append(newline)
				.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(metadata.maxListeners))).append(newline)
				.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(metadata.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Cleared so that onPrepareDialog hides the artist, album and year rows for live streams.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called when stream metadata is ready. The loader and pending track are cleared at once, and
	 * the dialog switch is posted to the handler so that it runs on the main thread.
	 */
	void onShoutcastInfoReady(final AudioItem track, final TrackMetadata metadata) {
		metadataLoader = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					setShoutcastTrackInfo(track, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					isDifferentFromLastBadHtml(track.uri);
				}
			});
		}
	}

	/**
	 * Synchronises the given playlist with the one the AudioService is playing and hands it to the service
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist localServicePlaylist = audioService.getPlaylist();
			if (localServicePlaylist != null) {
				// Called before the playlists are compared.
				Playlist.prepare();
				// If the service's playlist differs from the current one but matches the new one,
				// the new playlist's index is set to the track the service is on. Example: the
				// service is on item X while its own index points elsewhere, so X is looked up in
				// the new list by identity, then by uri, and set only when found.
				if (!localServicePlaylist.isEqualTo(playlist)) {
					if (!localServicePlaylist.matches(newPlaylist)) {
						return;
					}
					int selectedTrack = localServicePlaylist.getCurrentIndex();
					if (selectedTrack == -1 || !AudioItem.areSame(localServicePlaylist.getItem(selectedTrack),
						audioService.getCurrentItem())) {
						AudioItem localItem = audioService.getCurrentItem();
						if (localItem != null) {
							selectedTrack = newPlaylist.indexOf(localItem);
							if (selectedTrack == -1) {
								selectedTrack = newPlaylist.indexOfUri(localItem.uri);
							}
						} else {
							selectedTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(selectedTrack)) {
						newPlaylist.setCurrentIndex(selectedTrack);
					}
				}
				// The new playlist takes the service's playback state before the service receives
				// it.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share always appears as an action button with its icon, or is removed from the menu
		// entirely.
		if (shareMenuShown) {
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
		// The refresh entry exists only for expandable playlists, and a spinner requested earlier
		// is applied now that the item exists.
		if (refreshNeeded) {
			MenuItem item = menu.findItem(R.id.refresh);
			refreshItem = item;
			if (refreshPending) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		boolean ok = super.onCreateOptionsMenu(inflater, menu, false);
		return (ok);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the current modes each time the menu opens.
		MenuItem mode = menu.findItem(R.id.shuffle_mode);
		if (mode != null) {
			SubMenu shuffleMenu = mode.getSubMenu();
			if (shuffleMenu != null) {
				int id = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
						 ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				mode = shuffleMenu.findItem(id);
				if (mode != null) {
					mode.setChecked(true);
				}
			}
		}
		mode = menu.findItem(R.id.repeat_mode);
		if (mode != null) {
			SubMenu repeatMenu = mode.getSubMenu();
			if (repeatMenu != null) {
				int id;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case ALL_TRACKS: id = R.id.repeat_mode_all; break;
				case ONE_TRACK: id = R.id.repeat_mode_single; break;
				default: id = R.id.repeat_mode_off; break;
				}
				mode = repeatMenu.findItem(id);
				if (mode != null) {
					mode.setChecked(true);
				}
			}
		}
		boolean ok = super.onPrepareOptionsMenu(menu);
		return ok;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		switch (id) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
				null);
			handled = false;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
				null);
			handled = false;
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
					null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
					null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.refresh:
			saveListScroll();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		// Share prefers the service's now-playing text plus the uri of a remote item. Otherwise it
		// describes this playlist's current item. With neither, it names the app.
		case R.id.share:
			String playingMessage = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					playingMessage = getString(R.string.listening_to, title);
				}
				AudioItem playingItem = audioService.getCurrentItem();
				if (playingItem != null && playingItem.isRemote()) {
					if (playingMessage.length() > 0)
						playingMessage += " ";
					playingMessage += playingItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				playingMessage = buildTrackDescription(playlist.getCurrentItem());
			}
			if (playingMessage.length() == 0) {
				playingMessage = getString(R.string.listening_to,
					AppInfo.getAppName(this,
						fallbackTitleId));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, playingMessage);
			startActivity(shareIntent);
			handled = true;
			break;

		default:
			break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);

	}

	/**
	 * Each entry's item id is the row position, and its group id selects the action in
	 * onContextItemSelected. A null item keeps the generic header and drops the track info entry.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if ((this.playlist == null) || (!this.playlist.isValidIndex(position))) {
			return;
		}
		AudioItem localRadioItem = this.playlist.getItem(position);
		if (localRadioItem != null) {
			menu.setHeaderTitle(localRadioItem.title);
			menu.add(CONTEXT_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// A ringtone cannot be set on a device that is not a phone, so the entry is hidden there.
		if (ringtoneEnabled && isPhoneDevice()) {
			menu.add(REQUEST_WRITE_PERMISSION_FOR_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(REQUEST_WRITE_PERMISSION_FOR_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(REQUEST_WRITE_PERMISSION_FOR_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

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
	 * The group id selects the action and the item id is the playlist position, as added in
	 * onCreateItemContextMenu. Item id -1 and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		if (groupId == CONTEXT_GROUP_TRACK_INFO) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					pendingTrack = audioItem;
					showDialog(GETTING_TRACK_INFO_DIALOG_ID);
				}
			}
			return true;
		}
		switch (groupId) {
		// Each set-as entry first needs system settings write access, then storage access. Both
		// steps carry the request code and position along.
		case REQUEST_WRITE_PERMISSION_FOR_RINGTONE:
			if (ringtoneEnabled) {
				if (canWriteSystemSettings()) {
					requestStoragePermissionForSet(REQUEST_WRITE_PERMISSION_FOR_RINGTONE, itemId);
				} else {
					requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_FOR_RINGTONE, itemId);
				}
			}
			break;
		case REQUEST_WRITE_PERMISSION_FOR_NOTIFICATION:
			if (notificationEnabled) {
				if (canWriteSystemSettings()) {
					requestStoragePermissionForSet(REQUEST_WRITE_PERMISSION_FOR_NOTIFICATION, itemId);
				} else {
					requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_FOR_NOTIFICATION, itemId);
				}
			}
			break;
		case REQUEST_WRITE_PERMISSION_FOR_ALARM:
			if (alarmEnabled) {
				if (canWriteSystemSettings()) {
					requestStoragePermissionForSet(REQUEST_WRITE_PERMISSION_FOR_ALARM, itemId);
				} else {
					requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_FOR_ALARM, itemId);
				}
			}
			break;
		case CONTEXT_GROUP_SHARE:
			if (shareEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						String playingMessage = buildTrackDescription(audioItem);
						if (playingMessage.length() == 0) {
							playingMessage = getString(R.string.listening_to,
								AppInfo.getAppName(this, fallbackTitleId));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, playingMessage);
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
		case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Each PendingIntent gets a fresh request code from IdGenerator, so a later
					// download does not reuse an earlier pending intent for a different track. The
					// play intent carries the playlist id, the manager prefix and a load request,
					// so the service can rebuild the playlist after the download finishes.
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY",
						null, this, AudioService.class);
					playIntent.putExtra(TRACK_INDEX_KEY, itemId);
					playIntent.putExtra(PLAYER_TYPE_KEY, 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID",
							currentPlaylist.id);
					}
					playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",
						Audio71250_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
					}
					Intent loadIntent = Audio71250_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
					playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (playPendingIntent != null) {
						// A connected cache service is called directly. Otherwise the download
						// request with its play pending intent goes through startService.
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, true, playPendingIntent);
						} else {
							Intent downloadIntent = new Intent(CACHE_DOWNLOAD_ACTION,
								null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra(FROM_URI_KEY, audioItem.uri);
							downloadIntent.putExtra(AUTOPLAY_KEY, true);
							downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT",
								playPendingIntent);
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
		case CONTEXT_GROUP_DOWNLOAD:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (cacheService == null) {
						Intent downloadIntent = new Intent(CACHE_DOWNLOAD_ACTION,
							null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra(FROM_URI_KEY, audioItem.uri);
						downloadIntent.putExtra(AUTOPLAY_KEY, false);
						startService(downloadIntent);
					} else {
						cacheService.downloadSimple(audioItem.uri);
					}
				}
			}
			break;
		case CONTEXT_GROUP_CANCEL_DOWNLOAD:
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case CONTEXT_GROUP_PLAY:
		case CONTEXT_GROUP_STREAM:
			playTrackAt(itemId);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		// Pause and stop apply only when the service is on this playlist and this row is its
		// current track.
		case CONTEXT_GROUP_PAUSE:
			if (audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case CONTEXT_GROUP_STOP:
			if (audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		// For the current track the service seeks to 0 as well. Any track's saved progress is
		// reset through the cache service when it is connected, and the list is redrawn when
		// anything was done.
		case CONTEXT_GROUP_RESET_PROGRESS:
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress2(playlist.getUri(itemId), 0);
					}
					changed = true;
				} else if (cacheService != null) {
					cacheService.setProgress2(playlist.getUri(itemId), 0);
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
		case CONTEXT_GROUP_DELETE:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					if (cacheService == null) {
						Intent deleteIntent = new Intent(CACHE_DELETE_ACTION,
							null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra(FROM_URI_KEY, audioItem.uri);
						startService(deleteIntent);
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
	 * Creates the two dialogs once; onPrepareDialog fills them on every show. Closing the info
	 * dialog clears showingTrackInfo so it is not restored after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case TRACK_INFO_DIALOG_ID:
			trackInfoView = LayoutInflater.from(this)
				.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		case GETTING_TRACK_INFO_DIALOG_ID:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// Cancelling while loading stops the task, forgets the track and removes the
					// dialog, so the next request creates a fresh one.
					if (metadataLoader != null) {
						metadataLoader.cancel(true);
						metadataLoader = null;
						pendingTrack = null;
						removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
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
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG_ID) {
			// Each row group, made of heading, line and text, is shown only when its value is
			// non-empty. The title falls back to track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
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
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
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
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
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
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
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
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// restore the scroll position once the dialog has been laid out
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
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
		} else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
			final AudioItem track = this.pendingTrack;
			if (track != null) {
				if (track.type.isLiveStream()) {
					if (isDifferentFromLastBadHtml(track.uri)) {
						this.pendingTrack = track;
						StreamInfoTask shoutcastTask = new StreamInfoTask(new Audio71250MetadataListener(this, track));
						metadataLoader = shoutcastTask;
						shoutcastTask.execute(new String[] { track.uri });
						return;
					}
					onShoutcastInfoReady(track, TrackMetadata.empty());
					return;
				}
				this.pendingTrack = track;
				TrackInfoCallback listener = new Audio71250TrackInfoLoadedCallback(this, track);
				if (track.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(listener);
					metadataLoader = assetTask;
					try {
						String fileName = track.uri;
						String folder = playlist != null ? playlist.folder : null;
						// An asset path is the playlist folder plus "/" plus the file name when a
						// folder is set. Example: folder "audio" and uri "a.mp3" give
						// "audio/a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						metadataLoader = null;
						this.pendingTrack = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
									trackInfoTitle = track.title;
									trackInfoAlbum = track.album;
									trackInfoArtist = track.artist;
									trackInfoYear = track.year;
									trackInfoShoutcast = "";
									trackInfoDescription = track.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO_DIALOG_ID);
								}
							});
						}
						return;
					}
				}
				FileMetadataTask urlTask = new FileMetadataTask(listener);
				metadataLoader = urlTask;
				urlTask.execute(new String[] { track.uri });
				return;
			}
			// With no pending track there is nothing to load. The removal is posted, so it runs
			// after this prepare call returns.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					}
				});
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Binds the service once and registers the receivers that are not yet registered, then redraws
	 * from whatever state is known.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this,
				AudioService.class);
			intent.putExtra(PLAYER_TYPE_KEY, 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(STATE_CHANGED_ACTION);
			filter.addAction(NOW_PLAYING_TEXT_CHANGED_ACTION);
			filter.addAction(POSITION_CHANGED_ACTION);
			filter.addAction(TRACK_CHANGED_ACTION);
			filter.addAction(AUDIO_ERROR_ACTION);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(RINGTONE_SET_ACTION);
			filter.addAction(RINGTONE_ERROR_ACTION);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(PLAYLIST_LOADED_ACTION);
			filter.addAction(PLAYLIST_NOT_LOADED_ACTION);
			filter.addAction(PLAYLIST_SAVED_ACTION);
			filter.addAction(PLAYLIST_EXPANDED_ACTION);
			filter.addAction(PLAYLIST_ERROR_ACTION);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on every stop unless the manager is still saving or
		// expanding.
		if (playlistExpandable) {
			boolean savingOrExpanding = Audio71250_PlaylistManager
											.isSavingOrExpanding(this);
			if (!savingOrExpanding) {
				savePlaylistToFile();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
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
		// The cached views are dropped so that they are looked up again after the next start.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Runnable object to update the UI seekbar while playing
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar == null) {
				return;
			}

			// A position of -1 shows 0:00. The runnable reposts itself only while the service is
			// playing, so polling ends on pause or stop.
			int curTime = audioService.getCurrentPosition();
			if (curTime != -1) {
				seekBar.setProgress(curTime);
				setCurrentTimeText(TimeFormatter.format(curTime));
			} else {
				seekBar.setProgress(curTime);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, PLAY_DELAY_MILLISECONDS);
			}
		}
	};

	/**
	 * Class to receive broadcasts from the AudioService
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if (STATE_CHANGED_ACTION.equals(action)) {
				String stateName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
				intent.getIntExtra(PLAYER_TYPE_KEY, 0);
				AudioService.PlaybackState playerState = AudioService.PlaybackState
												.valueOf(stateName);
				switch (playerState) {
				case Preparing:
					if (audioService != null) {
						String trackTitle = audioService.getNowPlayingText();
						setTrackTitle(trackTitle);
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				case Playing:
					updatePlaybackUi();

					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				// Pause keeps the position shown and makes the time blink; Playing or Preparing
				// stops the blinking.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;

				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					// Stop blanks the title unless it already shows no_track.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			} else if (POSITION_CHANGED_ACTION
				.equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
						"com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				return;
			} else if (NOW_PLAYING_TEXT_CHANGED_ACTION
				.equals(action)) {
				String nowPlayingText = intent
					.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. While the service is stopped, a new text becomes
				// blank unless the title currently shows no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
						   && audioService
						   .getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
				return;
			} else if (TRACK_CHANGED_ACTION
				.equals(action)) {
			} else if (AUDIO_ERROR_ACTION
				.equals(action)) {
				String errorMessage = intent
					.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Class to receive broadcasts from the SetRingtoneService
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (RINGTONE_SET_ACTION.equals(action)) {
			} else if (RINGTONE_ERROR_ACTION.equals(action)) {
			}
		}
	}

	/**
	 * Class to receive broadcasts from the Playlist Manager
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (PLAYLIST_LOADED_ACTION.equals(action)) {
				// Worked out before the playlist is replaced. It is true when the service exists
				// and either has no playlist or has one matching the old playlist, and in that
				// case the new playlist is pushed to it below even if syncServicePlaylist returned
				// early.
				boolean serviceHadPlaylist = true;
				if (audioService == null
					|| (audioService.getPlaylist() != null && !audioService
							.getPlaylist().matches(playlist))) {
					serviceHadPlaylist = false;
				}

				// The modes are read before the swap, so the saved choices override those stored
				// in the loaded file.
				Playlist.RepeatMode localRepeatMode = getRepeatMode();
				Playlist.ShuffleMode localShuffleMode = getPlaylistMode();

				Playlist localPlaylist = Audio71250_PlaylistManager.getCurrentPlaylist();
				if (localPlaylist != null) {
					playlist = localPlaylist;
					playlist.repeatMode = localRepeatMode;
					playlist.shuffleMode = localShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					// The loaded playlist is written back at once through the manager.
					savePlaylistToFile();
					if (serviceHadPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isCurrentPlaylistPlaying()
						&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			} else if (PLAYLIST_NOT_LOADED_ACTION.equals(action)) {
				// A failed load falls back to a full expansion from the resource arrays.
				expandPlaylist();
				return;
			} else if (PLAYLIST_EXPANDED_ACTION.equals(action)) {
				// Same steps as the load case, except nothing is saved here, because the expand
				// request asked the manager to save.
				boolean serviceHadPlaylist = true;
				if (audioService == null
					|| (audioService.getPlaylist() != null && !audioService
							.getPlaylist().matches(playlist))) {
					serviceHadPlaylist = false;
				}
				Playlist.RepeatMode localRepeatMode = getRepeatMode();
				Playlist.ShuffleMode localShuffleMode = getPlaylistMode();

				Playlist localPlaylist = Audio71250_PlaylistManager.getCurrentPlaylist();
				if (localPlaylist != null) {
					playlist = localPlaylist;
					playlist.repeatMode = localRepeatMode;
					playlist.shuffleMode = localShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					if (serviceHadPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
				return;
			} else if (PLAYLIST_SAVED_ACTION.equals(action)) {
			} else if (PLAYLIST_ERROR_ACTION.equals(action)) {
				// Only ERROR_EXPANDING is acted on, by hiding the spinner. Other statuses are
				// ignored.
				String status = intent.getStringExtra(STATUS_KEY);
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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

	/**
	 * Class to receive broadcasts from the AudioCacheService
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Stops any metadata fetch and the blinking before the activity goes, and drops the service
	 * reference.
	 */
	@Override
	public void onDestroy() {
		if (metadataLoader != null) {
			metadataLoader.cancel(true);
			metadataLoader = null;
		}
		pendingTrack = null;
		stopBlinking();
		audioService = null;
		super.onDestroy();
	}
}

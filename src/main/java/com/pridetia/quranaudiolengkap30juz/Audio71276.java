/*
 * Shows one audio playlist in a RecyclerView above a bar of transport controls, and plays it
 * through a bound AudioService. Buttons, row taps and context-menu choices become Intents carrying
 * the service's play, pause, stop, next and previous actions, while the service's local broadcasts
 * drive the seek bar, title text and play/pause buttons. The playlist is either built at once from
 * resource arrays or, when those arrays need expanding, loaded or expanded by the playlist manager
 * service, whose broadcasts replace the playlist field and re-sync it with the service. Row menus
 * set a track as a system sound after permission checks, share text, fetch track metadata behind a
 * progress dialog and handle cache downloads. Binding and receiver registration happen in onStart
 * and are undone in onStop.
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
 * Serves as the click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener, so PlaylistAdapter rows route taps to playTrack and long-presses to
 * onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio71276 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * A value of -1 means the app-name resource has not been looked up yet; onCreate resolves it
	 * once through AppInfo, and the share actions use it for their fallback text.
	 */
	int appNameResId = -1;
	private int toolbarColor;

	/**
	 * Filled in asynchronously by audioServiceConnection and cleared in onDestroy, so every use
	 * checks for null; a button press before the connection arrives does nothing.
	 */
	private AudioService audioService;

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Set by cacheServiceConnection. While audioCacheService is null, the download and delete
	 * actions send Intents to AudioCacheService through startService instead of calling it
	 * directly.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Obtained in onCreate; all three receivers are registered on it in onStart and unregistered
	 * from it in onStop.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Cancelled with interruption and cleared in onStop, so a background cache pass does not
	 * outlive the visible screen.
	 */
	private Audio71276.CacheSyncTask cacheSyncTask;

	/**
	 * Both fields hold the context-menu group id and the row index while a permission dialog or
	 * the system settings screen is open; -1 in either means nothing is pending, and every outcome
	 * resets both to -1.
	 */
	private int permissionRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * Kept so onPrepareDialog and onSaveInstanceState can reach the children of the inflated
	 * track-info layout after the dialog is created.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	AudioItem pendingTrackItem;
	/**
	 * The running metadata task, cancelled by the progress dialog's cancel listener and by
	 * onDestroy, and cleared by showTrackInfo when a result arrives.
	 */
	TrackInfoTask currentInfoTask;
	/**
	 * Declared volatile so a write from another thread is visible to isNewTrackInfoUrl on the UI
	 * thread; it is saved and restored across recreation under its own bundle key.
	 */
	volatile String lastFailedUrl;

	/**
	 * True when the track arrays need the playlist manager to load or expand them; this decides
	 * whether onStop saves the list and onRestart reloads it.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayOnStart;
	/**
	 * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
	 * cleared again in onPause.
	 */
	private boolean configChanging;
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh-spinner request made before the options menu exists; onCreateOptionsMenu
	 * starts the spinner once the refresh item is available.
	 */
	private boolean progressPending;
	/**
	 * Decides whether the refresh menu item is kept; it is saved and restored with the instance
	 * state so a recreated menu matches.
	 */
	private boolean needsRefresh;
	/**
	 * True while the track-info dialog is meant to be visible; the dialog's OK and cancel handlers
	 * clear it, and it is saved so the dialog content is refilled after recreation.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;

	private CacheSession pendingCacheLoader;

	/**
	 * Re-read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Mirrors the last text passed to setTrackTitleText even when the view is missing; it is saved
	 * and restored, and several branches compare it with the no_track string to decide whether the
	 * title may be overwritten.
	 */
	private String statusText;

	/**
	 * These values serve as context-menu group ids and, for the three sound entries, as
	 * runtime-permission request codes, so onRequestPermissionsResult can map a result back to the
	 * chosen sound type.
	 */
	static final int CONTEXT_MENU_RINGTONE = 1;
	static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	static final int CONTEXT_MENU_ALARM_SOUND = 3;
	static final int CONTEXT_MENU_SHARE = 4;
	static final int CONTEXT_MENU_TRACK_INFO = 6;
	static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	static final int CONTEXT_MENU_DOWNLOAD = 12;
	static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	static final int CONTEXT_MENU_PLAY = 14;
	static final int CONTEXT_MENU_OPEN = 15;
	static final int CONTEXT_MENU_PAUSE = 16;
	static final int CONTEXT_MENU_STOP = 17;
	static final int CONTEXT_MENU_CLEAR_POSITION = 18;
	static final int CONTEXT_MENU_DELETE = 19;

	/**
	 * Ids for the managed showDialog, onCreateDialog and onPrepareDialog calls; removeDialog with
	 * the same id makes the next showDialog rebuild the dialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Ringtone types passed to SetRingtoneService
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	/**
	 * Alarm is 4 here but CONTEXT_MENU_ALARM_SOUND is 3, so menu ids cannot be passed straight to
	 * SetRingtoneService; they go through the switch statements in setTrackAsSound and
	 * onRequestPermissionsResult.
	 */
	private static final int RINGTONE_TYPE_ALARM = 4;

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult; it differs
	 * from the menu ids 1 to 3 used as permission request codes.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * The file name handed to the playlist manager for load, save and expand requests, and to the
	 * reload PendingIntent built for download-and-play.
	 */
	private static final String PLAYLIST_FILE_NAME = "Audio71276_playlist.json";

	/**
	 * Keys in the getAudioPrefs file; values are stored as enum names and read back with valueOf.
	 */
	private static final String SHUFFLE_MODE_PREF = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean enabled = true;

	private Toast toast = null;
	/**
	 * Placeholder tints; applyThemeColor overwrites both during onCreate, and again from
	 * onToolbarSwatchReady, before the controls are coloured.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * serviceStarted marks a bind request already in flight, so an onStart that runs before
	 * onServiceConnected does not bind a second time; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;

	/**
	 * Feature switches read by onCreateItemContextMenu to decide which entries to add and by
	 * onContextItemSelected to decide whether to act.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Each tick flips the current-time label between visible and invisible, making it blink while
	 * playback is paused; stopBlink halts it and leaves the label visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// currentTimeView is looked up lazily, so the first ticks may run before it is found.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from the
	 * track-info code run there and may touch dialogs and views.
	 */
	private final Handler handler = new Handler();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private SeekBar seekBar;
	/**
	 * Looked up lazily by the setters below; onStop nulls trackTitleView and seekBar so they are
	 * found again after the activity returns.
	 */
	private TextView currentTimeView, totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton, pauseButton;

	/**
	 * Recorded in onCreate from the default display's rotation.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching Intent, or -1; whichever of onServiceConnected and
	 * refreshPlaylistView first sees both a playlist and a service consumes it and resets it to
	 * -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Lower-cases the prefix and appends the suffix, giving "audio_event".
	 */
	private static String getEventAction() { return "Audio".toLowerCase() + "_event"; }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case CONTEXT_MENU_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemIndex, RINGTONE_TYPE_RINGTONE);
				}
				break;

			case CONTEXT_MENU_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemIndex, RINGTONE_TYPE_NOTIFICATION);
				}
				break;

			case CONTEXT_MENU_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemIndex, RINGTONE_TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Reset after every branch, including the default one, so a stale row index is never
		// replayed by a later result.
		permissionRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Checks in order external storage, playlist, a valid row, a non-live item and, for ringtones,
	 * a phone radio; each failure shows a toast and stops. On success it hands the item, the
	 * playlist folder and the sound type to SetRingtoneService and returns at once.
	 */
	private void setItemAsSound(int itemIndex, int soundType) {
		if (!isExternalStorageMounted()) {
			// getSoundTypeLabel throws for any type other than 1, 2 or 4, so callers must pass one
			// of the RINGTONE_TYPE constants.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(itemIndex)? playlist.getItem(itemIndex) : null;
			if (item != null) {
				// A live stream has no finite file to copy, so it is refused before any service is
				// started.
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
					return;
				}

				// Handle access issues with Wi-Fi tablets
				if (!isPhoneCapable() && soundType == RINGTONE_TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				// The item is sent as an Intent extra, so AudioItem must survive Intent
				// marshalling; the folder lets the service resolve a relative item path.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", soundType);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarPrimaryColor, int toolbarSwatch) {
		if (toolbarPrimaryColor != -1) {
			toolbarColor = toolbarPrimaryColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(toolbarSwatch);
	}

	/**
	 * Maps a sound type to its display label for toasts; an unexpected value such as 3 throws
	 * IllegalArgumentException rather than yielding a wrong label.
	 */
	private String getSoundTypeLabel(int soundType) {
		int oneTimeLabelResId;
		switch (soundType) {
			case RINGTONE_TYPE_RINGTONE:
				oneTimeLabelResId = R.string.ringtone;
				break;

			case RINGTONE_TYPE_NOTIFICATION:
				oneTimeLabelResId = R.string.notification_sound;
				break;

			case RINGTONE_TYPE_ALARM:
				oneTimeLabelResId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
		}
		return getString(oneTimeLabelResId);
	}

	/**
	 * Builds the share text for one item: title with a parenthesised list of whichever of artist,
	 * album and year are non-empty, then the URI for remote items. A null item or empty title
	 * without URI gives the listening_to text with an empty name.
	 */
	private String formatTrackTitle(AudioItem item) {
		String title = "";
		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)"; with only
				// an album "B" it gives "T (B)".
				if (hasArtist || hasAlbum || hasYear) {
					itemTitle += " (";
					if (hasArtist) {
						itemTitle += artist;
						if (hasAlbum) {
							itemTitle += ", " + album;
						}
						if (hasYear) {
							itemTitle += ", " + year;
						}
					} else if (hasAlbum) {
						itemTitle += album;
						if (hasYear) {
							itemTitle += ", " + year;
						}
					} else if (hasYear) {
						itemTitle += year;
					}
					itemTitle += ")";
				}

				// Remote items append a space and the URI, so recipients get a link; local items
				// get only the formatted title.
				title = item.isRemote()? itemTitle.length() > 0? itemTitle + " " + item.uri : item.uri : itemTitle;
			} else {
				String itemUrl = item.uri;
				if (itemUrl != null && itemUrl.length() > 0) {
					title = item.uri;
				}
			}
		}
		// The result is always wrapped in the listening_to format string, so it is never empty
		// even when no title was found.
		return getString(R.string.listening_to, title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio71276_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" tag.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Only the exact MEDIA_MOUNTED state counts, so read-only or removed storage makes
	 * setItemAsSound refuse.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Treats a missing TelephonyManager as phone-capable; only a reported PHONE_TYPE_NONE blocks
	 * the ringtone entry and the ringtone action.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Runs after bindService succeeds. It pulls the service from the binder, refreshes the
	 * now-playing views, and reconciles playlists: an empty service gets this list; a matching
	 * service list replaces ours so both share one instance; a different non-empty list is left
	 * alone.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder must be a ServiceBinder; a different binder type would throw
			// ClassCastException here.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updateNowPlaying();

			// Restores the blinking time label when returning to a list the service has paused.
			if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				blinker.start();
			}

			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else if (playlist.matches(currentPlaylist)) {
					// Adopting the service's own instance keeps the current index and playback
					// state shared between screen and service, and the adapter is pointed at it so
					// rows draw that state.
					playlist = currentPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(currentPlaylist);
					}
				}

				// Both autoplay requests are consumed here, so each plays at most once. Playback
				// starts only when the service is idle, or paused on a different list.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}

			// Refreshed here because getShuffleMode and getRepeatMode can fall back to the
			// service's values, which only became reachable now.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * On connect it stores the cache service and calls load, then mergeAndDelete with this
	 * activity's cache file name, in that order; on disconnect it also drops pendingCacheLoader.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.load("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio71276_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			pendingCacheLoader = null;
		}
	};

	/**
	 * Handles the service's local broadcasts registered in onStart. STATE_CHANGED sets buttons,
	 * progress and blinking per playback state; POSITION_CHANGED moves the seek bar;
	 * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows the message. Broadcasts while the
	 * service holds another list are dropped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignore messages that are not for the current playlist
			if (!isCurrentPlaylist()) {
				return;
			}

			if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
				intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

				// valueOf throws if the state extra is missing or names no PlaybackState constant.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					// A new track is being prepared, so progress and time restart at zero and any
					// paused blinking stops.
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Playing:
						updateNowPlaying();
						updatePlayPauseButtons(true);
						stopBlink();
						break;

					// Paused leaves the position as is and starts blinking the time label.
					case Paused:
						updatePlayPauseButtons(false);
						blinker.start();
						break;

					case Stopped:
						// onStop nulls seekBar, so it may need to be found again before being
						// reset.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlink();

						// The no_track placeholder is kept; any other title is blanked once
						// playback stops.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;

					default:
						break;
				}

				// Rows are redrawn on every state change so each row rebinds against the new
				// playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int currentPosition = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
			} else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
				// An empty text falls back to no_track; a non-empty text is blanked while the
				// service is stopped, unless the title already shows no_track.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
					title = "";
				}
				setTrackTitleText(title);
			} else if (!"com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)
					&& "com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
				// Only ERROR reaches this body; TRACK_CHANGED and other actions make no change
				// here, and a null message leaves the title as it was.
				String errorMessage = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	@Override
	public final void onItemClick(int index) {
		// A negative index means the row has no position to play.
		if (index < 0) {
			return;
		}

		playTrack(index);

		getEventAction();
		getActivityTitleForAnalytics();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					// A missing or empty title shows track_has_no_title rather than a blank line.
					titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				// This block shows the live-stream status text composed in showTrackInfo; file
				// items leave it empty, so it stays hidden.
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the dialog lays out the
						// description; before layout the ScrollView has no content height, so a
						// restored offset would be lost.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// pendingTrackItem is set by the TRACK_INFO menu choice or restored from saved state
			// before showDialog runs.
			final AudioItem currentItem = pendingTrackItem;
			if (currentItem != null) {
				if (currentItem.type.isLiveStream()) {
					// A URL equal to the last failed one, or a null URL, skips the network fetch
					// and shows the dialog with empty metadata straight away.
					if (isNewTrackInfoUrl(currentItem.uri)) {
						pendingTrackItem = currentItem;
						final StreamInfoTask.TrackListener listener = new Audio71276MetadataListener(this, currentItem);
						StreamInfoTask currentInfoTaskInstance = new StreamInfoTask(listener);
						currentInfoTask = currentInfoTaskInstance;
						currentInfoTaskInstance.execute(currentItem.uri);
					} else {
						showTrackInfo(currentItem, TrackMetadata.empty());
					}
				} else {
					// File items are read locally: bundled assets through an AssetMetadataTask
					// given an opened file descriptor, other URIs through a FileMetadataTask given
					// the URI string.
					pendingTrackItem = currentItem;

					final Audio71276 activity = Audio71276.this;
					final TrackInfoCallback listener = new Audio71276TrackInfoLoadedCallback(this, currentItem);

					if (currentItem.isAsset()) {
						AssetMetadataTask currentInfoTaskInstance = new AssetMetadataTask(listener);
						currentInfoTask = currentInfoTaskInstance;

						try {
							String filePath = currentItem.uri;
							final String folder = playlist != null? playlist.folder : null;
							// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null
							// or empty folder opens the URI as given.
							if (folder != null && !"".equals(folder)) {
								filePath = folder + "/" + filePath;
							}

							currentInfoTaskInstance.execute(getAssets().openFd(filePath));
						} catch (IOException e) {
							// If the asset cannot be opened, the task state is cleared and a toast
							// names the missing file.
							e.printStackTrace();

							currentInfoTask = null;
							pendingTrackItem = null;
							// Removal is posted rather than done now because onPrepareDialog runs
							// inside showDialog, before the dialog is shown.
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);

										Toast.makeText(activity, String.format(getString(R.string.no_track_with_name), currentItem.uri), Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						FileMetadataTask currentInfoTaskInstance = new FileMetadataTask(listener);
						currentInfoTask = currentInfoTaskInstance;
						currentInfoTaskInstance.execute(currentItem.uri);
					}
				}
			} else {
				// Without a pending item there is nothing to look up, so the progress dialog is
				// removed on the next loop pass with a short toast.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Audio71276.this, R.string.unable_to_get_track_info, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}
	}

	/**
	 * True only for a non-null URL that differs from lastFailedUrl.
	 */
	private boolean isNewTrackInfoUrl(String url) {
		return url != null && !url.equals(lastFailedUrl);
	}

	/**
	 * Called by the metadata listeners with a result. The task fields are cleared at once; the
	 * dialog work is posted to the UI thread, where the progress dialog is removed, the track-info
	 * fields are filled and DIALOG_TRACK_INFO is shown.
	 */
	void showTrackInfo(AudioItem item, TrackMetadata metadata) {
		currentInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			final AudioItem currentItem = item;
			final TrackMetadata completeMetadata = metadata;
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// The comparison is by reference, so only the shared TrackMetadata.empty()
					// instance counts as "no metadata".
					if (completeMetadata != null && completeMetadata != TrackMetadata.empty()) {
						String metadataFormattedStatus = "";

						String newLine = System.getProperty("line.separator");
						// Example: item title "T" and stream title "S" give "T", a blank line,
						// then "S"; an empty stream title leaves just "T".
						if (completeMetadata.getStreamTitle().length() > 0) {
							trackInfoTitle = currentItem.title + newLine + newLine + completeMetadata.getStreamTitle();
						} else {
							trackInfoTitle = currentItem.title;
						}
						// Builds five lines: online or offline status, current and unique
						// listeners, peak listeners, maximum listeners and bitrate, each from its
						// own format string.
						metadataFormattedStatus += getString(completeMetadata.online != 0? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
								getString(R.string.metadata_current_listeners, completeMetadata.currentListeners, completeMetadata.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners, completeMetadata.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, completeMetadata.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, completeMetadata.bitrate);
						trackInfoShoutcast = metadataFormattedStatus;
					} else {
						trackInfoTitle = currentItem.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked on this path, so onPrepareDialog hides
					// those sections; the description comes from the item and the scroll restarts
					// at the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = currentItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);
					isNewTrackInfoUrl(currentItem.uri);
				}
			});
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
							.setView(trackInfoView)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									showingTrackInfo = false;
								}
							})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
								}
							})
							.create();
				break;

			// An indeterminate progress dialog; cancelling it interrupts the metadata task and
			// removes the dialog so the next request rebuilds it and runs onPrepareDialog again.
			case DIALOG_GETTING_TRACK_INFO:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// With no task running the cancel does nothing further.
						if (currentInfoTask != null) {
							currentInfoTask.cancel(true);
							currentInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio71276_activity_title);

		// Replaces the stub with the music_controls layout; if nothing is inflated the stub is
		// hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip re-measuring itself when adapter contents change.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}

		boolean restoringInstanceState = false;
		// Restores everything onSaveInstanceState wrote; restoringInstanceState becomes true only
		// when a metadata lookup was in progress.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			restoringInstanceState = pendingTrackItem != null;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// The autoplay index is read only on a fresh launch, so recreation after rotation
			// passes -1 and does not restart playback.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// A fresh launch that did not come from the notification autoplays the first track once
		// service and playlist are both ready.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;

		// If the manager is idle, an expandable list is loaded from its saved file, otherwise the
		// list is built from resource arrays and shown at once. If the manager is already busy,
		// its broadcasts will deliver the list later.
		if (!Audio71276_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio71276_track_types, R.array.Audio71276_track_files);
			if (playlistExpandable) {
				needsRefresh = true;
				boolean savedStateIsNew = showingTrackInfo || restoringInstanceState;
				// A restored dialog or lookup passes a maximum age of 0; otherwise 86,400,000 ms,
				// that is 24 hours.
				long maxAgeMilliseconds = savedStateIsNew? 0 : 86400000;
				startPlaylistLoad(maxAgeMilliseconds);
			} else {
				// The id, source, modes and owner class set here match the template built in
				// expandPlaylist.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio71276/playlist_496147_504518_71276";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(
						this,
						R.array.Audio71276_track_files,
						R.array.Audio71276_track_titles,
						R.array.Audio71276_track_descriptions,
						R.array.Audio71276_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		} else {
			// After recreation these flags were already restored from the bundle, so they are
			// recomputed only on a fresh launch.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio71276_track_types, R.array.Audio71276_track_files);
				needsRefresh = playlistExpandable;
			}

			// Shows the spinner for an expansion started earlier; it stops when PLAYLIST_EXPANDED
			// or an ERROR_EXPANDING status arrives.
			if (Audio71276_PlaylistManager.isExpanding(this)) {
				startRefreshSpin();
			}
		}

		// Routes the hardware volume keys to the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager windowMgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowMgr.getDefaultDisplay();
		if (display != null) {
			int newDisplayRotation = display.getRotation();
			displayRotation = newDisplayRotation;
		}

		// Starts from the theme colour; onToolbarSwatchReady may replace it later with a
		// swatch-derived colour.
		applyThemeColor(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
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

		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshSpin();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Calls the base class's three-argument overload rather than the standard one.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem shuffleModeItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				// The switch covers every repeat mode; repeat_mode_off is preset as the default.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						repeatItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatItemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem repeatModeItem = repeatMenu.findItem(repeatItemId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,  null);
					handled = true;
				} else {
					handled = false;
				}
				break;

			// Share text comes first from the service's now-playing text plus the remote URI, then
			// from the playlist's current item, and finally from the app name, so the shared text
			// is never empty.
			case R.id.share: {
				String title = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					// The no_track placeholder is not worth sharing, so it is skipped in favour of
					// the URI or the fallbacks.
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentAudioItem = audioService.getCurrentItem();
					if (currentAudioItem != null && currentAudioItem.isRemote()) {
						if (title.length() > 0) {
							title += " ";
						}
						title += currentAudioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					title = formatTrackTitle(playlist.getCurrentItem());
				}

				if (title.length() == 0) {
					title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				}

				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);
				startActivity(sharingIntent);
				handled = true;
				break;
			}

			case R.id.refresh:
				// The scroll position is saved first so the rebuilt list can return to the same
				// row.
				saveListPosition();

				expandPlaylist();
				handled = true;

				getEventAction();
				getActivityTitleForAnalytics();
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			// Binding with BIND_AUTO_CREATE creates the service if needed; the START action
			// travels only with the bind Intent and is not delivered through onStartCommand.
			Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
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
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71276.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71276.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71276.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71276.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateNowPlaying();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio71276_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistState();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			// Clearing serviceStarted lets the next onStart bind again.
			serviceStarted = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshSpin();
	}

	@Override
	public void onPause() {
		super.onPause();

		// The scroll position is saved whenever the screen loses focus, not only when it stops.
		saveListPosition();
		configChanging = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onDestroy() {
		if (currentInfoTask != null) {
			currentInfoTask.cancel(true);
			currentInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		stopBlink();
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.reset();

			PlaylistStatus status = Audio71276_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000);
			}
		}
	}

	/**
	 * Reads "listIndex" from the activity-private preferences, defaulting to row 0; this file is
	 * separate from the one getAudioPrefs opens.
	 */
	private void restoreListPosition() {
		SharedPreferences audioPrefs = getPreferences(Context.MODE_PRIVATE);
		if (audioPrefs != null) {
			int lastListIndex = audioPrefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(lastListIndex);
			}
		}
	}

	/**
	 * A named preferences file holding the shuffle and repeat modes, apart from the
	 * activity-private file used for the list position.
	 */
	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to this screen's list and to the service's list, then updates the icon,
	 * persists the mode with a synchronous commit and shows the toast. Menu choices pass a null
	 * message, so only the indicator button toasts.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist temp = audioService != null? audioService.getPlaylist() : null;
		if (temp != null) {
			temp.shuffleMode = shuffleMode;

			// Prevent a second shuffle if the playing list is the same
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null? !temp.hasSameOrder(playlist) : true)) {
				// The service's list is reshuffled only when its order differs from ours; with no
				// local playlist it is always reshuffled.
				temp.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHUFFLE_MODE_PREF, shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * SEQUENTIAL resets the drawable and uses the inactive tint; SHUFFLE keeps the current
	 * drawable with the active tint; any other value is treated like SEQUENTIAL and returns early.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorButton != null) {
			int shuffleIconColor;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIconColor = inactiveColor;
					break;
				case SHUFFLE:
					shuffleIconColor = activeColor;
					break;
				default:
					shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicatorButton.setColorFilter(shuffleIconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Updates the service first, then this screen's list, the icon, the stored preference and the
	 * optional toast, in that order.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_PREF, repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Swaps the drawable per mode: the repeat-one icon for ONE_TRACK, the plain repeat icon
	 * otherwise; OFF uses the inactive tint, the other modes the active tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicatorImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicatorImage != null) {
			int repeatIconColor;
			switch (repeatMode) {
				case OFF:
					repeatIndicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIconColor = inactiveColor;
					break;
				case ONE_TRACK:
					repeatIndicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIconColor = activeColor;
					break;
				case ALL_TRACKS:
					repeatIndicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIconColor = activeColor;
					break;
				default:
					repeatIndicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicatorImage.setColorFilter(repeatIconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * A themeColor of -1 takes the primary colour from the toolbar theme attribute; if that
	 * attribute is missing, activeColor keeps its previous value. inactiveColor is derived from
	 * activeColor.
	 */
	private void applyThemeColor(int themeColor) {
		if (themeColor == -1) {
			int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				int defaultSwatch = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
				activeColor = defaultSwatch;
			}
		} else {
			activeColor = themeColor;
		}

		// inactiveColor starts equal to activeColor and is replaced only when the toolbar theme
		// resolves.
		inactiveColor = activeColor;
		int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			int secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), activeColor);
			inactiveColor = secondaryColor;
		}

		ImageView playButtonImageView = (ImageView)findViewById(R.id.play);
		if (playButtonImageView != null) {
			playButtonImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButtonImageView = (ImageView)findViewById(R.id.pause);
		if (pauseButtonImageView != null) {
			pauseButtonImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleTextView = (TextView)findViewById(R.id.track_title);
		if (trackTitleTextView != null) {
			trackTitleTextView.setTextColor(activeColor);
		}

		TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(activeColor);
		}

		ImageView prevButtonImageView = (ImageView)findViewById(R.id.prev);
		if (prevButtonImageView != null) {
			prevButtonImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButtonImageView = (ImageView)findViewById(R.id.next);
		if (nextButtonImageView != null) {
			nextButtonImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// The shuffle and repeat indicators get the inactive tint here; updateShuffleIcon and
		// updateRepeatIcon recolour them per mode afterwards.
		ImageView shuffleIndicatorImageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorImageView != null) {
			shuffleIndicatorImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicatorImageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicatorImageView != null) {
			repeatIndicatorImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(activeColor);
		}
	}

	/**
	 * Before the menu exists refreshMenuItem is null, so the request is remembered in
	 * progressPending for onCreateOptionsMenu.
	 */
	private void startRefreshSpin() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * progressPending is cleared in either case, so a stopped spin is never restarted by a later
	 * menu creation.
	 */
	private void stopRefreshSpin() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * statusText is updated even when the view cannot be found, so the text is still saved and
	 * restored.
	 */
	private void setTrackTitleText(String message) {
		statusText = message;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}

	private void setCurrentTimeText(String message) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(message);
		}
	}

	private void setTotalTimeText(String message) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(message);
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		final int viewId = view.getId();

		if (viewId == R.id.play) {
			if (audioService != null) {
				// Play replaces whatever list the service held with this one, unlike the automatic
				// paths that keep a different list.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				int index = 0;
				if (playlist != null) {
					index = playlist.getCurrentIndex();
				}

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", index);
				intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventAction();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (viewId == R.id.prev) {
			if (isCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own toast.
			Playlist.RepeatMode oldRepeatMode = getRepeatMode();
			switch (oldRepeatMode) {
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

	/**
	 * Only drags by the user act; the service seeks only while it holds this list, but the time
	 * label follows the thumb whenever a service is bound.
	 */
	private SeekBar.OnSeekBarChangeListener createSeekListener() {
		return new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					if (audioService != null) {
						if (isCurrentPlaylist()) {
							audioService.seekTo(progress);
						}

						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		};
	}

	/**
	 * Pulls the position from the service once per second and reschedules itself only while the
	 * service reports playing, so polling stops on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int currentPosition = audioService.getCurrentPosition();
				// A position of -1 means none is available; the time label then reads 0:00.
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Re-finds the seek bar on each call. When the service holds this list it enables the bar,
	 * sets maximum, position and total from the service and schedules polling while playing;
	 * otherwise it resets everything to the disabled no_track state.
	 */
	private void updateNowPlaying() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The service's text replaces the title only when no title is shown yet or the
					// no_track placeholder is.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int totalDuration = audioService.getDuration();
					setTotalTimeText(totalDuration != -1? TimeFormatter.format(totalDuration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A fresh listener is attached on every call so the bar reflects the current
				// service reference.
				seekBar.setOnSeekBarChangeListener(createSeekListener());
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// The bar is disabled so dragging cannot seek a list the service is not playing.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only while playing this screen's list, play
	 * in every other case.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playerControlsShowing = playing && isCurrentPlaylist();

		if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
		if (playButton != null) {
			if (playerControlsShowing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
		if (pauseButton != null) {
			if (playerControlsShowing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);

			if (item != null) {
				String itemTitle = item.title;
				menu.setHeaderTitle(itemTitle);

				// Track info is offered only when the row's item exists.
				menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && isPhoneCapable()) {
				menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(CONTEXT_MENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int index = menuItem.getItemId();
		if (index != -1) {
			int contextMenuType = menuItem.getGroupId();
			switch (contextMenuType) {
				case CONTEXT_MENU_RINGTONE:
					if (ringtoneEnabled) {
						// Writing system sounds needs the write-settings grant first;
						// setTrackAsSound then checks storage permission.
						if (canWriteSettings()) {
							setTrackAsSound(CONTEXT_MENU_RINGTONE, index);
						} else {
							requestSettingsPermission(CONTEXT_MENU_RINGTONE, index);
						}
					}
					break;

				case CONTEXT_MENU_NOTIFICATION_SOUND:
					if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							setTrackAsSound(CONTEXT_MENU_NOTIFICATION_SOUND, index);
						} else {
							requestSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND, index);
						}
					}
					break;

				case CONTEXT_MENU_ALARM_SOUND:
					if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							setTrackAsSound(CONTEXT_MENU_ALARM_SOUND, index);
						} else {
							requestSettingsPermission(CONTEXT_MENU_ALARM_SOUND, index);
						}
					}
					break;

				case CONTEXT_MENU_SHARE:
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem selectedAudioItem = playlist.getItem(index);
							if (selectedAudioItem != null) {
								String title = formatTrackTitle(selectedAudioItem);
								// An empty formatted title falls back to the app-name text.
								String shareTitle = title.length() == 0? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : title;

								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, shareTitle);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				case CONTEXT_MENU_TRACK_INFO:
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							// The item is stored before showDialog so onPrepareDialog can start
							// the right metadata task.
							pendingTrackItem = item;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;

				// Builds a PLAY Intent for this row, wraps it in a PendingIntent and hands it to
				// the cache service, which can fire it once the download completes; a nested
				// PendingIntent lets the playlist be reloaded from its file.
				case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							// Each PendingIntent gets a fresh request code, because PendingIntents
							// differing only in extras would otherwise resolve to the same one.
							int requestCode = IdGenerator.next();

							final Playlist currentPlaylist = playlist;
							final String title = item.title;
							Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", index);
							intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", currentPlaylist.ownerClassName);
							}
							intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX", Audio71276_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
							}

							Intent listIntent = Audio71276_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILE_NAME);
							PendingIntent listPendingIntent = PendingIntent.getService(this, IdGenerator.next(), listIntent, 0);
							intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT", listPendingIntent);
							PendingIntent listenIntent = PendingIntent.getService(this, requestCode, intent, 0);
							if (listenIntent != null) {
								// When the cache service is not bound, the same request goes
								// through a DOWNLOAD Intent carrying the URI, the autoplay flag
								// and the play PendingIntent.
								if (audioCacheService != null) {
									audioCacheService.download(item.uri, false, true, listenIntent);
								} else {
									Intent downloadIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", item.uri);
									downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", listenIntent);
									startService(downloadIntent);
								}

								getEventAction();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}

				// Plain download without autoplay; live streams and non-downloadable items are
				// skipped.
				case CONTEXT_MENU_DOWNLOAD:
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadSimple(item.uri);
							} else {
								Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", item.uri);
								intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				case CONTEXT_MENU_CANCEL_DOWNLOAD: {
					// Cancelling needs the bound cache service; without it the choice does
					// nothing.
					if (playlist != null && audioCacheService != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							audioCacheService.cancelDownload(item.uri);
						}
					}
					break;
				}

				// Deletion is sent as a DELETE Intent when the cache service is not bound,
				// otherwise called directly.
				case CONTEXT_MENU_DELETE:
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							if (audioCacheService == null) {
								Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", item.uri);
								startService(intent);
							} else {
								audioCacheService.delete(item.uri);
							}
						}
					}
					break;

				// Both entries start playback of the row exactly as a tap does.
				case CONTEXT_MENU_PLAY:
				case CONTEXT_MENU_OPEN:
					playTrack(index);

					getEventAction();
					getActivityTitleForAnalytics();
					break;

				// Pause and stop act only when the row is the current track of the list the
				// service holds.
				case CONTEXT_MENU_PAUSE: {
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				}

				case CONTEXT_MENU_STOP: {
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				}

				// Resets the saved progress of the row to 0; if the row is playing now, the
				// service also seeks to 0. Rows are redrawn only when something changed.
				case CONTEXT_MENU_CLEAR_POSITION: {
					if (audioService != null && playlist != null) {
						boolean refresh = false;
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setProgress2(playlist.getUri(index), 0);
							}
							refresh = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(index), 0);
							refresh = true;
						}
						if (refresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				default:
					return super.onContextItemSelected(menuItem);
			}
		} else {
			return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * Moves the list's current index, reads the row through the adapter, hands this list to the
	 * service and starts PLAY at that index. Nothing is sent while the service is null.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem item = null;
		// The item comes from the adapter, so the index must be in the adapter's range.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(index);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, Audio71276.this, audioService.getClass());
				intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", index);
				startService(intent);

				// Nulled so the title view is looked up again on its next use.
				trackTitleView = null;
				// If the service was started but not bound, binding now lets onServiceConnected
				// refresh the screen; otherwise the views are refreshed at once.
				if (!serviceBound) {
					serviceStarted = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateNowPlaying();
				}
			}
		}
	}

	/**
	 * Records the pending request, then needs WRITE_EXTERNAL_STORAGE: without it a rationale
	 * dialog or a direct request follows, and the result returns through
	 * onRequestPermissionsResult with the menu id as request code. With it, the menu id is mapped
	 * to a sound type, for example 3 to 4.
	 */
	private void setTrackAsSound(int requestCode, int itemIndex) {
		permissionRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE:
										// Uses the stored permissionRequestCode because this
										// listener runs later, after the dialog is answered.
										ActivityCompat.requestPermissions(Audio71276.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
										break;

									default:
										permissionRequestCode = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
				case CONTEXT_MENU_RINGTONE:
					setItemAsSound(itemIndex, RINGTONE_TYPE_RINGTONE);
					break;

				case CONTEXT_MENU_NOTIFICATION_SOUND:
					setItemAsSound(itemIndex, RINGTONE_TYPE_NOTIFICATION);
					break;

				case CONTEXT_MENU_ALARM_SOUND:
					setItemAsSound(itemIndex, RINGTONE_TYPE_ALARM);
					break;
			}

			// Cleared only after a direct success; the permission paths clear it when their
			// results arrive.
			permissionRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Stores the pending request and asks the user to open the system write-settings screen for
	 * this package; the outcome arrives in onActivityResult.
	 */
	private void requestSettingsPermission(int requestCode, int itemIndex) {
		permissionRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								// The package URI opens the settings page for this app rather than
								// the general list.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
								startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
								break;

							default:
								permissionRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingItemIndex != -1) {
					setTrackAsSound(permissionRequestCode, pendingItemIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Below Android 6.0 writing settings needs no runtime grant.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M? Settings.System.canWrite(this) : true;
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; cancel
	 * has its own listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * A single Toast is reused so rapid toggles replace the text instead of queueing several
	 * toasts.
	 */
	private void showToast(String text) {
		if (text == null || text.length() <= 0) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * Order of sources: stored preference, then this screen's list, then the service, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		// loadShuffleMode returns null only when the preferences object is null, since a missing
		// key defaults to SEQUENTIAL.
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Same order as getShuffleMode: stored preference, list, service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			String playlistModeStr = prefs.getString(SHUFFLE_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf throws if the stored string is not a ShuffleMode name.
			return Playlist.ShuffleMode.valueOf(playlistModeStr);
		}
		return null;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			String repeatModeStr = prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());
			return Playlist.RepeatMode.valueOf(repeatModeStr);
		}
		return null;
	}

	/**
	 * Runs in the background over the playlist, reconciling cache records with files on disk and
	 * with what the service is playing. It returns a Boolean telling onPostExecute whether to
	 * redraw the rows.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground reads the activity's fields through it.
		 */
		Audio71276 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean cacheUpdated = false;

			// Nothing is checked unless both a playlist and a bound cache service exist.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// With a service bound, each cached item also gets its playing, streaming or
					// paused status; without one only the download flags are reconciled.
					boolean isPlayingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// The empty item serves as a value no playlist item matches when the service
					// plays another list.
					AudioItem currentAudioItem = isPlayingThisPlaylist? activity.audioService.getCurrentItem() : AudioItem.empty();

					int totalItemCount = activity.playlist.size();
					AudioItem item;
					String url;

					// isCancelled is tested before each item so cancel from onStop stops the loop
					// early.
					for (int itemIndex = 0; itemIndex < totalItemCount && !isCancelled(); itemIndex++) {
						item = activity.playlist.getItem(itemIndex);
						if (item != null) {
							url = item.uri;
							boolean isCurrentAudioItem = item.isSameAs(currentAudioItem);
							if (activity.audioCacheService.contains(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A record marked downloaded whose file is gone, or with caching
								// disabled, is marked not downloaded.
								if (cacheItem.downloaded) {
									boolean isDownloaded = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (!isDownloaded) {
										activity.audioCacheService.setDownloaded(url, false);
										cacheUpdated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// State DOWNLOADED without the flag: the flag is set if the
									// file exists, otherwise the state returns to NONE.
									boolean isDownloaded = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (isDownloaded) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									cacheUpdated = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued items start downloading, skipping
								// live streams and non-downloadable items.
								if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadSimple(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark on any item other than the
									// service's current one is stale and becomes STOPPED.
									if (!isPlayingThisPlaylist || !isCurrentAudioItem) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										cacheUpdated = true;
									}
								}
							}

							// This runs whether or not the cache already held the URL, tagging the
							// service's current item as STREAMING, PLAYING or PAUSED.
							if (isPlayingThisPlaylist && isCurrentAudioItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										cacheUpdated = true;
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										cacheUpdated = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									cacheUpdated = true;
								}
							}
						}
					}
				} else {
					// Without a service only the download flags are reconciled.
					int totalItemCount = activity.playlist.size();
					AudioItem item;
					String url;

					for (int itemIndex = 0; itemIndex < totalItemCount && !isCancelled(); itemIndex++) {
						item = activity.playlist.getItem(itemIndex);
						if (item != null) {
							url = item.uri;

							if (activity.audioCacheService.contains(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.downloaded) {
									boolean isDownloaded = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									// A consistent record leaves cacheUpdated untouched, so an
									// unchanged list causes no redraw.
									if (isDownloaded) {
										continue;
									}
									activity.audioCacheService.setDownloaded(url, false);
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isDownloaded = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (isDownloaded) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}
								cacheUpdated = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return cacheUpdated;
		}

		@Override
		protected void onPostExecute(Object result) {
			// The Boolean returned by doInBackground drives a single redraw of all rows.
			Boolean cacheUpdated = (Boolean)result;
			if (!isCancelled() && cacheUpdated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Carries the service's current track position over to a newly loaded playlist
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// Does nothing when either side is null. If the service already holds this exact list, the
		// index matching is skipped. In every other case the service ends up playing newPlaylist
		// with startIndex reset to 0.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Callers assign playlist = newPlaylist first, so this compares the service's list
				// with the new one.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// Keeps the service's index if that slot still holds its current item;
					// otherwise searches the new list by item, then by URI. Example: the current
					// item moved from 3 to 5, so index 3 fails and the search returns 5.
					int matchingIndex = servicePlaylist.getCurrentIndex();
					if (matchingIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(matchingIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							matchingIndex = newPlaylist.indexOf(currentItem);
							if (matchingIndex == -1) {
								matchingIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							matchingIndex = -1;
						}
					}

					// Any index outside the new list leaves its current index unchanged.
					if (newPlaylist.isValidIndex(matchingIndex)) {
						newPlaylist.setCurrentIndex(matchingIndex);
					}
				}
				// Copies the service's playback state so the new list reports the same state.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * LOADED and EXPANDED take the manager's current playlist, reapply the stored modes, sync it
	 * with the service and redraw; LOADED also saves it and refreshes the now-playing views.
	 * NOT_LOADED falls back to expanding, and an ERROR_EXPANDING status stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pridetia.quranaudiolengkap30juz.Audio71276.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, because afterwards matches would
				// compare against the new list.
				boolean restartIfPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist temp = Audio71276_PlaylistManager.getCurrentPlaylist();
				if (temp != null) {
					playlist = temp;
					// The stored modes override whatever the loaded list carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Writes the loaded list back through the manager so the saved file matches
					// what is shown.
					savePlaylistState();

					// Gives the service the new instance when it had no list or was playing the
					// old version of this one.
					if (restartIfPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateNowPlaying();

					if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						blinker.start();
					}
				}
			} else if ("com.pridetia.quranaudiolengkap30juz.Audio71276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.pridetia.quranaudiolengkap30juz.Audio71276.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same sequence as LOADED without the save, since expandPlaylist already asked the
				// manager to save after expanding.
				boolean restartIfPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist temp = Audio71276_PlaylistManager.getCurrentPlaylist();
				if (temp != null) {
					playlist = temp;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (restartIfPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshSpin();
			} else if (!"com.pridetia.quranaudiolengkap30juz.Audio71276.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.pridetia.quranaudiolengkap30juz.Audio71276.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf throws if the status extra is not a PlaylistStatus name; a missing extra
				// is skipped.
				String statusStr = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpin();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Creates the adapter once, with this activity as context and both listeners, then on later
	 * calls only swaps its playlist; it restores the scroll and consumes a pending autoplay.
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
					R.layout.audio_list_row_audio71276));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// Autoplay starts only when the service is stopped, or paused on a different list, so
		// returning to this screen does not interrupt its own paused playback.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayOnStart = false;
			} else if (autoPlayOnStart) {
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
				autoPlayOnStart = false;
			}
		}
	}

	/**
	 * Publishes the playlist through the manager's static holder before starting the SAVE service,
	 * which writes it under PLAYLIST_FILE_NAME.
	 */
	private void savePlaylistState() {
		Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71276.PlaylistManager.action.SAVE", null, this, Audio71276_PlaylistManager.class);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		Audio71276_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the first fully visible row, plus the list's playback state name and current index
	 * when a list exists.
	 */
	private void saveListPosition() {
		if (layoutManager == null) {
			return;
		}

		int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		// -1 means no row is fully visible, so row 0 is stored instead.
		if (listPosition == -1) {
			listPosition = 0;
		}

		SharedPreferences audioPrefs = getPreferences(Context.MODE_PRIVATE);
		if (audioPrefs != null) {
			SharedPreferences.Editor editor = audioPrefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listPosition);
				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Asks the manager to load the saved list, passing the file name and a maximum age in
	 * milliseconds; its answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void startPlaylistLoad(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71276.PlaylistManager.action.LOAD", null, this, Audio71276_PlaylistManager.class);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Publishes an empty template with the same id, source, modes and owner as onCreate's list,
	 * then passes the four resource-array ids so the manager can build the full list and save it.
	 */
	private void expandPlaylist() {
		// Built with the application context, the Intent depends on nothing tied to this activity.
		Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71276.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio71276_PlaylistManager.class);

		Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(this);
		template.id = "Audio71276/playlist_496147_504518_71276";
		template.source = Playlist.PlaylistSource.AUTOMATIC;
		template.shuffleMode = getShuffleMode();
		template.repeatMode = getRepeatMode();
		template.ownerClassName = getClass().getName();
		Audio71276_PlaylistManager.setCurrentPlaylist(template.build());

		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71276_track_files);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71276_track_titles);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71276_track_descriptions);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71276_track_types);

		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or in
		// onStop.
		startRefreshSpin();
	}

	/**
	 * Does nothing until currentTimeView has been found, since that is the only view the blinker
	 * changes.
	 */
	private void stopBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Asks whether the bound service holds this screen's playlist; most playback controls and
	 * broadcasts are gated on it.
	 */
	private boolean isCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}
}

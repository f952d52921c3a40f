/*
 * Runs a playlist screen for audio tracks, with play, pause, previous, next, seek, shuffle and
 * repeat controls over a list of rows. Playback happens in AudioService, which onStart binds and
 * onStop unbinds, and most controls act only while the service's playlist matches the one shown
 * here. The playlist is built directly from resource arrays, or, when it is expandable, loaded or
 * expanded by the Audio71219_PlaylistManager service and handed back through local broadcasts that
 * PlaylistManagerReceiver applies. Long-press menus set a track as a ringtone, notification or
 * alarm sound after the needed permissions are granted, share it, or show its track info. The
 * track info is fetched by a background task behind a progress dialog.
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
 * Screen that keeps two playlists in step: the one it shows (playlist) and the one the bound
 * AudioService plays, which can be a different object or list. Auto-play requests, permission
 * requests and track-info fetches each live in fields so that they survive callbacks arriving
 * later or a restore from saved state.
 */
public class Audio71219 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabledByDefault = true;
	/**
	 * Shared helper that isParentReachable asks whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker compatHelper = new AndromoActivity.ParentChecker();

	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	/**
	 * View of the track info dialog (id 2), kept so that onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info text, saved in the instance state and reapplied
	 * after the dialog is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * Title shown in the track info dialog; the onPrepareDialog path substitutes a "no title"
	 * string when this is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Stream status lines for live streams, or empty for other tracks so that its section of the
	 * dialog is hidden.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null while a fetch is under way, and saved as
	 * "GettingTrackInfo" so that a restored activity knows a fetch was pending.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Stream URI whose last info query failed with bad HTML or a wrong content type; isNewTrackUrl
	 * compares against it so that such a stream is not queried again. Marked volatile because it
	 * is written from a task callback and read on the UI side.
	 */
	volatile String lastTrackUrl;
	/**
	 * True when the tracks have to be produced by the playlist manager service; it decides whether
	 * onCreate and onRestart load or expand the playlist and whether onStop saves it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh launch that did not come from a notification; onServiceConnected or
	 * refreshList consumes it, whichever first has both a playlist and a service, and starts track
	 * 0.
	 */
	private boolean autoPlayPending;
	private boolean pausedForConfigChange;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item, null until onCreateOptionsMenu keeps it; showRefreshAction expands it, or
	 * defers through startProgress while it is null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the refresh spinner should show once the menu exists; saved as
	 * "StartProgressWhenActionReady".
	 */
	private boolean startProgress;
	/**
	 * Whether the options menu keeps the refresh item; it is true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be on screen; cleared when the dialog is
	 * dismissed or cancelled.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheSession cacheListener;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means the app-name string resource has not been looked up yet; onCreate resolves it once.
	 */
	int appNameResId = -1;
	/**
	 * Request code of the permission flow in progress (1 ringtone, 2 notification, 3 alarm), or -1
	 * when none is pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist position the pending permission flow will set as a sound, or -1.
	 */
	private int pendingRequestTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint for active controls; applyThemeColors replaces it at the end of onCreate and again when
	 * the toolbar swatch arrives.
	 */
	private int selectedColor = 0xdfffffff;
	/**
	 * Tint for the shuffle and repeat indicators when they are off; applyThemeColors derives it
	 * from selectedColor.
	 */
	private int unselectedColor = 0xdfffffff;
	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as a bind is requested, so that onStart does not bind a second time before the
	 * connection callback arrives; onStop resets it with serviceBound.
	 */
	private boolean serviceStarted = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Visibility the next blink tick applies to the current-time label; flipped on each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so that runnables posted from task callbacks run on the
	 * activity's thread, where dialogs and views may be touched.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only when there is no
	 * saved state; -1 means none. It takes precedence over autoPlayPending.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Reconciles the activity's playlist with the service's when the binding comes up, then
	 * applies any pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The service is reached through a reference held by the binder, and the result may be
			// null, which is why each later step checks audioService.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateControls();
			// A paused service on our playlist resumes the blinking of the time label so that the
			// paused state is visible after the rebind.
			if (audioService != null && isCurrentPlaylistPlaying()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startTitleBlink();
			}
			// Both a playlist and a service are needed; without a playlist, the pending auto-play
			// stays set for refreshList to consume.
			if (playlist != null && audioService != null) {
				Playlist runningPlaylist = audioService.getPlaylist();
				if (runningPlaylist != null && runningPlaylist.size() != 0) {
					// Adopt the running list when it is the same playlist
					if (playlist.matches(runningPlaylist)) {
						// Taking the running object lets the list rows show the service's current
						// index and state rather than a separate copy.
						playlist = runningPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(runningPlaylist);
						}
					}
				} else {
					// Running playlist is missing or empty. Tell service to load ours:
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				// && binds tighter than ||, so auto-play is allowed when the service is stopped,
				// or when it is paused on some other playlist. A service paused on this same
				// playlist is left paused.
				boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
				// An explicit track from the intent wins over the plain auto-play flag. Both are
				// cleared even when playback was not allowed, so a launch request fires at most
				// once.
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
			// Done last so that the indicators reflect the saved preferences after the playlist
			// may have been replaced.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The cache service is reached through its binder's reference in the same way as the
			// audio service.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			// The shared cache file is loaded first, and then the activity's own cache file is
			// passed to mergeAndDelete.
			audioCacheService.load("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio71219_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// The cache listener is dropped with the connection.
			cacheListener = null;
		}
	};

	// Blinks the current time while playback is paused
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		// Each tick applies the pending visibility and flips it, so successive ticks alternate
		// between shown and hidden.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				int visibility = (blinkVisible ? View.VISIBLE : View.INVISIBLE);
				currentTimeView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the playback position and reschedules itself every 1000 ms only while the service
	 * reports playing. A pause or stop therefore ends the loop, and updateControls starts it
	 * again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentTime = audioService.getCurrentPosition();
					// -1 means the service has no position yet; the label then shows 0:00.
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormatter.format(currentTime));
					} else {
						seekBar.setProgress(currentTime);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share and "listening to" text for an item. Example: title "T", artist "A", no
	 * album, year "1999" gives "T (A, 1999)", and a remote item appends a space and its URI. With
	 * no title the URI alone is used, and with neither the format string receives "".
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlayingText = "";
		if (audioItem != null) {
			// Generate the "now playing" text string from the title, artist, album and year
			if (audioItem.title != null && audioItem.title.length() > 0) {
				nowPlayingText = audioItem.title;
				boolean hasArtist = (audioItem.artist != null && audioItem.artist.length() > 0);
				boolean hasAlbum = (audioItem.album != null && audioItem.album.length() > 0);
				boolean hasYear = (audioItem.year != null && audioItem.year.length() > 0);
				// Parentheses are added only when at least one of artist, album or year is
				// present, with the fields joined by ", " in that order.
				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText += " (";
					if (hasArtist) {
						nowPlayingText += audioItem.artist;
						if (hasAlbum) {
							nowPlayingText += ", " + audioItem.album;
						}
						if (hasYear) {
							nowPlayingText += ", " + audioItem.year;
						}
					} else if (hasAlbum) {
						nowPlayingText += audioItem.album;
						if (hasYear) {
							nowPlayingText += ", " + audioItem.year;
						}
					} else if (hasYear) {
						nowPlayingText += audioItem.year;
					}
					nowPlayingText += ")";
				}

				if (audioItem.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.uri;
				}
			} else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				nowPlayingText = audioItem.uri;
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Step after WRITE_SETTINGS is available: makes sure external storage may be written, then
	 * sets the sound. The pending fields are stored first because the rationale dialog and the
	 * system permission prompt answer later, through onRequestPermissionsResult.
	 */
	private void requestStorageThenSet(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingRequestTrack = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the dialog decides; OK requests the permission, and Cancel,
			// back or touching outside clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Uses the stored pendingRequestCode, so that the result
									// arrives in onRequestPermissionsResult under the same case 1,
									// 2 or 3.
									ActivityCompat.requestPermissions(Audio71219.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingRequestTrack = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestTrack = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			return;
		}

		// Codes 1, 2 and 3 match the context-menu group ids and the cases in
		// onRequestPermissionsResult; any other code does nothing.
		switch (requestCode) {
		case 1:
			setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingRequestCode = -1;
		pendingRequestTrack = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist JSON, passing how old the saved
	 * copy may be in milliseconds. The result comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71219.PlaylistManager.action.LOAD", null,
				this, Audio71219_PlaylistManager.class);
		loadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
				"Audio71219_playlist.json");
		loadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Fills the track info fields for a live stream. Example: with stream title "S" the title
	 * becomes the item title, two line separators and "S", and the status block lists online
	 * state, listeners, peak, maximum and bitrate on separate lines.
	 */
	private void setStreamTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
		String shoutcastText;
		// TrackMetadata.empty() is compared by identity, so only that exact object counts as "no
		// metadata".
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getStreamTitle().length() > 0
					? audioItem.title + separator + separator + metadata.getStreamTitle() : audioItem.title;
			shoutcastText = new StringBuilder()
					.append(getString(metadata.online != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate))).toString();
		} else {
			trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are set empty so that showSection hides their sections for
		// streams.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Clears the pending fetch, then posts to the handler so that the progress dialog (3) is
	 * removed and the info dialog (2) is shown on the handler's thread.
	 */
	void showStreamTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setStreamTrackInfo(audioItem, metadata);
					// A new info dialog starts at the top rather than at a restored scroll offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewTrackUrl(audioItem.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the inactive tint, and SHUFFLE keeps the icon and tints
	 * it active; any other value falls back to the inactive look.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int color;
			switch (shuffleMode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = unselectedColor;
				break;
			case SHUFFLE:
				color = selectedColor;
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the shown playlist and to the service's running playlist, stores
	 * it under "PLAYLIST_MODE", and shows the toast text when it is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist runningPlaylist;
		if (audioService != null) {
			runningPlaylist = audioService.getPlaylist();
		} else {
			runningPlaylist = null;
		}
		if (runningPlaylist != null) {
			runningPlaylist.shuffleMode = shuffleMode;
			// The running list is shuffled only when hasSameOrder reports that its order differs
			// from the shown playlist, or when there is no shown playlist, so that a list already
			// in the new order is not shuffled again.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !runningPlaylist.hasSameOrder(playlist) : true)) {
				runningPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so getShuffleMode, which reads this preference
				// first, sees the new value at once.
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * OFF shows the repeat icon inactive, ONE_TRACK shows the repeat-one icon active, and
	 * ALL_TRACKS shows the repeat icon active; any other value falls back to the inactive repeat
	 * icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color;
			switch (repeatMode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = unselectedColor;
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = selectedColor;
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = selectedColor;
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the repeat mode to the service and the shown playlist, updates the indicator, stores
	 * it under "REPEAT_MODE", and shows the toast text when it is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * One click listener serves both buttons and tells them apart by the which argument; the
	 * cancel listener covers back and touching outside, which neither button reports.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, onClickListener)
		.setNegativeButton(android.R.string.cancel, onClickListener)
		.setOnCancelListener(onCancelListener)
		.create()
		.show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause appears only when playing is true and the
	 * service's playlist matches the shown one, so playback of another list shows play here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = (playing && isCurrentPlaylistPlaying());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * False when the cache service is not connected or the name is empty; otherwise checks that
	 * the file at the path given by the cache service exists.
	 */
	private boolean isCachedFile(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True for a non-null URI that differs from the last failed stream URI, so a null URI never
	 * triggers a query.
	 */
	private boolean isNewTrackUrl(String uri) {
		return (uri != null && !uri.equals(lastTrackUrl));
	}

	/**
	 * Asks the user to grant WRITE_SETTINGS in the system settings screen for this package, with
	 * request code 50. onActivityResult then continues into requestStorageThenSet with the pending
	 * code and track when the grant was given.
	 */
	private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingRequestTrack = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRequestTrack = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestTrack = -1;
					}
				});
	}

	/**
	 * Hands a new playlist to the service while keeping the service's current track. When the
	 * service plays a list other than the shown one, the new list is adopted only if it matches
	 * that list's id, and its current index is moved to the track the service is on. Example: the
	 * service is on an item found at index 6 in the new list, so index 6 becomes current.
	 */
	private void adoptPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentList = audioService.getPlaylist();
			if (currentList != null) {
				Playlist.prepare();
				if (!currentList.isEqualTo(playlist)) {
					// The audio service is using a different playlist. Only adopt
					// the new one if it has the same id as the current list.
					if (!currentList.matches(newPlaylist)) {
						return;
					}
					// The running list's own index is trusted only when its item at that index is
					// the item the service is actually playing.
					int currentTrack = currentList.getCurrentIndex();
					// Otherwise the item is looked up in the new list by identity and then by URI;
					// no current item yields -1.
					if (currentTrack == -1
							|| !AudioItem.areSame(currentList.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem currentTrackItem = audioService.getCurrentItem();
						if (currentTrackItem != null) {
							// Match by identifier first, then by uri:
							currentTrack = newPlaylist.indexOf(currentTrackItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(currentTrackItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					// An index that was not found (-1) leaves the new list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// Copy the current play state of the audio service to newPlaylist
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached also when the service had no playlist at all, in which case the new list is
			// set without any index repair.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Reuses one Toast, created on first use with empty text, so a new message replaces the old
	 * one instead of queueing behind it.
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
	 * accentColor -1 means "take the toolbar theme's primary color"; if the theme has no toolbar
	 * style, selectedColor keeps its previous value. The inactive tint is derived from
	 * selectedColor through the toolbar theme, and equals selectedColor when there is no such
	 * theme. Active controls get selectedColor, and the shuffle and repeat indicators get the
	 * inactive tint.
	 */
	private void applyThemeColors(int accentColor) {
		if (accentColor == -1) {
			int styleResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (styleResId != 0) {
				selectedColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, styleResId));
			}
		} else {
			selectedColor = accentColor;
		}
		unselectedColor = selectedColor;
		int styleResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (styleResId != 0) {
			unselectedColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, styleResId), selectedColor);
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(selectedColor);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(selectedColor);
		}

		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(selectedColor);
		}
	}

	/**
	 * Checks in order that storage is mounted, that a playlist exists, that the index is valid
	 * with an item, that the item is not a live stream, and that a phone is present for the
	 * ringtone type. Each failed check shows a long toast; when all pass, the item, folder and
	 * type go to SetRingtoneService.
	 */
	private void setAsRingtone(int trackIndex, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						// Can't set a live stream as a ringtone or alarm sound
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Looks the view up lazily; onStop does not clear this cached view.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Sets the current index, then sends a play intent for that index, but only when the adapter
	 * has an item there and a service is known. Without a binding it binds and leaves the control
	 * update to onServiceConnected.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			// Clearing the cached title view makes the title check in updateControls treat the
			// title as not yet shown and take the service's now-playing text.
			trackTitleView = null;
			if (!serviceBound) {
				serviceStarted = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateControls();
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}
		return getString(resId);
	}

	/**
	 * statusText is recorded even when the view cannot be found, so the title is still saved in
	 * the instance state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Builds an empty playlist with the fixed id, current modes and owner class, stores it through
	 * setCurrentPlaylist, and asks the manager service to fill it from the four resource arrays
	 * and save it afterwards. Completion arrives as PLAYLIST_EXPANDED, or as ERROR with an
	 * expanding status, and either one hides the spinner shown here.
	 */
	private void startPlaylistExpand() {
		Intent expandIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71219.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio71219_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.id = "Audio71219/playlist_496147_504518_71219";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();
		Audio71219_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio71219_track_files);
		expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio71219_track_titles);
		expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio71219_track_descriptions);
		expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio71219_track_types);
		expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
				"Audio71219_playlist.json");
		expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		showRefreshAction();
	}

	/**
	 * Creates the adapter on the first call and swaps in the playlist afterwards, restores the
	 * saved scroll position, then consumes a pending auto-play the same way onServiceConnected
	 * does. Without a playlist or a service the auto-play flags stay set.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio71219));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentList = playlist.matches(audioService.getPlaylist());
				// Same rule as in onServiceConnected: play when the service is stopped, or when it
				// is paused on a different playlist.
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentList) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Nothing is pending, so the flags are left as they are.
				if (!autoPlayPending) {
					return;
				}
				boolean isCurrentList = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentList) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Named preferences that hold the shuffle and repeat modes; these are separate from the
	 * activity-private preferences that hold the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored preference wins. Since loadRepeatModePref falls back to OFF when the key is
	 * missing, the playlist and service fallbacks run only when no preferences object is returned.
	 * Example: with nothing saved, the result is OFF even if the playlist says ALL_TRACKS.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatModePref();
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
	 * Same order as getRepeatMode, with SEQUENTIAL as the default when the key is missing.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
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

	/**
	 * A stored name that is not a RepeatMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.RepeatMode loadRepeatModePref() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	private Playlist.ShuffleMode loadShuffleModePref() {
		SharedPreferences prefs = getPrefs();
		return prefs != null
				? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Scrolls to the row saved under "listIndex" in the activity-private preferences, or to row 0
	 * when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, using 0 when no row is fully visible (-1), together with
	 * the playlist's playback state and current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == -1) {
				firstItem = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstItem);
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
	 * Puts the seek bar at 0 and the time label at 0:00 without changing the total time.
	 */
	private void resetProgressDisplay() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * True whenever the service's playlist matches the shown one, whether that list is playing,
	 * paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Before Android 6.0 (API 23) there is no runtime WRITE_SETTINGS grant, so it counts as
	 * available.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE, as on a device
	 * without a phone radio, returns false, which hides the ringtone option.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startTitleBlink() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * With no menu item yet, startProgress is set so that onCreateOptionsMenu starts the spinner
	 * when the menu is built.
	 */
	private void showRefreshAction() {
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}
		startProgress = pending;
	}

	/**
	 * Also clears the deferred flag, so a later menu creation does not show the spinner again.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgress = false;
	}

	/**
	 * Finds the seek bar again on each call because onStop drops it. When the service plays the
	 * shown playlist, the bar, times, title and buttons follow the service; otherwise everything
	 * is reset to the "no track" state.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				// Without a track, the bar is enabled at 0 and the labels are left unchanged.
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// Only allow service status to override statusText when it's something important:
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						// The service text replaces the title only when no title is shown yet or
						// it still says "no track", so an error or state text set by a broadcast
						// is kept.
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentTime = audioService.getCurrentPosition();
					String currentTimeText;
					// A position of -1 means none is known; it is shown as 0 and 0:00.
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						currentTimeText = TimeFormatter.format(currentTime);
					} else {
						seekBar.setProgress(0);
						currentTimeText = "0:00";
					}
					setCurrentTimeText(currentTimeText);
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						// Starts the one-second polling loop, which reschedules itself while
						// playing.
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only changes made by the user seek, and only while the service is on the shown
				// playlist; the time label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();
			// Rows are refreshed so that none of them keeps showing a playing state.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Hands the shown playlist to the manager through setCurrentPlaylist and asks it to write the
	 * JSON file; completion arrives as PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71219.PlaylistManager.action.SAVE", null,
				this, Audio71219_PlaylistManager.class);
		saveIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
				"Audio71219_playlist.json");
		Audio71219_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Both indicators follow the preference-first lookups, not the playlist fields directly.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Restores the label to visible so that a stop never leaves the time hidden mid-blink; nothing
	 * happens while the time view has not been looked up.
	 */
	private void stopTitleBlink() {
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions, such as the -1 a recycled row can report, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Encodes each action in the menu item's group id (6 info, 1 ringtone, 2 notification, 3
	 * alarm, 4 share) and the track position in its item id, which onContextItemSelected decodes.
	 * The ringtone entry appears only on devices with telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio71219_activity_title);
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
		return compatHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the WRITE_SETTINGS screen opened by requestWriteSettingsThenSet. If the
	 * grant is now present and a request is pending, the flow continues with the storage
	 * permission; otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestTrack != -1) {
					requestStorageThenSet(pendingRequestCode, pendingRequestTrack);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play sends the shown playlist to the service and starts its current index, or 0 with no
	 * playlist. Previous and next go to the service only when it plays the shown playlist;
	 * otherwise they just move the shown playlist's cursor and redraw the rows. Repeat cycles OFF
	 * to ONE_TRACK to ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// With a service on another list, previous moves the local cursor instead of
				// changing what the service plays.
				if (isCurrentPlaylistPlaying()) {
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
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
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
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between the two modes; any mode other than SEQUENTIAL is treated as on
				// and turns shuffle off.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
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
	 * Decodes the group id into an action and the item id into a track position. Ids -1 and
	 * unknown groups go to the superclass; every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Track info only queues the item and shows the progress dialog; onPrepareDialog for
		// dialog 3 starts the actual fetch.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		// For the three sound types the WRITE_SETTINGS grant is checked first, and only then the
		// storage permission.
		switch (groupId) {
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestStorageThenSet(1, itemId);
				} else {
					requestWriteSettingsThenSet(1, itemId);
				}
			}
			break;
		case 2:
			if (notificationSoundEnabled) {
				if (canWriteSettings()) {
					requestStorageThenSet(2, itemId);
				} else {
					requestWriteSettingsThenSet(2, itemId);
				}
			}
			break;
		case 3:
			if (alarmSoundEnabled) {
				if (canWriteSettings()) {
					requestStorageThenSet(3, itemId);
				} else {
					requestWriteSettingsThenSet(3, itemId);
				}
			}
			break;
		case 4:
			if (shareEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						String nowPlayingText = buildNowPlayingText(audioItem);
						// buildNowPlayingText always wraps its text in the "listening to" format,
						// and the app name is used only if that result is empty.
						String shareText = nowPlayingText.length() == 0
								? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : nowPlayingText;
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
		case 11:
			// Download the track and play it when it is cached
			if (playlist != null) {
				// Download-and-play applies only to remote items that are not live streams.
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					// Each PendingIntent gets a fresh request code from IdGenerator, so it is not
					// matched with an earlier one for the same service.
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}
					playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",
							Audio71219_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
					}
					// The play intent carries a nested pending load intent, so whatever fires it
					// can also reload the saved playlist.
					Intent loadIntent = Audio71219_PlaylistManager.createLoadIntent(this, "Audio71219_playlist.json");
					playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (playPendingIntent != null) {
						// A bound cache service takes the download directly; otherwise a DOWNLOAD
						// intent carries the same URI and play PendingIntent, with AUTOPLAY set.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
						} else {
							Intent downloadIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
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
		case 12:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					// Without a bound cache service, the download is started through an intent
					// with AUTOPLAY false.
					if (audioCacheService == null) {
						Intent downloadIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
						startService(downloadIntent);
					} else {
						audioCacheService.downloadSimple(audioItem.uri);
					}
				}
			}
			break;
		case 13:
			// Cancelling needs a bound cache service; without one nothing happens.
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case 14:
		case 15:
			playTrack(itemId);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:
			// Pause is sent only when the chosen row is the current track of the playlist the
			// service is playing.
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case 17:
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case 18:
			if (audioService != null && playlist != null) {
				boolean updated = false;
				// For the current track, the service seeks to 0 and the saved cache progress is
				// reset; for any other track only the saved progress is reset, and only when the
				// cache service is bound.
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(itemId), 0);
					}
					updated = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress2(playlist.getUri(itemId), 0);
					updated = true;
				}
				if (updated) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					// Deletion goes through a DELETE intent when the cache service is not bound,
					// and through the bound service otherwise.
					if (audioCacheService == null) {
						Intent deleteIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
					} else {
						audioCacheService.delete(audioItem.uri);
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
	 * The order matters: the controls stub is inflated before the buttons are looked up, and the
	 * recycler and its layout manager exist before refreshList can run. Saved state is restored
	 * before the playlist is loaded, because whether track info was showing decides how old a
	 * saved playlist may be.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio71219_activity_title);

		ViewStub playControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (playControlsStub != null) {
			playControlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated view keeps the id from its own layout instead
			// of taking one from the stub.
			playControlsStub.setInflatedId(View.NO_ID);
			// A null result from inflate hides the stub's area.
			if (playControlsStub.inflate() == null) {
				playControlsStub.setVisibility(View.GONE);
			}
		}

		// Set up play controls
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
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// The layout must contain the recycler, since later steps use it without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}

		boolean trackInfoPending;
		if (savedInstanceState != null) {
			// A restored fetch in progress counts as track info pending, just as a visible dialog
			// does.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastTrackUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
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
			startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null) {
			// An intent's auto-play track is honored only on a fresh start, so a rotation does not
			// restart playback.
			autoPlayTrack = (savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}

		// A launch from a notification, or a restore from saved state, does not auto-play.
		autoPlayPending = (savedInstanceState == null && !fromNotification);
		// When the manager is idle, an expandable playlist is loaded; 86,400,000 ms is 24 × 60 ×
		// 60 × 1000, one day, and 0 is passed while track info is showing or pending. Other
		// playlists are built at once from the resource arrays.
		if (!Audio71219_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio71219_track_types, R.array.Audio71219_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// One day max age, or no max age while track info is being shown
				startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.id = "Audio71219/playlist_496147_504518_71219";
				Playlist.PlaylistExpander withTracks = playlistExpander.fromResources(this, R.array.Audio71219_track_files,
						R.array.Audio71219_track_titles, R.array.Audio71219_track_descriptions,
						R.array.Audio71219_track_types);
				withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
				withTracks.shuffleMode = getShuffleMode();
				withTracks.repeatMode = getRepeatMode();
				withTracks.ownerClassName = getClass().getName();
				playlist = withTracks.build();
				refreshList();
			}
		} else {
			// With saved state, the restored expandability flags are kept; only a fresh start
			// recomputes them.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio71219_track_types,
						R.array.Audio71219_track_files);
			}
			// A running expansion shows the refresh spinner, or defers it until the menu exists.
			if (Audio71219_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Rotation is read from the window manager's default display.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Done last, after the controls have been inflated, so that every control found here gets
		// tinted.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track info, and both OK and cancel clear showingTrackInfo. Dialog 3 is an
	 * indeterminate progress dialog whose cancel stops the running fetch and removes the dialog so
	 * that it is built fresh next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface di, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface di) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface di) {
					// Cancelling does nothing unless a task is running.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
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
	 * Pins the share action to the bar with its icon when sharing is shown. The refresh item is
	 * kept only when needRefreshAction is set, and a spinner deferred through startProgress is
	 * started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareAction = menu.findItem(R.id.share);
			if (shareAction != null) {
				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareAction != null) {
					shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareAction.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgress) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Reloads the ad into the content layout after the superclass's delayed load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running info fetch and stops the blinking before the activity goes away; the
	 * service reference is dropped without unbinding here.
	 */
	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		stopTitleBlink();
		super.onDestroy();
	}

	/**
	 * Menu actions. Refresh saves the scroll position before expanding, so that refreshList can
	 * return to it. The shuffle items set result false, which lets the superclass also see them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		// Always shows the "no current track" toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
		case R.id.refresh:
			saveListPosition();
			startPlaylistExpand();
			getEventName();
			getActivityTitleForAnalytics();
			result = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			} else {
				result = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			} else {
				result = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			} else {
				result = false;
			}
			break;
		// Prefers the service's now-playing text, with the URI appended for remote items; without
		// a service track it uses the shown playlist's current item, and falls back to the app
		// name when the text is empty.
		case R.id.share: {
			String shareText = "";
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, trackTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = buildNowPlayingText(playlist.getCurrentItem());
			}
			String text = shareText.length() == 0
					? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : shareText;
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
			result = true;
			break;
		}
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			result = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			result = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			result = true;
			break;
		default:
			result = false;
			break;
		}
		// Items this switch does not handle, or marks false, go to the superclass.
		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position on each pause so that a later refresh or restore returns to the
	 * same row.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		pausedForConfigChange = false;
	}

	/**
	 * A null or empty text hides all three views; otherwise the heading and divider are shown and
	 * the text is set.
	 */
	private void showSection(View heading, View line, TextView textView, String text) {
		if (text != null && text.length() > 0) {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
				textView.setText(text);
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
	}

	/**
	 * For dialog 2, fills the views from the trackInfo fields. For dialog 3, starts the fetch
	 * suited to pendingItem: stream metadata for live streams not known to have failed, tags from
	 * a bundled asset, or tags from a file or URI. Without a pending item the progress dialog is
	 * simply removed.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				showSection(trackInfoView.findViewById(R.id.artist_heading),
						trackInfoView.findViewById(R.id.artist_line),
						(TextView) trackInfoView.findViewById(R.id.artist_text), trackInfoArtist);
				showSection(trackInfoView.findViewById(R.id.album_heading),
						trackInfoView.findViewById(R.id.album_line),
						(TextView) trackInfoView.findViewById(R.id.album_text), trackInfoAlbum);
				showSection(trackInfoView.findViewById(R.id.year_heading),
						trackInfoView.findViewById(R.id.year_line),
						(TextView) trackInfoView.findViewById(R.id.year_text), trackInfoYear);
				showSection(trackInfoView.findViewById(R.id.shoutcast_heading),
						trackInfoView.findViewById(R.id.shoutcast_line),
						(TextView) trackInfoView.findViewById(R.id.shoutcast_text), trackInfoShoutcast);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				showSection(trackInfoView.findViewById(R.id.description_heading),
						trackInfoView.findViewById(R.id.description_line),
						descriptionView, trackInfoDescription);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0 && descriptionView != null) {
					// Restore the saved scroll position of the track info
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so that it runs after the dialog has been laid out;
						// scrolling earlier has no content height to scroll within.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		} else if (id == 3) {
			final AudioItem audioItem = pendingItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// A stream whose last query failed skips the network query and shows the
					// dialog with empty metadata.
					if (isNewTrackUrl(audioItem.uri)) {
						pendingItem = audioItem;
						StreamInfoTask shoutcastTask = new StreamInfoTask(new StreamInfoTask.TrackListener() {
							@Override
							public void onMetadata(TrackMetadata metadata) {
								showStreamTrackInfo(audioItem, metadata);
							}

							@Override
							public void onError(String uri, int code) {
								// Only bad-HTML and content-type errors are remembered; other
								// errors are not recorded, so the same stream is queried again
								// next time.
								if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_CONTENT_TYPE) {
									lastTrackUrl = uri;
								}
							}
						});
						pendingTask = shoutcastTask;
						shoutcastTask.execute(new String[] { audioItem.uri });
						return;
					}
					showStreamTrackInfo(audioItem, TrackMetadata.empty());
					return;
				}
				pendingItem = audioItem;
				TrackInfoCallback tagListener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(final TrackInfo tags) {
						// The pending markers are cleared at once, but the dialog work is posted
						// to the handler's thread.
						pendingTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									// Falls back to the playlist title when the tags have none;
									// without tags, artist, album and year are empty, so
									// showSection hides them.
									trackInfoTitle = (tags != null && tags.title != null && tags.title.length() > 0)
											? tags.title : audioItem.title;
									trackInfoArtist = (tags != null ? tags.artist : "");
									trackInfoAlbum = (tags != null ? tags.album : "");
									trackInfoYear = (tags != null ? tags.year : "");
									trackInfoShoutcast = "";
									trackInfoDescription = audioItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};
				if (audioItem.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(tagListener);
					pendingTask = assetTask;
					try {
						String fileName = audioItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Assets in a folder are opened as "folder/name". Example: folder "audio"
						// and uri "a.mp3" give "audio/a.mp3"; a null or empty folder uses the name
						// alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
								}
							});
						}
						return;
					}
				}
				FileMetadataTask remoteTask = new FileMetadataTask(tagListener);
				pendingTask = remoteTask;
				remoteTask.execute(new String[] { audioItem.uri });
				return;
			}
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Checks the radio item matching the current shuffle mode and the one matching the current
	 * repeat mode; any repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleGroup = menu.findItem(R.id.shuffle_mode);
		if (shuffleGroup != null) {
			SubMenu subMenu = shuffleGroup.getSubMenu();
			if (subMenu != null) {
				MenuItem item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatGroup = menu.findItem(R.id.repeat_mode);
		if (repeatGroup != null) {
			SubMenu subMenu = repeatGroup.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the storage requests from requestStorageThenSet; when the grant was given,
	 * the track saved in pendingRequestTrack is set as that sound type. The pending request is
	 * cleared for every code, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingRequestTrack = -1;
	}

	/**
	 * On return to the activity, an expandable playlist is refreshed: status EXPANDED expands it
	 * again, and status SAVED loads it with the one-day limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus playlistStatus = Audio71219_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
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

	/**
	 * Marks that the activity is being replaced by a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		pausedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys mirror the ones onCreate reads. The scroll offset is read from the live dialog only
	 * while it is showing; otherwise the value is not written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastTrackUrl);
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
		outState.putBoolean("StartProgressWhenActionReady", startProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service once with the START action and registers the three local receivers.
	 * Each is created only when null, so repeated starts do not register twice; onStop unregisters
	 * them and nulls the fields.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent audioServiceIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this,
					AudioService.class);
			audioServiceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
			bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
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
			IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71219.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71219.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71219.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71219.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it. Unbinding
	 * resets both bind flags so that onStart binds again. The cached title view and seek bar are
	 * dropped, so the next updateControls looks them up afresh.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio71219_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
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
		hideRefreshAction();
	}

	/**
	 * -1 means no primary color was found, and the controls background is then left as it is; the
	 * secondary color goes to applyThemeColors, which treats -1 as "use the theme".
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
		// Color the play controls background:
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		// Icon color:
		applyThemeColors(secondaryColor);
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
			if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do
			} else if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do
			}
		}
	}

	/**
	 * Applies playlist manager results. LOADED and EXPANDED both replace the shown playlist with
	 * the manager's current one and reapply the saved modes. NOT_LOADED starts an expansion
	 * instead, and ERROR with an expanding status hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean needReload = true;
			if ("com.pridetia.quranaudiolengkap30juz.Audio71219.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// No push to the service when there is no service, or when it plays a different
				// playlist; that other list is kept. adoptPlaylist still runs and applies its own
				// rules.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					needReload = false;
				}
				// Restore the repeat and shuffle settings
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist savedPlaylist = Audio71219_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptPlaylist(playlist);
					refreshList();
					updateModeIndicators();
					// A freshly loaded playlist is written back at once.
					savePlaylist();
					if (needReload) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateControls();
					// A paused service on this list resumes the time blink after the reload.
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startTitleBlink();
					}
				}
				return;
			}
			if ("com.pridetia.quranaudiolengkap30juz.Audio71219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				startPlaylistExpand();
				return;
			}
			if ("com.pridetia.quranaudiolengkap30juz.Audio71219.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					needReload = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio71219_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptPlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (needReload) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
				return;
			}
			// The first test is implied by the second, so only ERROR actions reach the status
			// check; PLAYLIST_SAVED needs no handling.
			if (!"com.pridetia.quranaudiolengkap30juz.Audio71219.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.pridetia.quranaudiolengkap30juz.Audio71219.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reflects service broadcasts in the controls. Every broadcast is ignored while the service
	 * plays some other playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
				intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateName)) {
				// Preparing shows the service title and the pause button, with time reset to 0:00.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTitleBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// Stopped resets progress and shows play; a real title is blanked, while a "no
				// track" title is left unchanged.
				case Stopped:
					resetProgressDisplay();
					updatePlayPauseButtons(false);
					stopTitleBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// Playing runs the full updateControls, which also restarts the polling loop.
				case Playing:
					updateControls();
					updatePlayPauseButtons(true);
					stopTitleBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startTitleBlink();
					break;
				default:
					break;
				}

				// Rows are redrawn after any state change so that each one shows the current
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The seek position extra defaults to 0 when it is absent.
					int progress = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
				return;
			}
			if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newText = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes "no track". Non-empty text is blanked while the
				// service is stopped and the title is not "no track", so a stopped player shows no
				// stale title.
				if (newText != null && newText.length() != 0) {
					// Keep the previous title empty once playback has stopped
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						newText = "";
					}
				} else {
					newText = getString(R.string.no_track);
				}
				setTrackTitle(newText);
				return;
			}
			// The first test is implied by the second, so only ERROR actions show their message;
			// TRACK_CHANGED is not handled here.
			if (!"com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)
					&& "com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
				String errorMsg = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	// Synchronizes the cache states of the playlist's tracks with the player state
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Background pass that reconciles the cache entry of each playlist track with the files on
		 * disk and with the player state. owner is the activity whose playlist, services and list
		 * it reads. The loop stops as soon as the task is cancelled, and the task returns whether
		 * any entry changed.
		 */
		Audio71219 owner;

		/**
		 * Both flags come from CacheSettings: the first is whether the cache is enabled, the
		 * second whether auto-download is enabled.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist ownerPlaylist = owner.playlist;
			boolean updated = false;
			if (ownerPlaylist != null && owner.audioCacheService != null) {
				boolean isWiFiConnected = CacheSettings.isCacheEnabled();
				boolean isMobileConnected = CacheSettings.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					boolean isCurrentList = owner.playlist.matches(owner.audioService.getPlaylist());
					// Outside the playing list, the current-track test compares against an empty
					// item instead of the service's item.
					AudioItem currentItem = (isCurrentList ? owner.audioService.getCurrentItem() : AudioItem.empty());
					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String trackUri = audioItem.uri;
						boolean isCurrentTrack = audioItem.isSameAs(currentItem);

						if (owner.audioCacheService.contains(trackUri)) {
							CacheItem cacheItem = owner.audioCacheService.getItem(trackUri);
							// An entry marked downloaded stays so only while the cache is enabled
							// and its file still exists.
							if (cacheItem.downloaded) {
								// Make sure the externally cached file is still there
								if (!(isWiFiConnected && owner.isCachedFile(cacheItem.fileName))) {
									owner.audioCacheService.setDownloaded(trackUri, false);
									updated = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// A DOWNLOADED entry is promoted to externally cached when its
								// file is found while the cache is enabled. Otherwise it is reset
								// to NONE, so it never stays DOWNLOADED after a sync.
								if (isWiFiConnected && owner.isCachedFile(cacheItem.fileName)) {
									owner.audioCacheService.setDownloaded(trackUri, true);
								} else {
									owner.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
								}
								updated = true;
							}

							// The state read before any of the updates above is used here.
							CacheItem.CacheState state = cacheItem.state;
							// Queued downloads are started only while auto-download is on, and
							// only for remote, non-live tracks.
							if (isMobileConnected && state == CacheItem.CacheState.QUEUED) {
								// Auto-download starts queued entries only for remote items that
								// are not live streams.
								if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
									owner.audioCacheService.downloadSimple(audioItem.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!isCurrentList || !isCurrentTrack)) {
								// A playing or streaming mark left on a track the service is not
								// on is turned into STOPPED.
								owner.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
								updated = true;
							}
						}

						// The track the service is on gets STREAMING or PLAYING while playing, or
						// PAUSED while paused; any other service state leaves its entry unchanged.
						if (isCurrentList && isCurrentTrack) {
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									owner.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
								} else {
									owner.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
								}
								updated = true;
							} else if (owner.audioService.isPaused()) {
								owner.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
								updated = true;
							}
						}
					}
				} else {
					// Without a service only the file checks run; the player-state marks are left
					// unchanged.
					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String trackUri = audioItem.uri;
						if (owner.audioCacheService.contains(trackUri)) {
							CacheItem cacheItem = owner.audioCacheService.getItem(trackUri);
							// A downloaded entry whose file is present with the cache enabled is
							// skipped without counting as a change.
							if (cacheItem.downloaded) {
								if (isWiFiConnected && owner.isCachedFile(cacheItem.fileName)) {
									continue;
								}
								owner.audioCacheService.setDownloaded(trackUri, false);
							} else {
								// Entries that are neither downloaded nor DOWNLOADED are skipped.
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (isWiFiConnected && owner.isCachedFile(cacheItem.fileName)) {
									owner.audioCacheService.setDownloaded(trackUri, true);
								} else {
									owner.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
								}
							}
							updated = true;
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService cacheService = owner.audioCacheService;
			}
			return updated;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the UI thread, and redraws the rows only when the task was not cancelled and an
		 * entry changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			if (!isCancelled() && updated && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}

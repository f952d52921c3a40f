/*
 * Shows one playlist of audio tracks in a RecyclerView with player controls, and passes playback,
 * caching and ringtone requests to services, either through intents or through direct service
 * calls. onCreate either builds the playlist from resource arrays or asks
 * Audio71249_PlaylistManager to load or expand it. onStart binds AudioService and registers local
 * broadcast receivers, and onStop undoes both. Broadcasts from the playlist manager replace the
 * playlist field and hand it to the service, while AudioService broadcasts drive the seek bar,
 * title, play/pause buttons and the blinking time, but only when the service playlist matches the
 * UI playlist. Shuffle and repeat modes persist in shared preferences, and a ringtone request
 * waits in pendingType and pendingPosition while permission prompts are open.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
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
 * Acts as the click listener for the player buttons. It is also the item-click and context-menu
 * listener that PlaylistAdapter calls for rows. onCreate registers it with each control it finds,
 * and refreshPlaylistView passes it to the adapter.
 */
public class Audio71249 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	// Ringtone types, also used as permission request codes
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
	/**
	 * Values 1 to 3 are translated to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and
	 * TYPE_ALARM in both setRingtoneWithPermission and onRequestPermissionsResult. A new type
	 * therefore needs a case in both switches and a request code that does not collide with other
	 * permission requests.
	 */
	private static final int RINGTONE_TYPE_ALARM = 3;

	// Dialog ids
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog. The
	 * progress dialog shows while metadata is fetched, and showTrackInfo removes it and shows the
	 * info dialog.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Context menu groups
	private static final int CONTEXT_RINGTONE = 1;
	/**
	 * In the item context menu, the group id selects the action and the item id is the playlist
	 * position, which onContextItemSelected reads back with getItemId.
	 */
	private static final int CONTEXT_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_ALARM_SOUND = 3;
	private static final int CONTEXT_SHARE = 4;
	private static final int CONTEXT_TRACK_INFO = 6;
	private static final int CONTEXT_STREAM_AND_CACHE = 11;
	private static final int CONTEXT_CACHE = 12;
	private static final int CONTEXT_CANCEL_CACHE = 13;
	private static final int CONTEXT_PLAY = 14;
	private static final int CONTEXT_PLAY_NOW = 15;
	private static final int CONTEXT_PAUSE = 16;
	private static final int CONTEXT_STOP = 17;
	private static final int CONTEXT_RESET_POSITION = 18;
	private static final int CONTEXT_UNCACHE = 19;

	/**
	 * Request code for the system write-settings screen. onActivityResult matches on it and checks
	 * the permission again instead of using the result code.
	 */
	private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	private static boolean enabled = true;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio71249_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	private static String getEventName() {
		// "Audio".toLowerCase() gives "audio", so the result is the fixed name "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Vibrant swatch color from onToolbarSwatchReady, applied as the background of the player
	 * controls.
	 */
	private int toolbarSwatchColor;
	/**
	 * Stays -1 until onCreate fills it with the app-name resource id. The share actions use that
	 * name as fallback text when no track text is available.
	 */
	int shareSourceId = -1;

	/**
	 * Set from the binder in playerConnection and cleared in onDestroy. onServiceDisconnected
	 * clears only serviceBound, so this reference can outlive the binding, and playTrack rebinds
	 * in that case.
	 */
	private AudioService audioService;
	/**
	 * Last text given to setTrackTitle. It is compared with the no_track string to decide whether
	 * a new title may replace it, and it is kept in the saved instance state.
	 */
	private String statusText;
	/**
	 * A ringtone request held while a permission dialog or the write-settings screen is open. A
	 * value of -1 in both fields means nothing is pending, and the grant, deny and cancel paths
	 * reset them.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * Null until cacheConnection connects. While it is null, the cache context actions send
	 * intents to AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and dropped in onStop. The task checks isCancelled between playlist items.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated in onCreateDialog for the track info dialog, filled in onPrepareDialog, and read in
	 * onSaveInstanceState for the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Contents of the track info dialog and its scroll offset. showTrackInfo writes them, and they
	 * round-trip through the saved instance state so the dialog can be refilled after recreation.
	 */
	int infoScrollY;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * Track whose metadata is being fetched. A non-null value in the saved state makes onCreate
	 * treat the info lookup as still in progress. showTrackInfo and cancellation clear it.
	 */
	AudioItem pendingInfoItem;
	/**
	 * The running metadata task. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * URL compared in isNewFailedUrl so that a stream info query is not repeated for it. It is
	 * kept in the saved state.
	 */
	volatile String lastFailedUrl;
	/**
	 * True when the playlist comes from the playlist manager rather than fixed resources. It
	 * decides whether the refresh action appears, whether onStop saves the playlist, and whether
	 * onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * True on a fresh start that did not come from the notification. The first refreshPlaylistView
	 * or service connection that has both a playlist and a service clears it, playing track 0 if
	 * nothing else is playing.
	 */
	private boolean startupAutoPlay;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item. When the item is missing,
	 * startRefreshAnimation only records refreshAnimating, and onCreateOptionsMenu starts the
	 * animation later.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshAnimating;
	/**
	 * Whether the options menu keeps the refresh item. It is set for expandable playlists and kept
	 * in the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open; its OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * UI copy of the playlist. onServiceConnected replaces it with the service's own instance when
	 * the two match, so both then share one object.
	 */
	private Playlist playlist;
	private CacheSession playlistSyncer;
	/**
	 * Views cached lazily by the setters. onStop nulls seekBar and trackTitleView, so the next use
	 * looks them up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null; // Toast instance re-used to prevent backlog
	/**
	 * ARGB 0xdfffffff is white at alpha 0xdf, which is 223 of 255 or about 87% opacity.
	 * applyThemeColor overwrites these when a theme or swatch color is known.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * Switches for the ringtone, notification, alarm and share context entries. Each is checked
	 * both when the menu is built and when the action runs. shareInMenu decides whether share
	 * appears in the options menu.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareInMenu = true;

	/**
	 * serviceBound is true between onServiceConnected and unbinding or disconnection.
	 * serviceStartRequested records that bindService has been called since the last onStop, so
	 * onStart does not bind twice. onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	/**
	 * Visibility that the blink timer applies on its next tick.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Created together with the activity on the UI thread, so metadata callbacks post dialog work
	 * through it.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Display rotation captured in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra on a fresh start, and -1 otherwise.
	 * It is cleared once it has been considered for playback.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Builds the share text for a track: the title, then any of artist, album and year in
	 * parentheses joined by ", ", then the URI for remote tracks. For example, title "Intro", no
	 * artist, album "Live" and year "1999" give "Intro (Live, 1999)". A track with no title uses
	 * just its URI, without metadata or a remote suffix. A null track passes an empty name to the
	 * listening_to format.
	 */
	private String buildListeningText(AudioItem track) {
		String trackName = "";

		if (track != null) {
			String name = track.title;

			if (name != null && name.length() > 0) {
				trackName = name;

				// Name, artist, album, year
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Parentheses are added only when at least one part exists, and each ", " sits
				// between two present parts.
				if (hasArtist || hasAlbum || hasYear) {
					trackName += " (";

					if (hasArtist) {
						trackName += artist;

						if (hasAlbum) {
							trackName += ", " + album;
						}

						if (hasYear) {
							trackName += ", " + year;
						}
					} else {
						if (hasAlbum) {
							trackName += album;

							if (hasYear) {
								trackName += ", " + year;
							}
						} else if (hasYear) {
							trackName += year;
						}
					}

					trackName += ")";
				}

				// Append the online url if the track is online
				if (track.isRemote()) {
					// Remote tracks get their URI appended after a space.
					String sep = "";

					if (trackName.length() > 0) {
						sep = " ";
					}

					trackName += sep + track.uri;
				}
			} else {
				String trackUrl = track.uri;
				if (trackUrl != null && trackUrl.length() > 0) {
					trackName = track.uri;
				}
			}
		}

		return getString(R.string.listening_to, trackName);
	}

	/**
	 * First step of setting a sound that needs external storage. With WRITE_EXTERNAL_STORAGE
	 * already granted it sets the sound at once. Otherwise it requests the permission with the
	 * ringtone type as request code, first showing a rationale dialog when the platform says one
	 * is due, and onRequestPermissionsResult finishes the job.
	 */
	private void setRingtoneWithPermission(final int type, final int position) {
		// Stored before the check so the rationale dialog's listener and the permission callback
		// can still find the request.
		pendingType = type;
		pendingPosition = position;

		// Check if we have permission to write the ringtone
		// If we don't then explain, and then ask permission

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// If the user confirms, the permission is requested with pendingType as the
				// request code, so onRequestPermissionsResult can tell which sound type was asked
				// for.
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface
						.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						switch (id) {
							case DialogInterface.BUTTON_POSITIVE:
								// Ask permission to write
								ActivityCompat.requestPermissions(
										Audio71249.this,
										new String[]{android.Manifest
												.permission.WRITE_EXTERNAL_STORAGE},
										pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining clears the request so a later permission result does
								// not act on it.
								pendingType = -1;
								pendingPosition = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface
						.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingPosition = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request),
						dialogClickListener, cancelListener);
			} else {
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// We already have permission to write the ringtone

			switch (type) {
				case RINGTONE_TYPE_RINGTONE:
					setRingtoneForItem(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case RINGTONE_TYPE_NOTIFICATION_SOUND:
					setRingtoneForItem(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case RINGTONE_TYPE_ALARM:
					setRingtoneForItem(position, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			// The request is finished here whether or not a type matched, so nothing is left
			// pending.
			pendingType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved Audio71249_playlist.json, passing maxAge
	 * in milliseconds. The answer comes back to PlaylistManagerReceiver as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast, and PLAYLIST_NOT_LOADED starts an expansion.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71249.PlaylistManager.action.LOAD",
				null, this, Audio71249_PlaylistManager.class);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
				"Audio71249_playlist.json");
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Called by the metadata callbacks with the item and its fetched metadata. The dialog work is
	 * posted to uiHandler so it runs on the UI thread even when the callback does not.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata trackMetadata) {
		// Update the metadata UI
		infoTask = null;
		// Cleared at once so a recreation or cancel in the meantime no longer sees a running
		// lookup.
		pendingInfoItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcastDescription;
					// If getting the additional shoutcast metadata failed, just show stream info
					if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
						// Metadata that is null or equal to TrackMetadata.empty() leaves the
						// stream section blank, and onPrepareDialog then hides it.
						shoutcastDescription = "";
						infoTitle = item.title;
					} else {
						// If there is a title, show the combined stream and shoutcast title
						String eol = System.getProperty("line.separator");

						// With a stream title, the dialog title becomes the item title, a blank
						// line, then the stream title, for example "Radio" + eol + eol + "Song".
						if (trackMetadata.getStreamTitle().length() > 0) {
							infoTitle = item.title + eol + eol + trackMetadata.getStreamTitle();
						} else {
							infoTitle = item.title;
						}

						// Builds five lines joined by the platform line separator: online or
						// offline status, current and unique listeners, peak listeners, max
						// listeners, and bitrate.
						shoutcastDescription = getString(trackMetadata.online != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline)
								+ eol
								+ getString(R.string.metadata_current_listeners, trackMetadata.currentListeners,
										trackMetadata.uniqueListeners)
								+ eol
								+ getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners)
								+ eol
								+ getString(R.string.metadata_max_listeners, trackMetadata.maxListeners)
								+ eol
								+ getString(R.string.metadata_bitrate, trackMetadata.bitrate);
					}

					infoShoutcast = shoutcastDescription;
					// Artist, album and year are cleared so values from a previous track do not
					// show; onPrepareDialog hides empty rows.
					infoAlbum = "";
					infoArtist = "";
					infoYear = "";

					// Show any track comments/description
					infoDescription = item.description;
					infoScrollY = 0;

					showingTrackInfo = true;
					// showDialog creates the dialog once through onCreateDialog and then runs
					// onPrepareDialog, which copies these fields into the views.
					showDialog(DIALOG_TRACK_INFO);

					isNewFailedUrl(item.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null URL that differs from lastFailedUrl. A null URL gives false, so
	 * onPrepareDialog skips the stream query and shows empty metadata.
	 */
	private boolean isNewFailedUrl(final String baseUrl) {
		return (baseUrl != null && !baseUrl.equals(lastFailedUrl));
	}

	/**
	 * False when the cache service is not connected or the name is null or empty. Otherwise it
	 * checks whether a file exists at the cache service's path for that name.
	 */
	private boolean isCachedFileOnDisk(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Used on Android M and later before the storage step, when the app may not change system
	 * settings. After the user confirms, it opens the system screen for this package, and the same
	 * pending request resumes in onActivityResult.
	 */
	private void requestWriteSettingsPermission(final int type, final int position) {
		pendingType = type;
		pendingPosition = position;

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				switch (id) {
					case DialogInterface.BUTTON_POSITIVE:
						// Ask permission to change system settings
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: URI makes the settings screen open on this app's entry.
						intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
						startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingPosition = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingPosition = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), dialogClickListener, cancelListener);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {
		switch (requestCode)  {
			// The result code is not used; the permission is read again. When it is granted, the
			// pending request continues into the storage-permission step, which may prompt once
			// more.
			case REQUEST_PERMISSION_WRITE_SETTINGS:
				// Write settings permission granted?
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingPosition != -1) {
						setRingtoneWithPermission(pendingType, pendingPosition);
					}
				} else {
					pendingType = -1;
					pendingPosition = -1;
				}
				break;

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, result);
	}

	/**
	 * Finishes a storage-permission request started with a ringtone type as request code. An empty
	 * grantResults array means the request was cancelled. Other request codes go to the
	 * superclass, and in every branch the pending request is cleared afterwards.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_TYPE_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted, so set the sound
					setRingtoneForItem(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}

				break;

			case RINGTONE_TYPE_NOTIFICATION_SOUND:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted, so set the sound
					setRingtoneForItem(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;

			case RINGTONE_TYPE_ALARM:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted, so set the sound
					setRingtoneForItem(pendingPosition, RingtoneManager.TYPE_ALARM);
				}

				break;

			default:
				// Pass request to the super class
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// pendingPosition is read in the switch above before this reset, so the order matters.
		pendingType = -1;
		pendingPosition = -1;
	}

	/**
	 * Before API 23 there is no runtime write-settings permission, so the method reports true.
	 */
	private boolean canWriteSettings() {
		boolean hasPermission = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			hasPermission = Settings.System.canWrite(this);
		}

		return hasPermission;
	}

	/**
	 * One listener serves both buttons and tells them apart by the BUTTON_POSITIVE or
	 * BUTTON_NEGATIVE id. Dismissing the dialog by cancelling reaches only cancelListener.
	 */
	private void showConfirmDialog(final String message, DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Null or empty messages are ignored. One Toast is created on first use and reused, so a new
	 * message replaces the shown text instead of queuing behind it.
	 */
	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				// Initial toast
				toast = Toast.makeText(Audio71249.this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * SHUFFLE only switches the tint to activeColor and keeps the current drawable. SEQUENTIAL and
	 * any other mode reset the icon and use inactiveColor.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
		// Use the active color if shuffle is on, or the inactive color otherwise
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to the UI playlist and then the service playlist, updates the
	 * indicator, stores the mode under PLAYLIST_MODE and optionally toasts toastDesc. The UI
	 * playlist is shuffled first, so the order comparison below sees its new order.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastDesc) {
		// Update the UI playlist
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Update the service playlist
		Playlist oldPlaylist = null;

		if (audioService != null) {
			oldPlaylist = audioService.getPlaylist();
		}

		if (oldPlaylist != null) {
			oldPlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Shuffle the service playlist only if it is different from the UI playlist
				if ((playlist == null) || !oldPlaylist.hasSameOrder(playlist)) {
					oldPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Save the playlist mode in our prefs so that it can be restored
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				// The enum name is stored and later parsed with valueOf, so renaming a ShuffleMode
				// constant would make loadSavedShuffleMode throw IllegalArgumentException for
				// older saved values.
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes the preference synchronously on the calling thread.
				edit.commit();
			}
		}

		// Toast the mode name
		if (toastDesc != null && toastDesc.length() > 0) {
			showToast(toastDesc);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon. ALL_TRACKS and ONE_TRACK are tinted with activeColor,
	 * while OFF and unknown modes use the plain icon with inactiveColor.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
		// Use the active or inactive color depending on which repeat mode is active
		ImageView repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			switch (mode) {
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(
							ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Same pattern as setShuffleMode, for repeat: the service first, then the UI playlist, the
	 * indicator, the REPEAT_MODE preference and an optional toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastDesc) {
		// Update the repeat mode of the service
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		// Update the repeat mode of the ui
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		// Save the repeat mode in our prefs so that it can be restored
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}

		// Toast the mode name
		if (toastDesc != null && toastDesc.length() > 0) {
			showToast(toastDesc);
		}
	}

	/**
	 * Exactly one of play and pause ends up visible. Pause shows only when isPlaying is true and
	 * the service is playing this activity's playlist; play shows otherwise. Each button is looked
	 * up if it is not cached yet.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean play = false;

		if (isPlaying && isPlayingCurrentPlaylist()) {
			play = true;
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			if (play) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (play) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets activeColor and inactiveColor and tints the controls. A color of -1 means no custom
	 * color: the toolbar theme's primary color is used when a theme is set, and otherwise
	 * activeColor keeps its previous value. inactiveColor equals activeColor unless a theme exists
	 * to derive it from.
	 */
	private void applyThemeColor(int color) {
		// If a custom color was not set, check for a theme toolbar color
		if (color == -1) {
			final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
				activeColor = color;
			}
		} else {
			activeColor = color;
		}

		inactiveColor = activeColor;

		// Derive the inactive color from the active color.
		// Only do this if there is a theme set
		final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}

		ImageView playButton = findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleTextView = findViewById(R.id.track_title);
		if (trackTitleTextView != null) {
			trackTitleTextView.setTextColor(activeColor);
		}

		TextView timeCurrentTextView = findViewById(R.id.time_current);
		if (timeCurrentTextView != null) {
			timeCurrentTextView.setTextColor(activeColor);
		}

		ImageView prevImageView = findViewById(R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView nextImageView = findViewById(R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		// The shuffle and repeat indicators start with the inactive tint here;
		// updateShuffleIndicator and updateRepeatIndicator apply the tint for the current mode.
		ImageView shuffleImageView = findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			shuffleImageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatImageView = findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			repeatImageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotalTextView = findViewById(R.id.time_total);
		if (timeTotalTextView != null) {
			timeTotalTextView.setTextColor(activeColor);
		}
	}

	/**
	 * Validates the request and hands the item to SetRingtoneService. External storage must be
	 * mounted, the playlist and position must be valid, and the item must not be a live stream; a
	 * plain ringtone also needs telephony. Each failure shows a long toast instead.
	 */
	private void setRingtoneForItem(int position, int type) {
		if (isExternalStorageMounted()) {
			// External storage is available
			if (playlist != null) {
				AudioItem selectedItem = null;

				if (playlist.isValidIndex(position)) {
					selectedItem = playlist.getItem(position);
				}

				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						// Can't set a live stream as the ringtone
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (hasTelephony() == false && type == RingtoneManager.TYPE_RINGTONE) {
						// Can't set a ringtone on a device without phone
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", selectedItem);
						// The playlist folder and the RingtoneManager type are sent along with the
						// item.
						intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", type);

						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Makes position current in the UI playlist and gives that playlist to the service with
	 * startIndex 0 and auto-start off. It then sends the play action with TRACK_INDEX. The item is
	 * read from the adapter only to confirm that the row exists, and nothing happens without a
	 * service reference.
	 */
	private void playTrack(int position) {
		// Set the playlist position
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// Play the selected track
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}

		if (item != null) {
			if (audioService != null) {
				// Set the playlist into the AudioService
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);

				// Send the intent to play the specified track
				Intent intent = new Intent(audioService.getPlayAction(), null,
											Audio71249.this, audioService.getClass());
				intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", position);
				startService(intent);
				// Forces setTrackTitle to look up the title view again.
				trackTitleView = null;

				// Bind to the AudioService if not already bound
				if (serviceBound == false) {
					// audioService stays set after onServiceDisconnected clears serviceBound, so
					// this branch rebinds with the play intent and onServiceConnected refreshes
					// the player. When the service is still bound, the UI is refreshed directly.
					serviceStartRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					// Service is bound, so refresh the player UI
					refreshPlayerUi();
				}
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
	 * other value. The callers here pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	private String getSoundTypeName(int soundType) {
		int resId = R.string.alarm_sound;

		switch (soundType) {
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
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
		}

		return getString(resId);
	}

	/**
	 * statusText is recorded even when the view is not found, so the saved state and the no_track
	 * checks see the latest title.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * The expander's playlist is handed over through a static setter before the service starts, so
	 * the manager finds it when the intent arrives. id must match the one used in onCreate.
	 */
	private void startPlaylistExpand() {
		// Build an intent to make the playlist manager instantiate and expand the playlist
		Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71249.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio71249_PlaylistManager.class);
		// The expander is seeded with the playlist id, the current shuffle and repeat modes, and
		// this activity's class name.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio71249/playlist_496147_504518_71249";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio71249_PlaylistManager.setCurrentPlaylist(expander.build());

		// The manager gets the resource array ids for files, titles, descriptions and types, plus
		// the same JSON file name that loadPlaylist reads. SAVE_AFTER_EXPANDING asks it to write
		// the result there. Completion arrives as PLAYLIST_EXPANDED or as an ERROR broadcast;
		// PLAYLIST_EXPANDED stops the refresh animation, and ERROR stops it only for
		// ERROR_EXPANDING.
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio71249_track_files);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio71249_track_titles);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio71249_track_descriptions);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio71249_track_types);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
				"Audio71249_playlist.json");
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Show the refresh animation, or defer it until the menu item is ready
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use, with this activity as item-click and context-menu
	 * listener, and otherwise swaps the playlist into the existing adapter. It then restores the
	 * scroll position and handles any pending auto-play.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		// If the adapter is null, create it, otherwise just update data
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio71249));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// This needs to be after setAdapter, since that is when it is applied
		restoreListPosition();

		// If playlist is ready, check for additional tasks
		if (playlist != null && audioService != null) {
			// Auto-play needs both a playlist and a service, and autoPlayTrack takes priority over
			// startupAutoPlay. Either one plays only when the service is stopped, or when it is
			// paused on a different playlist; a pause on this same playlist keeps its position.
			// Without a service nothing is consumed, and onServiceConnected repeats the check.
			if (autoPlayTrack >= 0) {
				boolean playlistChanged = playlist.matches(audioService.getPlaylist()) ? false : true;

				if (audioService.isStopped() || // Nothing playing
						(audioService.isPaused() && // Not playing but paused
								// but playlist has changed - otherwise current track position was already preserved
								playlistChanged == true)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (startupAutoPlay) {
				boolean playlistChanged = playlist.matches(audioService.getPlaylist()) ? false : true;

				if (audioService.isStopped() || (audioService.isPaused() && playlistChanged == true)) {
					playTrack(0);
				}
			} else {
				return;
			}

			// Cleared after either auto-play branch so the first-track start happens once.
			startupAutoPlay = false;
		}
	}

	/**
	 * Named preferences file for the shuffle and repeat modes. It is separate from the
	 * activity-private getPreferences file that holds the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity",
				Context.MODE_PRIVATE);
	}

	private void restoreListPosition() {

		// Restore the list scroll index
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Scrolls back to the first fully visible row stored by saveListPosition, or to the
			// top when nothing was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row; NO_POSITION, returned when no row is fully visible,
	 * becomes 0. The playlist's playback state name and current index go into the same file.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			// Get the index of the list view
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}

			// Save the list position
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", listIndex);

					// Save the player state and current track index
					if (playlist != null) {
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}

					edit.commit();
				}
			}
		}
	}

	/**
	 * The saved preference wins. The playlist, service and OFF fallbacks apply only when
	 * loadSavedRepeatMode returns null, which happens only without a preferences object. A mode
	 * that was never saved reads as OFF through the preference default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// Restore the repeat mode from preferences, the playlist or the service
		Playlist.RepeatMode mode = loadSavedRepeatMode();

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
	 * Same order as getRepeatMode; a shuffle mode that was never saved reads as SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// Restore the shuffle mode from preferences, the playlist or the service
		Playlist.ShuffleMode mode = loadSavedShuffleMode();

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
	 * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name()))
				: null;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode name.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	/**
	 * True only when a service reference exists, this activity has a playlist, and that playlist
	 * matches the service's playlist. The service's playlist may be null and is passed to matches
	 * as is.
	 */
	private boolean isPlayingCurrentPlaylist() {
		Playlist uiPlaylist = null;
		Playlist servicePlaylist = null;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (playlist != null) {
			uiPlaylist = playlist;
		}

		return (audioService != null &&
				uiPlaylist != null &&
				uiPlaylist.matches(servicePlaylist));
	}

	/**
	 * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE reports false,
	 * which hides the ringtone entry and blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		boolean hasPhone = false;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
			hasPhone = true;
		}

		return hasPhone;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view when the menu exists. Otherwise refreshAnimating
	 * records the request and onCreateOptionsMenu starts the animation. The flag is also saved in
	 * instance state, so a recreated activity resumes the animation.
	 */
	private void startRefreshAnimation() {
		boolean animNeeded = true;

		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			animNeeded = false;
		}

		refreshAnimating = animNeeded;
	}

	/**
	 * Collapses the action view if present and clears any deferred start.
	 */
	private void stopRefreshAnimation() {
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshAnimating = false;
	}

	/**
	 * Rebuilds the player area from the service. When the service plays this playlist, the seek
	 * bar gets the track duration as its max plus the current position, the title is filled only
	 * if none is shown yet, and the once-a-second updater is scheduled while playing. Otherwise
	 * everything resets to 0:00, the no_track title and a disabled seek bar.
	 */
	private void refreshPlayerUi() {
		// Looked up each time because onStop clears the cached reference.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// A title already set by a broadcast is kept. The service's now-playing text
					// replaces it only when the view is missing, there is no status, or the
					// no_track text is shown.
					if (trackTitleView == null ||
							statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seekPos = audioService.getCurrentPosition();
					// -1 means the service has no position, which is shown as 0:00.
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int totalPos = audioService.getDuration();
					if (totalPos != -1) {
						setTotalTimeText(TimeFormatter.format(totalPos));
					} else {
						setTotalTimeText("0:00");
					}

					// Update the progress each second
					if (audioService.isPlaying()) {
						// postDelayed on the seek bar starts the progressUpdater chain, which
						// reschedules itself while playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only changes made by the user seek. setProgress calls from the updater and the
				// broadcasts arrive with fromUser false and are ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}

								// Update the displayed time even it we aren't playing the current
								// list so that the user can see the effect
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Do nothing
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Do nothing
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				// Stop the time blinking and show the current time
				startTimeBlink();

				// Update the UI to show it is not playing
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// The adapter is told to redraw so the rows drop their playing state.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The playlist is handed over through the manager's static setter before the SAVE intent is
	 * sent, the same handoff that startPlaylistExpand uses. The manager answers with
	 * PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71249.PlaylistManager.action.SAVE",
				null, this, Audio71249_PlaylistManager.class);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
				"Audio71249_playlist.json");
		Audio71249_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stops the blink timer and leaves the current time visible. It does nothing if either the
	 * timer or the cached time view is missing.
	 */
	private void startTimeBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs on the UI thread once a second. It copies the service position into the seek bar and
	 * time text and reposts itself while the service is playing. The chain ends when playback
	 * pauses or stops, when the service reference is gone, or when onStop has nulled seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPos = audioService.getCurrentPosition();

					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(seekPos);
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
	 * On connection the service is taken from the binder, the player is refreshed, and blinking
	 * starts if this playlist is paused. The playlists are then reconciled: an empty service
	 * playlist receives ours, while a matching one replaces ours so both refer to the same object.
	 * Pending auto-play is resolved next, and the indicators are synced last.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			refreshPlayerUi();

			// Start the time blinking if playback of the current playlist is paused
			if (audioService != null) {
				if ((isPlayingCurrentPlaylist()) &&
						(audioService.getState() == AudioService.PlaybackState.Paused)) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();

				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					// Sync the audio service playlist with ours
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else {
					// Use the playlist from the audio service
					if (playlist.matches(audioServicePlaylist)) {
						// Adopting the service instance keeps the index and playback state in one
						// object, and the adapter is switched to it.
						playlist = audioServicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				}

				// Play the auto-play track, or the first track on a fresh start, only when nothing
				// plays or the service is paused on another playlist
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					// Both flags are cleared whether or not playback started, so a later
					// refreshPlaylistView does not start a track again.
					autoPlayTrack = -1;
					startupAutoPlay = false;
				} else if (startupAutoPlay) {
					if (canAutoPlay) {
						playTrack(0);
					}
					startupAutoPlay = false;
				}
			}


			// Synchronize the shuffle and repeat indicator states
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the bound flag is cleared; the audioService reference stays until onDestroy.
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			cacheService.load("audio_cache.dat");
			cacheService.mergeAndDelete("Audio71249_cache.dat");
		}

		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			playlistSyncer = null;
		}
	};

	// Toggles the visibility of the current time while blinking
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick applies timeBlinkVisible and then inverts it. Starting from false, the
			// time turns invisible, becomes visible on the next tick, and so on.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Negative positions come from the header and footer rows and are ignored. A real row starts
	 * playback through playTrack.
	 */
	@Override
	public void onItemClick(int position) {

		// Ignore clicks on the list header and footer
		if (position < 0) {
			return;
		}

		playTrack(position);

		// Report play song event
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id is the row position and its group id is the action, which
	 * onContextItemSelected decodes. A null item still gets the sound and share entries under a
	 * generic header. The ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);

				if (item != null) {
					contextMenu.setHeaderTitle(item.title);
					contextMenu.add(CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
				} else {
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneMenuEnabled && hasTelephony()) {
					contextMenu.add(CONTEXT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				}

				if (notificationMenuEnabled) {
					contextMenu.add(CONTEXT_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
				}

				if (alarmMenuEnabled) {
					contextMenu.add(CONTEXT_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareMenuEnabled) {
					contextMenu.add(CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Receives the playlist manager's local broadcasts. A loaded or expanded playlist replaces the
	 * playlist field and is synced into the service, a failed load starts an expansion, and an
	 * expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			PlaylistStatus status;
			String action = intent.getAction();

			// For PLAYLIST_LOADED, currentIsPlaying is computed against the old playlist before it
			// is replaced. It is true when the service has no playlist yet or plays the one being
			// replaced.
			if ("com.pridetia.quranaudiolengkap30juz.Audio71249.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Check whether the service is using this playlist
				boolean currentIsPlaying = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().matches(playlist));

				// Save the current repeat and shuffle modes before changing the playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the playlist from the service
				Playlist loadedPlaylist = Audio71249_PlaylistManager.getCurrentPlaylist();
				// The manager hands the playlist back through its static getter rather than the
				// intent; nothing changes if the getter returns null.
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Choose the track that will be set to the current track
					syncTrackToService(playlist);
					refreshPlaylistView();

					// Synchronize the shuffle and repeat indicator states
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Only the loaded case saves here; the expansion path already asked the
					// manager to save through SAVE_AFTER_EXPANDING.
					savePlaylist();

					// A service that was on the old playlist switches to the new one, so later
					// service broadcasts match this activity's playlist.
					if (currentIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlayerUi();

					// Start the time blinking if playback of the current playlist is paused
					if (audioService != null) {
						if ((isPlayingCurrentPlaylist()) &&
								(audioService.getState() == AudioService.PlaybackState.Paused)) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.pridetia.quranaudiolengkap30juz.Audio71249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Start the expander
				startPlaylistExpand();
			} else if ("com.pridetia.quranaudiolengkap30juz.Audio71249.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Check whether the service is using this playlist
				boolean currentIsPlaying = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().matches(playlist));

				// Save the current repeat and shuffle modes before changing the playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the playlist from the service
				Playlist loadedPlaylist = Audio71249_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Choose the track that will be set to the current track
					syncTrackToService(playlist);
					refreshPlaylistView();

					// Synchronize the shuffle and repeat indicator states
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (currentIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Stops the animation even when no playlist came back.
				stopRefreshAnimation();
			} else if ("com.pridetia.quranaudiolengkap30juz.Audio71249.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.pridetia.quranaudiolengkap30juz.Audio71249.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");

				if (statusStr != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					status = PlaylistStatus.valueOf(statusStr);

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

		/**
		 * Hands newPlaylist to the service while keeping the service's current track selected in
		 * it. It is called after the playlist field has been set to newPlaylist, so the isEqualTo
		 * check compares the service playlist with the new one. A service playing a non-matching
		 * playlist is left untouched, and when the service has no playlist the new one is simply
		 * installed.
		 */
		private void syncTrackToService(Playlist newPlaylist) {
			if ((audioService != null) && (newPlaylist != null)) {
				// Get the service playlist
				Playlist oldPlaylist = audioService.getPlaylist();
				if (oldPlaylist != null) {
					Playlist.prepare();

					if (!oldPlaylist.isEqualTo(playlist)) {
						// Leave the service untouched if it plays another playlist
						if (!oldPlaylist.matches(newPlaylist)) {
							return;
						}

						// Try to get the track index from the old playlist
						int fromIndex = oldPlaylist.getCurrentIndex();

						// If it is invalid or it refers to a different track, look up the
						// service's current track in the new playlist
						if (fromIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(fromIndex),
								audioService.getCurrentItem())) {
							// Example: the old index is -1 and the service's current item is found
							// in the new list at index 4, so index 4 becomes current. When the
							// item itself is not found, indexOfUri tries its URI.
							AudioItem currentItem = audioService.getCurrentItem();
							if (currentItem != null) {
								fromIndex = newPlaylist.indexOf(currentItem);
								if (fromIndex == -1) {
									fromIndex = newPlaylist.indexOfUri(currentItem.uri);
								}
							} else {
								fromIndex = -1;
							}
						}

						// If we have a valid index, set index to the new playlist
						if (newPlaylist.isValidIndex(fromIndex)) {
							newPlaylist.setCurrentIndex(fromIndex);
						}
					}

					// Copy the player state from the service
					newPlaylist.playbackState = audioService.getState();
				}

				// The service receives newPlaylist with startIndex 0, both when it had no playlist
				// and when the playlists matched. In the matching case the service's playback
				// state was first copied into newPlaylist.
				audioService.setPlaylist(newPlaylist);
				audioService.startIndex = 0;
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * Updates the player area from AudioService broadcasts, but only while the service is playing
	 * this activity's playlist. Broadcasts about another playlist are dropped before any handling.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
				intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

				// valueOf throws IllegalArgumentException on a name that is not a PlaybackState
				// constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

				switch (state) {
					case Preparing:
						// Preparing already shows the pause button and a zeroed position, so the
						// controls respond before audio starts.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						// Stop the time blinking
						startTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;

					// Paused shows play and makes the current time blink until playback resumes or
					// stops.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinkTimer != null) {
							blinkTimer.start();
						}

						break;

					// Playing does a full refresh, which also restarts the once-a-second progress
					// updates.
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);

						// Stop the time text from blinking since playback has been started
						startTimeBlink();

						break;

					// Stopped resets the position and buttons, and clears the title unless it
					// already shows no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						// Stop the time blinking
						startTimeBlink();
						if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
							setTrackTitle("");
						}

						break;

					default:
						break;
				}

				// Update the UI to show the playback state
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Each state change redraws the rows so their states follow the service.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek position extra defaults to 0 when it is missing.
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
			} else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String songTitle = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");

				// An empty text becomes no_track. A non-empty text is blanked while the service is
				// stopped, unless no_track is already shown.
				if (songTitle == null || songTitle.length() == 0) {
					songTitle = getString(R.string.no_track);
				} else {
					// See if the audio service is playing
					if (audioService != null) {
						// If it's stopped and this isn't the 'no_track' string, clear the now
						// playing text
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if ((statusText != null) &&
								(statusText.equals(getString(R.string.no_track)) == false)) {
								songTitle = "";
							}
						}
					}
				}

				setTrackTitle(songTitle);
			} else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)) {
				// Do nothing
			} else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");

				// Errors are shown in the title area rather than in a toast.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Reconciles the cache service's entry for each playlist item with the files on disk and with
	 * what the service is playing, working off the UI thread. It redraws the list afterwards when
	 * anything changed. The playlist, both services and the list are all read through the activity
	 * field.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
		Audio71249 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;

			// Without a playlist or a connected cache service nothing is checked, and false is
			// returned.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean offlineCachingEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// If the audio service is playing the current playlist, get the current item
					Playlist audioServicePlaylist = activity.audioService.getPlaylist();
					boolean isPlayingCurrentPlaylist = activity.playlist.matches(
							audioServicePlaylist);
					// When the service plays another playlist, AudioItem.empty() is used instead
					// of null for the current item.
					AudioItem currentItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem()
							: AudioItem.empty();

					// Look through the playlist, and ensure all downloaded items are on disk
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						// Checked for each item, so cancel(true) from onStop ends the walk early.
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

							// Does the cache contain the item?
							if (activity.cacheService.contains(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);

								if (cacheItem.downloaded) {
									// Clear the downloaded flag if the file is not on disk
									boolean fileExists = cacheEnabled && activity.isCachedFileOnDisk(
											cacheItem.fileName) ? true : false;
									// && binds tighter than ?:, so fileExists is cacheEnabled &&
									// the file is on disk. With caching disabled, the downloaded
									// flag of each cached playlist item is cleared.
									if (fileExists == false) {
										activity.cacheService.setDownloaded(url, false);
										changed = true;
									}
								} else {
									// A DOWNLOADED state without the downloaded flag is settled by
									// the disk: the flag is set when the file exists, and the
									// state is reset to NONE when it does not.
									if (cacheItem.state ==
											CacheItem.CacheState.DOWNLOADED) {
										// Update the state depending on whether the file is on disk
										boolean fileExists = cacheEnabled && activity.isCachedFileOnDisk(
												cacheItem.fileName) ? true : false;
										if (fileExists) {
											// File is cached
											activity.cacheService.setDownloaded(url, true);
										} else {
											// Unable to find file
											activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;

								// With auto-download on, queued items are downloaded unless they
								// are live streams or not downloadable.
								if (offlineCachingEnabled && state == CacheItem.CacheState.QUEUED) {
									// Download queued items that are cacheable and not live streams
									if (item.isDownloadable() && item.type.isLiveStream() == false) {
										activity.cacheService.downloadSimple(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) {
									// Are we still playing this item, or are we playing a new item?
									if (isCurrentItem == false || isPlayingCurrentPlaylist == false) {
										// A PLAYING or STREAMING mark on an item that the service
										// no longer plays from this playlist becomes STOPPED.
										activity.cacheService.setStatus(url,
												CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// If this is the currently playing item, playing or streaming, update
							// its state
							if (isPlayingCurrentPlaylist && isCurrentItem) {
								// The current item gets STREAMING or PLAYING while the service
								// plays and PAUSED while it is paused. A stopped service leaves
								// the item's state alone.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url,
												CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(url,
												CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Iterate through the whole playlist, updating items that are no
					// longer on disk.
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;

							// Does the cache contain the item?
							if (activity.cacheService.contains(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);

								if (cacheItem.downloaded) {
									// Clear the downloaded flag if the file is not on disk
									boolean fileExists = cacheEnabled && activity.isCachedFileOnDisk(
											cacheItem.fileName) ? true : false;
									if (fileExists) {
										continue;
									}

									activity.cacheService.setDownloaded(url, false);
									changed = true;
								} else {
									if (cacheItem.state !=
											CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									// Update the state depending on whether the file is on disk
									boolean fileExists = cacheEnabled && activity.isCachedFileOnDisk(
											cacheItem.fileName) ? true : false;
									if (fileExists) {
										// File is cached
										activity.cacheService.setDownloaded(url, true);
									} else {
										// Unable to find file
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}

			// Boxed into a Boolean, which onPostExecute casts back.
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object resultObj) {
			Boolean changed = (Boolean) resultObj;
			// Redraws only when the task was not cancelled, something changed, and the list still
			// exists.
			if (isCancelled() == false && changed && activity.recyclerView != null) {
				// Update the view contents
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Sets up the controls and list, restores the saved dialog and refresh state, and decides
	 * auto-play from the launch intent. It then gets a playlist: directly from resources when the
	 * playlist cannot be expanded, and otherwise from the playlist manager, whose answer arrives
	 * later as a broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get the local broadcast manager, used to register and unregister receivers
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio71249_activity_title);

		// Inflate the player controls stub and attach onClick handler to its buttons
		ViewStub controlsStub = findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated view keeps the id from its own layout instead of
			// taking a new one.
			controlsStub.setInflatedId(View.NO_ID);

			View controlsView = controlsStub.inflate();
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = findViewById(R.id.prev);

		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(R.id.next);

		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// recyclerView is used elsewhere without null checks, so the layout must contain
		// R.id.recycler.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (shareSourceId == -1) {
			shareSourceId = AppInfo.getAppNameResId(this);
		}

		// Get the saved state data
		boolean gettingTrackInfo = false;

		if (savedInstanceState != null) {
			// An open info dialog and a saved pendingInfoItem both count as an info lookup in
			// progress, which later forces a zero age limit on the playlist load.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingInfoItem != null) {
				gettingTrackInfo = true;
			}

			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// The deferred refresh animation and the refresh-menu flags carry over, so
			// onCreateOptionsMenu restores them.
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// The AutoPlayTrack extra is honoured only on a fresh start, so recreation after
			// rotation does not replay it.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto start playback on a fresh start that doesn't come from the notification
		startupAutoPlay = savedInstanceState == null && !fromNotification;

		// Show the list
		if (Audio71249_PlaylistManager.isLoadingOrExpanding(this) == false) {
			// Check if the playlist can be expanded
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio71249_track_types,
					R.array.Audio71249_track_files);

			// Reached only when the manager is not already loading or expanding; otherwise its
			// running operation reports through the receivers registered in onStart. The load uses
			// 60 * 60 * 24 * 1000L, which is 86,400,000 ms or one day, as its age limit, or 0
			// while an info dialog is open or pending.
			if (playlistExpandable) {
				// Always show the refresh button if expandable playlist
				needRefreshAction = true;

				// Load the last valid playlist
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 60 * 60 * 24 * 1000L : 0);
			} else {
				// Build the playlist from the track resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// A non-expandable playlist is built synchronously from the four resource arrays,
				// with the same id, saved modes and owner class that startPlaylistExpand uses.
				expander.id = "Audio71249/playlist_496147_504518_71249";

				Playlist.PlaylistExpander loadedExpander = expander.fromResources(this, R.array.Audio71249_track_files,
						R.array.Audio71249_track_titles, R.array.Audio71249_track_descriptions,
						R.array.Audio71249_track_types);
				loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				loadedExpander.shuffleMode = getShuffleMode();
				loadedExpander.repeatMode = getRepeatMode();
				loadedExpander.ownerClassName = getClass().getName();
				playlist = loadedExpander.build();

				refreshPlaylistView();
			}
		} else {
			// Check if it can still be expanded
			if (savedInstanceState == null) {
				// Always show the refresh button if expandable playlist
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio71249_track_types,
						R.array.Audio71249_track_files);
			}

			// While the manager is busy, expandability was recomputed above only on a fresh start,
			// since recreation restores it from the saved state. An expansion in progress shows
			// the refresh animation.
			if (Audio71249_PlaylistManager.isExpanding(this)) {
				// An expansion is in progress, so display the refresh animation
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the ad into the content ad layout
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Initialize the toolbar default colors
		applyThemeColor(-1);
	}

	/**
	 * For the info dialog, copies the info fields into the view and hides the heading, divider and
	 * text of each empty field. For the progress dialog, starts the metadata task that fits
	 * pendingInfoItem: a stream query for live streams, an asset task for assets, and a file task
	 * otherwise. Each of those paths returns early, and without an item the progress dialog is
	 * closed.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String trackInfo = infoTitle;

					// A missing title falls back to track_has_no_title.
					if (trackInfo == null || trackInfo.length() == 0) {
						trackInfo = getString(R.string.track_has_no_title);
					}

					textView.setText(trackInfo);
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);
				if (infoArtist != null && infoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(infoArtist);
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
				textView = trackInfoView.findViewById(R.id.album_text);
				if (infoAlbum != null && infoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(infoAlbum);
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
				textView = trackInfoView.findViewById(R.id.year_text);
				if (infoYear != null && infoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(infoYear);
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
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (infoShoutcast != null && infoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(infoShoutcast);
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
				textView = trackInfoView.findViewById(R.id.description_text);
				if (infoDescription != null && infoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(infoDescription);
						textView.setVisibility(View.VISIBLE);

						// Restore the scroll position
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after the dialog has been laid out with
							// its new text.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, infoScrollY);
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
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem track = pendingInfoItem;

			if (track != null) {
				// A URL equal to lastFailedUrl is not queried again; the dialog shows at once with
				// empty metadata.
				if (track.type.isLiveStream()) {
					// Only query the stream info if the url did not fail before
					if (isNewFailedUrl(track.uri)) {
						pendingInfoItem = track;
						StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio71249MetadataListener(this, track));
						infoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{track.uri});
						return;
					}

					showTrackInfo(track, TrackMetadata.empty());
					return;
				}

				pendingInfoItem = track;
				TrackInfoCallback fileListener = new Audio71249TrackInfoLoadedCallback(this, track);

				if (track.isAsset()) {
					AssetMetadataTask assetMetadataTask = new AssetMetadataTask(fileListener);
					infoTask = assetMetadataTask;

					try {
						String fileName = track.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3", while a null
						// or empty folder opens "a.mp3".
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						pendingInfoItem = null;

						if (uiHandler != null) {
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(track, TrackMetadata.empty());
								}
							});
						}
						return;
					}
				}

				FileMetadataTask fileMetadataTask = new FileMetadataTask(fileListener);
				infoTask = fileMetadataTask;
				fileMetadataTask.execute(new String[]{track.uri});
				return;
			}

			// Nothing to get info for, so close the progress dialog
			if (uiHandler != null) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	/**
	 * Forces share into the action bar with its icon when shareInMenu is set, and removes it
	 * otherwise. The refresh item is kept only when needRefreshAction is set, and a deferred
	 * refresh animation starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareInMenu == true) {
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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs each time the menu opens and checks the submenu entries that match the current modes. A
	 * repeat mode not listed in the switch leaves repeat_mode_off selected.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Set the shuffle mode menu option
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem subMenuItem = subMenu.findItem((shuffleMode ==
						Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		// Set the repeat mode menu option
		item = menu.findItem(R.id.repeat_mode);

		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemID = R.id.repeat_mode_off;

				switch (repeatMode) {
					case ALL_TRACKS:
						itemID = R.id.repeat_mode_all;
						break;

					case OFF:
						itemID = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						itemID = R.id.repeat_mode_single;
						break;
				}

				MenuItem subMenuItem = subMenu.findItem(itemID);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Repeat entries need a playlist to count as handled. The shuffle entries change the mode but
	 * leave handled false, so the superclass also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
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

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// Share text is chosen in this order: the service's now-playing text plus any remote
			// URI, then the UI playlist's current item, then the app name.
			case R.id.share:
				// If audio is playing, include the stream
				String songName = "";

				// Add the current online stream track info if known
				if (audioService != null && audioService.hasTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null &&
							nowPlayingText.length() > 0 &&
							nowPlayingText.equals(getString(R.string.no_track)) == false) {
						songName = getString(R.string.listening_to, nowPlayingText);
					}

					// Add the url if the track is online
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (songName.length() > 0) {
							songName += " ";
						}

						songName += audioItem.uri;
					}
				} else if (playlist == null || playlist.getCurrentIndex() == -1) {
					// No current track
					songName = "";
				} else {
					songName = buildListeningText(playlist.getCurrentItem());
				}

				if (songName.length() == 0) {
					// Use the app name
					songName = getString(R.string.listening_to,
							AppInfo.getAppName(this, shareSourceId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, songName);

				startActivity(intent);
				handled = true;
				break;

			case R.id.refresh:
				// The list position is saved before the expansion replaces the playlist, and
				// refreshPlaylistView restores it afterwards.
				saveListPosition();
				startPlaylistExpand();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			case R.id.stop:
				// Send the intent to stop the service
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							Audio71249.this, audioService.getClass()));
				}

				handled = true;
				break;

		}

		if (!handled) {
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();

		if (id == R.id.play) {
			// The service gets the current UI playlist and is told to play its current index, or
			// index 0 when there is no playlist.
			if (audioService != null) {
				// Start the service playing
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				// Send the intent to start/resume playing the selected track
				Intent intent = new Intent(audioService.getPlayAction(), null,
						Audio71249.this, audioService.getClass());
				int index = 0;

				if (playlist != null) {
					index = playlist.getCurrentIndex();
				}

				intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", index);
				intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
				startService(intent);

				// Report play/resume event
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null,
						Audio71249.this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						Audio71249.this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// If the current playlist is playing, play the previous track
			if (isPlayingCurrentPlaylist()) {
				// Prev and next go to the service only when it plays this playlist. Otherwise they
				// just move the UI playlist's current track and redraw the list.
				Intent intent = new Intent(audioService.getPreviousAction(), null,
						Audio71249.this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				// Select the previous track as the current track
				playlist.previous();

				// Set the adapter to show the current track, which could have changed
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			// If the current playlist is playing, play the next track
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null,
						Audio71249.this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				// Select the next track as the current track
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				// Set the adapter to show the current track, which could have changed
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {

			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
		    // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
		    // the new mode.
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

				default:
					break;
			}
		}
	}

	/**
	 * Decodes the entries built in onCreateItemContextMenu: the item id is the playlist position
	 * and the group id is the action. Unknown groups and an id of -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();

		if (position != -1) {
			boolean handled = true;
			int groupId = item.getGroupId();

			switch (groupId) {
				case CONTEXT_PLAY:
				case CONTEXT_PLAY_NOW:
					playTrack(position);

					// Report play song event
					getEventName();
					getActivityTitleForAnalytics();

					break;

				case CONTEXT_PAUSE:
					// Pause the track if it is the current track of the playing list
					if (audioService != null && playlist != null) {
						boolean isPlayingCurrentList = playlist.matches(audioService.getPlaylist());

						// Pause and stop act only when the row is the current track of the
						// playlist the service is playing.
						if (isPlayingCurrentList && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);

							Intent intent = new Intent(audioService.getPauseAction(),
									null, Audio71249.this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				case CONTEXT_STOP:
					// Stop the track if it is the current track of the playing list
					if (audioService != null && playlist != null) {
						boolean isPlayingCurrentList = playlist.matches(audioService.getPlaylist());

						if (isPlayingCurrentList && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);

							Intent intent = new Intent(audioService.getStopAction(), null,
									    Audio71249.this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				case CONTEXT_RESET_POSITION:
					// Reset the track position to the start
					if (audioService != null && playlist != null) {
						boolean isPlayingCurrentList = playlist.matches(audioService.getPlaylist());
						boolean updatedUI = false;

						// For the current playing track, the service seeks to 0 and the cached
						// progress is reset. For any other row only the cached progress is reset,
						// which needs a connected cache service.
						if (isPlayingCurrentList && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);

							if (cacheService != null) {
								cacheService.setProgress2(playlist.getUri(position), 0);
							}
							updatedUI = true;
						} else if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(position), 0);
							updatedUI = true;
						}

						// Set the adapter to show the current track, which could have changed
						if (updatedUI) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;
				case CONTEXT_TRACK_INFO:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// showDialog for the progress dialog runs onPrepareDialog, which
							// starts the lookup for pendingInfoItem.
							pendingInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}

					break;

				case CONTEXT_CANCEL_CACHE:
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}

					break;

				case CONTEXT_STREAM_AND_CACHE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
							// Generate a unique identifier for the pending intent
							int intentid = IdGenerator.next();

							// Build an intent to start playing the item once it is downloaded
							Playlist playlist = this.playlist;
							String title = audioItem.title;

							Intent autoIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null,
														   Audio71249.this, AudioService.class);
							autoIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", position);
							autoIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

							if (playlist != null) {
								autoIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", playlist.id);
							}

							autoIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",
									    Audio71249_PlaylistManager.getActionPrefix());

							if (title != null && !title.isEmpty()) {
								autoIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
							}

							// The play intent carries a PendingIntent for the manager's load
							// intent on the saved playlist file. Both PendingIntents get fresh
							// request codes from IdGenerator, because PendingIntent matching
							// ignores extras; with flags 0, a matching earlier PendingIntent would
							// be returned with its old extras.
							Intent managerLoadIntent =
									Audio71249_PlaylistManager.createLoadIntent(this, "Audio71249_playlist.json");

							autoIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
												PendingIntent.getService(this, IdGenerator.next(),
										               managerLoadIntent, 0));

							// Add an intent to play the downloaded item when the download has finished
							PendingIntent playIntent =
									PendingIntent.getService(this, intentid, autoIntent, 0);

							if (playIntent != null) {
								if (cacheService != null) {
									// Start the download with the completion pending intent
									cacheService.download(
											audioItem.uri, false, true, playIntent);
								} else {
									// Start the service and let its action handler download the item
									Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
									intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", playIntent);
									startService(intent);
								}

								// Report stream song event
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}

					break;

				case CONTEXT_CACHE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
							// Without a connected cache service the download is requested by
							// intent, with AUTOPLAY false since only caching was asked for.
							if (cacheService == null) {
								// Add an intent to queue and download the selected item
								Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								// Queue and download the selected item
								cacheService.downloadSimple(audioItem.uri);
							}
						}
					}

					break;

				case CONTEXT_UNCACHE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (cacheService == null) {
								// Add an intent to delete the specified item from the cache
								Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
								startService(intent);
							} else {
								// Delete the specified item from the cache
								cacheService.delete(audioItem.uri);
							}
						}
					}

					break;

				case CONTEXT_RINGTONE:
				case CONTEXT_NOTIFICATION_SOUND:
				case CONTEXT_ALARM_SOUND:
					switch (groupId) {
						case CONTEXT_RINGTONE:
							// On Android M and later the write-settings permission is obtained
							// first. onActivityResult then continues into
							// setRingtoneWithPermission, which handles the storage permission, and
							// setRingtoneForItem runs last.
							if (ringtoneMenuEnabled == true) {
								// Set the ringtone
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || canWriteSettings() == true) {
									setRingtoneWithPermission(
											RINGTONE_TYPE_RINGTONE, position);
								} else {
									requestWriteSettingsPermission(
											RINGTONE_TYPE_RINGTONE, position);
								}
							}

							break;

						case CONTEXT_NOTIFICATION_SOUND:
							if (notificationMenuEnabled == true) {
								// Set the notification sound
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || canWriteSettings() == true) {
									setRingtoneWithPermission(
											RINGTONE_TYPE_NOTIFICATION_SOUND,
											position);
								} else {
									requestWriteSettingsPermission(
											RINGTONE_TYPE_NOTIFICATION_SOUND,
											position);
								}
							}

							break;

						case CONTEXT_ALARM_SOUND:
							if (alarmMenuEnabled == true) {
								// Set the alarm sound
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || canWriteSettings() == true) {
									setRingtoneWithPermission(
										RINGTONE_TYPE_ALARM, position);
								} else  {
									requestWriteSettingsPermission(
										RINGTONE_TYPE_ALARM, position);
								}
							}

							break;

						default:
							break;
					}

					break;

				case CONTEXT_SHARE:
					Intent shareIntent = null;
					if (shareMenuEnabled == true) {
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(position);
							if (selectedItem != null) {
								// Share the selected track, or the app name if there is no track text
								String songName = buildListeningText(selectedItem);

								if (songName.length() == 0) {
									songName = getString(R.string.listening_to,
											AppInfo.getAppName(this, shareSourceId));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, songName);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}

					break;

				default:
					handled = false;
					break;
			}

			if (handled == true) {
				return true;
			}
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Builds the two managed dialogs. The info dialog keeps its inflated view in trackInfoView for
	 * onPrepareDialog and clears showingTrackInfo on OK or cancel. The progress dialog cancels the
	 * running task on cancel and is removed, so the next showDialog builds it afresh.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
							}
						})
						.create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Only a running task is cancelled and cleared here.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	 * Binds AudioService unless a bind is already done or requested, registers the three local
	 * receivers once each, and refreshes the player. Before any service reference is set, that
	 * refresh shows the idle state.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Rescan audio type
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (serviceBound == false && serviceStartRequested == false) {
			serviceStartRequested = true;

			Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null,
					Audio71249.this, AudioService.class);
			intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Subscribe to service broadcasts
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Subscribe to ringtone broadcasts
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		// Subscribe to Playlist broadcasts
		if (playlistReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71249.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71249.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71249.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

			intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71249.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		refreshPlayerUi();
	}

	/**
	 * When the activity returns from the stopped state, an expandable playlist is refreshed based
	 * on the manager's stored status. EXPANDED starts another expansion, SAVED reloads the file
	 * with a one-day age limit, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Do we need to expand the playlist?
		if (playlistExpandable == true) {
			AdHelper.reset();

			// Get the playlist status from memory
			PlaylistStatus status = Audio71249_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(60 * 60 * 24 * 1000L);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Undoes onStart. It saves an expandable playlist unless the manager is busy and cancels the
	 * cache sync. It then unbinds and resets both bind flags so the next onStart binds again,
	 * unregisters the receivers, and drops the cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist if it is expandable and not saved yet
		if (playlistExpandable == true) {
			if (Audio71249_PlaylistManager.isSavingOrExpanding(this) == false) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the audio service
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}

		// Unsubscribe from service broadcasts
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unsubscribe from ringtone broadcasts
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Unsubscribe from playlist broadcasts
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Delete any local references
		trackTitleView = null;
		// A null seekBar also ends the progressUpdater chain.
		seekBar = null;

		// Update the UI
		stopRefreshAnimation();
	}

	/**
	 * Cancels a running metadata task, stops the blinking and drops the service reference before
	 * the superclass runs.
	 */
	@Override
	public void onDestroy() {
		// Kill the track info task
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingInfoItem = null;

		// Stop the time blinking
		if (blinkTimer != null) {
			blinkTimer.stop();
		}

		// Delete any local references
		audioService = null;

		super.onDestroy();
	}

	/**
	 * A vibrantColor of -1 means no vibrant swatch, leaving the controls background as it is. The
	 * toolbar theme color is applied either way, and a -1 there falls back to the theme defaults
	 * in applyThemeColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int toolbarThemeColor) {
		// Set the swatch colour of the player if one was found
		if (vibrantColor != -1) {
			toolbarSwatchColor = vibrantColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyThemeColor(toolbarThemeColor);
	}

	/**
	 * Writes the keys that onCreate reads back, so a key renamed here must change there too. The
	 * scroll offset is read from the live dialog only while it is showing; otherwise no offset is
	 * written and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Store the get info data in the instance state bundle
		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}

		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Sets configChanging during a configuration change; onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saving here lets the next refreshPlaylistView scroll back to the same row.
	 */
	@Override
	public void onPause() {
		super.onPause();

		// Save the position of the list
		saveListPosition();

		// Reset the configuration changed flag
		configChanging = false;
	}

	@Override
	protected void onUserLeaveHint() {
		// Do nothing
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Loads the ad again into the same content layout that onCreate filled.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Reload the ad
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
}
